package com.privavik.pulse2.client.common.launcher;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * The launcher's cache of the user's favourite update sites: their names by location.
 */
public class UpdateSiteCacheServices {

	private static final Map<URI, String> sites = new HashMap<URI, String>();

	public static synchronized void reset() {
		sites.clear();
	}

	public static synchronized void addUpdateSiteToCache(String name, URI location) {
		sites.put(location, name);
	}
}
