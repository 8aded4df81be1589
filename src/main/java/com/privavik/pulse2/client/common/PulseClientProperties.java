package com.privavik.pulse2.client.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client's own settings, kept in a properties file that survives a restart. The Java system
 * property "com.privavik.pulse.client.settings.file" names the file (default
 * ".privavik/pulse/client-settings.properties" under the user's home folder). The file is read on
 * first use, and again when the system property names another file; persist writes it.
 */
public class PulseClientProperties {

	private static final String SETTINGS_FILE_PROPERTY = "com.privavik.pulse.client.settings.file";

	private static final Logger LOGGER = Logger.getLogger(PulseClientProperties.class.getName());

	private static File settingsFile;

	private static Properties settings;

	public static synchronized String getProperty(String key, String defaultValue) {
		return getSettings().getProperty(key, defaultValue);
	}

	public static synchronized void setProperty(String key, String value) {
		getSettings().setProperty(key, value);
	}

	public static synchronized void clearProperty(String key) {
		getSettings().remove(key);
	}

	public static synchronized void persist() {
		Properties current = getSettings();
		try {
			settingsFile.getAbsoluteFile().getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(settingsFile);
			try {
				current.store(out, "Client settings");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Cannot write the client settings to " + settingsFile, e);
		}
	}

	private static Properties getSettings() {
		File file = new File(System.getProperty(SETTINGS_FILE_PROPERTY, new File(
				System.getProperty("user.home"), ".privavik/pulse/client-settings.properties").getPath()));
		if (settings == null || !file.equals(settingsFile)) {
			settingsFile = file;
			settings = new Properties();
			if (file.isFile()) {
				try {
					InputStream in = new FileInputStream(file);
					try {
						settings.load(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Cannot read the client settings from " + file, e);
				}
			}
		}
		return settings;
	}
}
