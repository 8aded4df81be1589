package org.eclipse.maynstall.common.ui.form;

import org.eclipse.swt.widgets.Composite;

/**
 * Stand-in for the Maynstall framework's form field: a control bound to one model attribute,
 * refreshed from a model object and committed back to it.
 */
public interface IMaynstallField {

	void createControl(Composite parent);

	String getAttribute();

	void refresh(Object modelObject);

	void commit(Object modelObject, boolean onSave);
}
