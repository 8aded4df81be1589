package com.privavik.pulse2.model;

import com.privavik.pulse2.model.util.IFilterable;

import java.util.Date;

import org.eclipse.maynstall.common.type.MetaData;

/**
 * Base of the software and blueprint items of a realm, which the search filter matches by name
 * and description.
 */
public abstract class RealmCatalogItem extends PulseModelObject implements IFilterable {

	private static final Object[] ATTRIBUTES = { "Name", String.class, "Description", String.class,
			"EpicID", Integer.class, "Realm", Realm.class, "DataXML", MetaData.class, "Icon", RealmIcon.class,
			"License", String.class, "Provider", String.class, "CreationDate", Date.class };

	/**
	 * @param more pairs of name and type of the subclass's own attributes
	 */
	protected RealmCatalogItem(Object... more) {
		super(concat(ATTRIBUTES, more));
	}

	private static Object[] concat(Object[] first, Object[] second) {
		Object[] all = new Object[first.length + second.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	public int getEpicID() {
		Integer epicID = (Integer) get("EpicID");
		return epicID == null ? 0 : epicID.intValue();
	}

	public Realm getRealm() {
		return (Realm) get("Realm");
	}

	public MetaData getDataXML() {
		return (MetaData) get("DataXML");
	}

	public RealmIcon getIcon() {
		return (RealmIcon) get("Icon");
	}

	public String getLicense() {
		return (String) get("License");
	}

	public String getProvider() {
		return (String) get("Provider");
	}

	/**
	 * Every word, in lower case, occurs in the name or the description, ignoring case.
	 */
	public boolean matchesFilter(String[] words) {
		Object name = get("Name"), description = get("Description");
		String text = ((name == null ? "" : name) + " " + (description == null ? "" : description)).toLowerCase();
		for (int i = 0; i < words.length; i++) {
			if (text.indexOf(words[i]) < 0) {
				return false;
			}
		}
		return true;
	}
}
