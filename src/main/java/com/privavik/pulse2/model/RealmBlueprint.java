package com.privavik.pulse2.model;

import org.eclipse.maynstall.common.type.MetaData;

/**
 * A blueprint shared in a realm.
 */
public class RealmBlueprint extends RealmCatalogItem implements IRealmBlueprint {

	public static MetaData createEmptyDataXML() {
		return emptyDataXML();
	}
}
