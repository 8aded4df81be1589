package com.privavik.pulse2.model;

/**
 * A blueprint customised from a shared one, whose details and summary it shows.
 */
public class RealmCustomizedBlueprint extends RealmCatalogItem implements IRealmBlueprint {

	public RealmCustomizedBlueprint() {
		super("Blueprint", RealmBlueprint.class);
	}

	public RealmBlueprint getBlueprint() {
		return (RealmBlueprint) get("Blueprint");
	}
}
