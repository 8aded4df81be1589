package org.eclipse.maynstall.model.core;

import org.eclipse.maynstall.model.core.exceptions.AttributeException;

/**
 * Stand-in for the Maynstall framework's model attribute: one stored value of a model object.
 */
public interface IAttribute {

	Object getValue() throws AttributeException;

	void setValue(Object value) throws AttributeException;

	AttributeState getCurrentState();
}
