/*
 * A workbench preference page that lets the user pick how many concurrent downloads the client
 * uses: 1, 4 or 8. createContents shows a read-only combo whose labels come from the delegating
 * property service, with built-in fallbacks, and selects the entry that matches the stored client
 * property. performOk writes the choice back to the client properties, mirrors it in a JVM system
 * property and persists the properties. performDefaults only resets the combo.
 */
package com.privavik.pulse2.common.ui.preferences;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class NetworkSettingsPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	static {
		// This runs once, when the class is loaded, so the services are set up before any page
		// instance reads properties.
		if (!PulseServices.isInitialized()) {
			PulseServices.initialize(null);
		}
	}
	
	private Composite contents;
	private Combo downloadsCombo;

	public NetworkSettingsPreferencePage() {
		super();
	}

	public NetworkSettingsPreferencePage(String title) {
		super(title);
	}

	public NetworkSettingsPreferencePage(String title, ImageDescriptor image) {
		super(title, image);
	}

	@Override
	protected Control createContents(Composite parent) {
		// One scope object is shared by every label lookup on the page.
		SystemOverrideScope overrideScope = new SystemOverrideScope();
		this.contents = new Composite(parent, SWT.NONE);
		GridLayout contentsLayout = new GridLayout(5, false);
		contentsLayout.marginWidth = 4;
		contentsLayout.marginHeight = 4;
		contentsLayout.verticalSpacing = 8;
		this.contents.setLayout(contentsLayout);
		this.contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL));
		
		Group g = new Group(contents, SWT.NONE);
		g.setText(DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.common.network.settings.preferences.group.label", overrideScope, 
				"Communications Tuning"));
		// The group has five columns: the label takes one and the combo spans the other four.
		GridLayout gridLayout = new GridLayout(5, false);
		gridLayout.marginWidth = 4;
		gridLayout.marginHeight = 4;
		gridLayout.verticalSpacing = 8;
		g.setLayout(gridLayout);
		g.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 5, 1));
			
		Label concurrentThreads = new Label(g, SWT.NONE);
		concurrentThreads.setText(DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.common.network.settings.preferences.concurrent.downloads.label",
				overrideScope, "Concurrent downloads:"));
		concurrentThreads.setLayoutData(new GridData(
				SWT.LEFT, SWT.CENTER, false, false));
				
		// The combo is read-only, so the selection can only be one of the three entries added
		// below.
		downloadsCombo = new Combo(g, SWT.DROP_DOWN | SWT.READ_ONLY);
		downloadsCombo.add(DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.common.network.settings.preferences.disable.concurrency.option",
				overrideScope, "1: Disable concurrency"));
		downloadsCombo.add(DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.common.network.settings.preferences.standard.concurrency.option",
				overrideScope, "4: Standard utilization"));
		downloadsCombo.add(DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.common.network.settings.preferences.high.concurrency.option",
				overrideScope, "8: High utilization"));
		// A missing property reads as "4", and any value other than "1" or "8" selects the
		// standard entry at index 1.
		String concurrency = PulseClientProperties
				.getProperty(
						"com.privavik.pulse.client.communications.concurrent.threads",
						"4");
		if(concurrency.equals("1")) {
			downloadsCombo.select(0);
		} else if(concurrency.equals("8")) {
			downloadsCombo.select(2);
		} else {
			downloadsCombo.select(1);
		}
		downloadsCombo.setLayoutData(new GridData(
				SWT.LEFT, SWT.CENTER, false, false, 4, 1));
		
		setValid(true);
		return contents;
	}

	@Override
	public void init(IWorkbench workbench) {
		
	}
	
	/**
	 * Only the combo changes here; nothing is stored until performOk runs.
	 */
	@Override
	protected void performDefaults() {
		// Selects the default, "4", with the same mapping as createContents.
		String concurrency = "4";
		if(concurrency.equals("1")) {
			downloadsCombo.select(0);
		} else if(concurrency.equals("8")) {
			downloadsCombo.select(2);
		} else {
			downloadsCombo.select(1);
		}
		setValid(true);
	}

	@Override
	public boolean performOk() {
		// Indexes follow the order of the add calls in createContents. Choosing 4 clears the
		// client property instead of storing it, so a later read falls back to the "4" default.
		// With no selection (-1), no case matches and only persist runs.
		switch(downloadsCombo.getSelectionIndex()) {
		case 0:
			PulseClientProperties
					.setProperty(
							"com.privavik.pulse.client.communications.concurrent.threads",
							"1");
			// The system property is set for the running JVM, alongside the stored client value.
			System.setProperty("eclipse.p2.artifact.max.threads", "1");
			break;
		case 1:
			PulseClientProperties
					.clearProperty(
							"com.privavik.pulse.client.communications.concurrent.threads");
			System.setProperty("eclipse.p2.artifact.max.threads", "4");
			break;
		case 2:
			PulseClientProperties
					.setProperty(
							"com.privavik.pulse.client.communications.concurrent.threads",
							"8");
			System.setProperty("eclipse.p2.artifact.max.threads", "8");
			break;			
		}
		PulseClientProperties.persist();
		return true;
	}
}
