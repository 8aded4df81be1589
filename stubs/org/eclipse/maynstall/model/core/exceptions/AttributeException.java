package org.eclipse.maynstall.model.core.exceptions;

/**
 * Stand-in for the Maynstall framework's attribute exception: a value could not be read or stored.
 */
public class AttributeException extends Exception {

	private static final long serialVersionUID = 1L;

	public AttributeException(String message, Throwable cause) {
		super(message, cause);
	}
}
