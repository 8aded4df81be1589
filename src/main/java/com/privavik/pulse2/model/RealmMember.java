package com.privavik.pulse2.model;

/**
 * A member of a realm, with the update sites they marked as favourites.
 */
public class RealmMember extends PulseModelObject {

	public RealmMember() {
		super("FavoriteUpdateSites", RealmUpdateSiteSet.class);
	}

	public RealmUpdateSiteSet getFavoriteUpdateSites() {
		return (RealmUpdateSiteSet) get("FavoriteUpdateSites");
	}
}
