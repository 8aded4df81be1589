package com.privavik.pulse2.client.common.provisioning.catalog;

import java.net.URI;

/**
 * A public update site listed in the catalogue.
 */
public class ClientCatalogPublicSite {

	private URI uri;

	public ClientCatalogPublicSite(URI uri) {
		this.uri = uri;
	}

	public URI getURI() {
		return uri;
	}
}
