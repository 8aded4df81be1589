package com.privavik.pulse2.model;

/**
 * A folder node of the explorer tree.
 */
public class NavigationFolder extends PulseModelObject {

	public NavigationFolder() {
		super("Name", String.class);
	}
}
