package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Answers the client's properties (labels, switches and images) from the client's property set,
 * a properties file loaded by PulseServices.initialize, which the first lookup calls when nobody
 * has. In a SystemOverrideScope a Java system property of the same id overrides the set. An image
 * property's string value names its image file, relative to the property file, and its binary
 * value is that file's bytes.
 */
public class PropertyServices {

	private static final Logger LOGGER = Logger.getLogger(PropertyServices.class.getName());

	private static volatile Properties properties = new Properties();

	private static volatile URL propertySet;

	/**
	 * Replaces the property set with the properties file at the given URL.
	 */
	public static void load(URL url) throws IOException {
		Properties loaded = new Properties();
		InputStream in = url.openStream();
		try {
			loaded.load(in);
		} finally {
			in.close();
		}
		propertySet = url;
		properties = loaded;
	}

	/**
	 * An absent or empty value gives the default.
	 */
	public static String getStringProperty(String id, PropertyScope scope, String defaultValue) {
		if (!PulseServices.isInitialized()) {
			PulseServices.initialize(null);
		}
		String value = null;
		if (scope instanceof SystemOverrideScope) {
			value = System.getProperty(id);
		}
		if (value == null) {
			value = properties.getProperty(id);
		}
		return value == null || value.length() == 0 ? defaultValue : value;
	}

	/**
	 * The bytes of the file the string value names, resolved against the property file; the default
	 * when the property has no value or the file cannot be read.
	 */
	public static byte[] getBinaryProperty(String id, PropertyScope scope, byte[] defaultValue) {
		String value = getStringProperty(id, scope, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			InputStream in = new URL(propertySet, value).openStream();
			try {
				return in.readAllBytes();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			LOGGER.warning("Cannot read the file of property " + id + ": " + e);
			return defaultValue;
		}
	}

	/**
	 * The value "true" (in any case) gives true, any other value false.
	 */
	public static boolean getProperty(String id, PropertyScope scope, boolean defaultValue) {
		String value = getStringProperty(id, scope, null);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public static String getLanguage() {
		return getDefinedLocale().getLanguage();
	}

	/**
	 * The client's locale: the JVM's default locale.
	 */
	public static Locale getDefinedLocale() {
		return Locale.getDefault();
	}
}
