package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

/**
 * A blueprint's requirement on a piece of catalogue software, named by its catalogue id.
 */
public class ClientBlueprintRequiredSoftware extends ClientBlueprintRequirement {

	private int softwareID;

	private ClientCatalog catalog;

	public ClientBlueprintRequiredSoftware(String name, int softwareID, ClientCatalog catalog) {
		super(name);
		this.softwareID = softwareID;
		this.catalog = catalog;
	}

	/**
	 * Returns the catalogue software this requirement resolves to, or null when the catalogue
	 * has none with its id.
	 */
	public ClientCatalogSoftware retrieveSoftwareFromResolve() {
		return catalog.getSoftware(softwareID);
	}
}
