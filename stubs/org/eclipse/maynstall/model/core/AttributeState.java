package org.eclipse.maynstall.model.core;

/**
 * Stand-in for the Maynstall framework's attribute state: whether the attribute may be edited.
 */
public class AttributeState {

	public boolean modifiable = true;
}
