package com.privavik.pulse2.client.common.provisioning.catalog;

import java.util.Collection;

/**
 * The client's copy of the software catalogue: its public update sites and its software.
 */
public class ClientCatalog {

	private Collection<ClientCatalogPublicSite> publicSites;

	private Collection<ClientCatalogSoftware> software;

	public ClientCatalog(Collection<ClientCatalogPublicSite> publicSites, Collection<ClientCatalogSoftware> software) {
		this.publicSites = publicSites;
		this.software = software;
	}

	public Collection<ClientCatalogPublicSite> getPublicSites() {
		return publicSites;
	}

	/**
	 * Returns the catalogue software with that id, or null.
	 */
	public ClientCatalogSoftware getSoftware(int id) {
		for (ClientCatalogSoftware next : software) {
			if (next.getID() == id)
				return next;
		}
		return null;
	}
}
