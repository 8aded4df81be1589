package org.eclipse.maynstall.common.ui.form;

import org.eclipse.maynstall.model.core.AttributeState;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;

/**
 * Stand-in for the Maynstall framework's value accessor: reads and writes one value of the model
 * object given to setInput, as text.
 */
public interface IValueAccessor {

	void setInput(IModelProxy model);

	Object getModelObject();

	String getAttributeKey();

	AttributeState getCurrentState();

	String asString();

	String[] asStringArray();

	void set(String value);

	void set(String[] value);
}
