package com.privavik.pulse2.client.common.internal;

import java.util.Locale;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Reads installable unit properties as the user should see them.
 */
public class IULicenseAndPropertyHelper {

	/**
	 * Returns the unit's property translated for the locale by p2 (a "%key" value is looked up
	 * among the unit's own properties as "de_DE.key", "de.key", then "df_LT.key"), or null when
	 * the unit has no such property.
	 */
	public static String getIUProperty(IInstallableUnit iu, String key, Locale locale) {
		return iu.getProperty(key, locale.toString());
	}
}
