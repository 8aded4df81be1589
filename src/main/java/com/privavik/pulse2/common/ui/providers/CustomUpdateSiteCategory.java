package com.privavik.pulse2.common.ui.providers;

/**
 * A node of the update-site tree grouping units under a name of its own, such as
 * "Uncategorized", below its site.
 */
public class CustomUpdateSiteCategory {

	private String name;

	private Object site;

	private Object[] children;

	public CustomUpdateSiteCategory(String name, Object site) {
		this.name = name;
		this.site = site;
	}

	public Object[] getChildren() {
		return children;
	}

	public void setChildren(Object[] children) {
		this.children = children;
	}

	public Object getParent() {
		return site;
	}

	@Override
	public String toString() {
		return name;
	}
}
