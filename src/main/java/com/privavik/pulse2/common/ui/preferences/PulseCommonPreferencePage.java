/*
 * A preference page with no settings: createContents returns an empty five-column grid composite,
 * and init does nothing with the workbench.
 */
package com.privavik.pulse2.common.ui.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PulseCommonPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	public PulseCommonPreferencePage() {
		super();
	}

	public PulseCommonPreferencePage(String title) {
		super(title);
	}

	public PulseCommonPreferencePage(String title, ImageDescriptor image) {
		super(title, image);
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite contents = new Composite(parent, SWT.NONE);
		GridLayout contentsLayout = new GridLayout(5, false);
		contentsLayout.marginWidth = 4;
		contentsLayout.marginHeight = 4;
		contentsLayout.verticalSpacing = 8;
		contents.setLayout(contentsLayout);
		// The grid data fills both directions but does not grab extra space, because the grab
		// flags keep their false defaults.
		contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL));

		return contents;
	}

	/**
	 * The page needs no workbench state, so there is nothing to prepare.
	 */
	@Override
	public void init(IWorkbench workbench) {
	}
}
