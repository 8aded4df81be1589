package com.privavik.pulse2.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.maynstall.common.type.MetaData;
import org.eclipse.maynstall.model.core.ModelContext;

/**
 * A realm: a group's space with its update sites and icons.
 */
public class Realm extends PulseModelObject {

	public Realm() {
		super("RealmId", String.class, "UpdateSites", RealmUpdateSiteSet.class, "Icons", Collection.class,
				"DataXML", MetaData.class);
	}

	public String getRealmId() {
		return (String) get("RealmId");
	}

	public RealmUpdateSiteSet getUpdateSites() {
		return (RealmUpdateSiteSet) get("UpdateSites");
	}

	public static MetaData createEmptyDataXML() {
		return emptyDataXML();
	}

	/**
	 * Named query of the model context: the icons of the realm args[1] whose ids are listed in
	 * args[0], joined by "::", in the order listed.
	 */
	public static Object[] getVisibleRealmIcons(ModelContext context, String[] args) {
		List<Object> icons = new ArrayList<Object>();
		for (Object object : context.getObjects()) {
			if (object instanceof Realm && args[1].equals(((Realm) object).getRealmId())) {
				Collection<?> realmIcons = (Collection<?>) ((Realm) object).get("Icons");
				for (String id : Arrays.asList(args[0].split("::"))) {
					for (Iterator<?> i = realmIcons.iterator(); i.hasNext();) {
						RealmIcon icon = (RealmIcon) i.next();
						if (id.equals(icon.getId())) {
							icons.add(icon);
						}
					}
				}
			}
		}
		return icons.toArray();
	}
}
