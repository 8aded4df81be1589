package com.privavik.pulse2.model.properties;

/**
 * The scope in which a Java system property of the same id overrides the client's property set.
 */
public class SystemOverrideScope extends PropertyScope {
}
