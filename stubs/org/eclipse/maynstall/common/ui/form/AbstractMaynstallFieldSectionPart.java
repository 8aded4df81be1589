package org.eclipse.maynstall.common.ui.form;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Stand-in for the Maynstall framework's form section holding fields; fields mark it dirty when
 * the user edits them.
 */
public abstract class AbstractMaynstallFieldSectionPart extends SectionPart {

	public AbstractMaynstallFieldSectionPart(Composite parent, FormToolkit toolkit, int style) {
		super(parent, toolkit, style);
	}
}
