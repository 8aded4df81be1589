package com.privavik.pulse2.model;

import org.eclipse.maynstall.common.type.MetaData;

/**
 * A blueprint of a realm: a shared one or one customised from it.
 */
public interface IRealmBlueprint {

	int getEpicID();

	Realm getRealm();

	MetaData getDataXML();

	RealmIcon getIcon();

	String getLicense();

	String getProvider();
}
