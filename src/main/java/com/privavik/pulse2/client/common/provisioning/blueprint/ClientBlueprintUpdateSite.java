package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.net.URI;

/**
 * An update site a blueprint installs from.
 */
public class ClientBlueprintUpdateSite {

	private URI updateSiteURI;

	public ClientBlueprintUpdateSite(URI updateSiteURI) {
		this.updateSiteURI = updateSiteURI;
	}

	public URI getUpdateSiteURI() {
		return updateSiteURI;
	}
}
