/*
 * Realm's update-site entry: the constructor declares four typed attributes, which the getters
 * read back by name.
 */
package com.privavik.pulse2.model;

import org.eclipse.maynstall.common.type.MetaData;

/**
 * An update site known in a realm, possibly shown to the public.
 */
public class RealmUpdateSite extends PulseModelObject {

	public RealmUpdateSite() {
		super("Name", String.class, "UpdateSite", UpdateSite.class, "PubliclyShown", Boolean.class, "DataXML",
				MetaData.class);
	}

	public UpdateSite getUpdateSite() {
		return (UpdateSite) get("UpdateSite");
	}

	public String getName() {
		return (String) get("Name");
	}

	public boolean isPubliclyShown() {
		// Null or unset counts as not shown, since only Boolean.TRUE equals true.
		return Boolean.TRUE.equals(get("PubliclyShown"));
	}

	public static MetaData createEmptyDataXML() {
		return emptyDataXML();
	}
}
