package com.privavik.pulse2.model;

import java.util.Set;

/**
 * A set of realm update sites, such as a realm's sites or a member's favourites.
 */
public class RealmUpdateSiteSet extends PulseModelObject {

	public RealmUpdateSiteSet() {
		super("UpdateSites", Set.class);
	}

	public Set<?> getUpdateSites() {
		return (Set<?>) get("UpdateSites");
	}
}
