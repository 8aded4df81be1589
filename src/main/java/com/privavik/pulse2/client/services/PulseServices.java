package com.privavik.pulse2.client.services;

import com.privavik.pulse2.client.properties.PropertyServices;

import java.io.IOException;
import java.net.URL;

/**
 * Sets up the client's services: loads the client's property set into PropertyServices.
 */
public class PulseServices {

	private static volatile boolean initialized;

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Loads the property set at the given URL; with null, the set shipped with the plug-in
	 * ("/properties/client.properties" on the class path).
	 */
	public static void initialize(URL propertySet) {
		if (propertySet == null) {
			propertySet = PulseServices.class.getResource("/properties/client.properties");
		}
		try {
			PropertyServices.load(propertySet);
		} catch (IOException e) {
			throw new RuntimeException("Cannot load the client's property set " + propertySet, e);
		}
		initialized = true;
	}
}
