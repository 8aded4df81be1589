package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * Something a blueprint requires, shown to the user by its name.
 */
public class ClientBlueprintRequirement {

	private String name;

	public ClientBlueprintRequirement(String name) {
		this.name = name;
	}

	/**
	 * Orders requirements for display: by name, ignoring case.
	 */
	public int compareForDisplay(ClientBlueprintRequirement other) {
		return name.compareToIgnoreCase(other.name);
	}
}
