package com.privavik.pulse2.model;

import org.eclipse.maynstall.common.type.BinaryData;

/**
 * An icon stored in a realm, with its image bytes.
 */
public class RealmIcon extends PulseModelObject {

	public RealmIcon() {
		super("Id", String.class, "Image", BinaryData.class);
	}

	public String getId() {
		return (String) get("Id");
	}

	public BinaryData getImage() {
		return (BinaryData) get("Image");
	}
}
