/*
 * One shared instance, created when the class loads, whose string lookup forwards unchanged to
 * PropertyServices, which loads the client's property set on its first lookup.
 */
package com.privavik.pulse2.client.common;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

/**
 * The client's property lookup as an instance: it hands on to PropertyServices.
 */
public class DelegatingPropertyService {

	private static final DelegatingPropertyService INSTANCE = new DelegatingPropertyService();

	private DelegatingPropertyService() {
	}

	public static DelegatingPropertyService getInstance() {
		return INSTANCE;
	}

	public String getStringProperty(String id, PropertyScope scope, String defaultValue) {
		// An absent or empty value gives defaultValue; in a SystemOverrideScope a Java system
		// property of the same id takes precedence.
		return PropertyServices.getStringProperty(id, scope, defaultValue);
	}
}
