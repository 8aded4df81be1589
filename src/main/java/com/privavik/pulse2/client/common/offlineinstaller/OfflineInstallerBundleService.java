package com.privavik.pulse2.client.common.offlineinstaller;

import com.privavik.pulse2.client.common.PulseClientProperties;

/**
 * Tells whether the client runs as an offline installer, from the client setting
 * "com.privavik.pulse.client.offline.installer.enabled" ("true" or "false", default "false").
 */
public class OfflineInstallerBundleService {

	private static final OfflineInstallerBundleService INSTANCE = new OfflineInstallerBundleService();

	private OfflineInstallerBundleService() {
	}

	public static OfflineInstallerBundleService getInstance() {
		return INSTANCE;
	}

	public boolean isEnabled() {
		return Boolean.parseBoolean(PulseClientProperties.getProperty(
				"com.privavik.pulse.client.offline.installer.enabled", "false"));
	}
}
