package com.privavik.pulse2.model;

/**
 * A category of a realm's catalogue, grouping software and blueprints.
 */
public class RealmCategory extends PulseModelObject {

	public RealmCategory() {
		super("Name", String.class, "Description", String.class);
	}

	public String getDescription() {
		return (String) get("Description");
	}
}
