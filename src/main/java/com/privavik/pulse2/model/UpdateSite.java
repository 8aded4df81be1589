package com.privavik.pulse2.model;

import java.net.URI;

/**
 * The location of a p2 update site.
 */
public class UpdateSite extends PulseModelObject {

	public UpdateSite() {
		super("URI", URI.class);
	}

	public URI getURI() {
		return (URI) get("URI");
	}
}
