package com.privavik.pulse2.model;

import org.eclipse.maynstall.common.type.MetaData;

/**
 * A software item of a realm's catalogue.
 */
public class RealmSoftware extends RealmCatalogItem {

	public static MetaData createEmptyDataXML() {
		return emptyDataXML();
	}
}
