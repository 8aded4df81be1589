package com.privavik.pulse2.client.common.exec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

/**
 * The client's execution services used by the UI: the client's icon cache zip, and the zips to
 * close when the client shuts down. The Java system property "com.privavik.pulse.client.icon.cache"
 * names the icon cache zip file.
 */
public class CommonExecActivator {

	private static final String ICON_CACHE_PROPERTY = "com.privavik.pulse.client.icon.cache";

	private static final Logger LOGGER = Logger.getLogger(CommonExecActivator.class.getName());

	// Icon cache zips by file name: each is opened once.
	private static final Map<String, ZipFile> iconCaches = new HashMap<String, ZipFile>();

	private static final List<ZipFile> zipsToClose = new ArrayList<ZipFile>();

	static {
		Runtime.getRuntime().addShutdownHook(new Thread("Zip cleanup") {
			public void run() {
				synchronized (CommonExecActivator.class) {
					for (ZipFile zip : zipsToClose) {
						try {
							zip.close();
						} catch (IOException e) {
						}
					}
				}
			}
		});
	}

	/**
	 * The zip named by the icon cache system property at the time of the call, or null when none
	 * is named or it cannot be opened.
	 */
	public static synchronized ZipFile getIconCache() {
		String name = System.getProperty(ICON_CACHE_PROPERTY);
		if (name == null) {
			return null;
		}
		ZipFile cache = iconCaches.get(name);
		if (cache == null) {
			try {
				cache = new ZipFile(name);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Cannot open the icon cache " + name, e);
				return null;
			}
			iconCaches.put(name, cache);
			addZipFileForCleanup(cache);
		}
		return cache;
	}

	/**
	 * The zip is closed when the client (the JVM) shuts down.
	 */
	public static synchronized void addZipFileForCleanup(ZipFile zip) {
		zipsToClose.add(zip);
	}
}
