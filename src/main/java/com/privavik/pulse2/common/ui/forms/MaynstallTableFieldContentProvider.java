/*
 * Supplies table rows from one named attribute of the viewer input. inputChanged looks up that
 * attribute's meta through the model proxy when the input is an IModelProxy, and otherwise clears
 * it. getElements reads the attribute's value and returns its elements when it is a Collection.
 * Failures in lookup or reading are rethrown as RuntimeException.
 */
package com.privavik.pulse2.common.ui.forms;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.maynstall.model.core.IAttribute;
import org.eclipse.maynstall.model.core.exceptions.AttributeException;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;

public class MaynstallTableFieldContentProvider implements
		IStructuredContentProvider {

	private String attributeName;
	private IAttribute attribute;

	public MaynstallTableFieldContentProvider(String attribute) {
		this.attributeName = attribute;
	}

	public Object[] getElements(Object inputElement) {
		// With no attribute looked up, such as for a null or non-proxy input, the table shows no
		// rows.
		if (attribute == null) {
			return new Object[0];
		}
		Object result = null;
		try {
			result = attribute.getValue();
		} catch (AttributeException e) {
			throw new RuntimeException("Error getting elements", e);
		}
		// A null or single non-collection value yields an empty array, not a one-row table.
		if (result == null || !(result instanceof Collection<?>)) {
			return new Object[0];
		}
		Collection<?> collection = (Collection<?>) result;
		return collection.toArray();
	}

	public void dispose() {}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (!(newInput instanceof IModelProxy)) {
			attribute = null;
			return;
		}
		IModelProxy proxy = (IModelProxy) newInput;
		try {
			attribute = proxy.$MAYNSTALL_getModelObjectMeta().getPropertyMeta(
					attributeName);
		} catch (Exception e) {
			throw new RuntimeException("Error setting the input ", e);
		}

	}

	/**
	 * Returns the attribute name given to the constructor, not the looked-up IAttribute.
	 */
	public String getAttribute() {
		return attributeName;
	}

}
