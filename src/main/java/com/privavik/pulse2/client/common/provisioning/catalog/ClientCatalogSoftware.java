package com.privavik.pulse2.client.common.provisioning.catalog;

/**
 * A piece of software in the catalogue, with its catalogue id and its EPIC id.
 */
public class ClientCatalogSoftware {

	private int id;

	private int epicID;

	public ClientCatalogSoftware(int id, int epicID) {
		this.id = id;
		this.epicID = epicID;
	}

	public int getID() {
		return id;
	}

	public int getEpicID() {
		return epicID;
	}
}
