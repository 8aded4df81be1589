/*
 * Builds a preference dialog by hand from the page elements of the bundle's plugin.xml, in the way
 * the workbench would. It then opens the dialog on the network settings page, picks the high
 * concurrency entry and presses OK. The choice must reach both the client settings file and a p2
 * system property. A fresh page must then show the stored choice, and Restore Defaults must switch
 * it to the standard entry. The finally block puts back the property and the system property that
 * were saved before any change.
 */
package com.privavik.pulse2.common.ui.preferences;

import static com.privavik.pulse2.common.ui.TestHost.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.common.ui.CommonUIActivator;
import com.privavik.pulse2.common.ui.TestHost;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NetworkSettingsPreferencePageTest {

	/**
	 * Key of the client property written to the settings file.
	 */
	private static final String THREADS = "com.privavik.pulse.client.communications.concurrent.threads";

	/**
	 * System property that must mirror the chosen thread count.
	 */
	private static final String P2_THREADS = "eclipse.p2.artifact.max.threads";

	private static final String HIGH = "8: High utilization";


	/**
	 * Fires a Selection event without moving the widget's state, so callers set the state first,
	 * as with combo.select before select(combo).
	 */
	private static void select(Control control) {
		control.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void pagesFromPluginXmlStoreTheChosenConcurrency() throws Exception {
		Shell shell = new Shell(TestHost.start());
		Bundle bundle = Platform.getBundle(CommonUIActivator.PLUGIN_ID);
		InputStream xml = bundle.getEntry("plugin.xml").openStream();
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
				.getElementsByTagName("page");
		xml.close();
		PreferenceManager manager = new PreferenceManager();
		Map<String, PreferenceNode> nodes = new HashMap<String, PreferenceNode>();
		// Pages are read in document order. A page with a category looks up its parent by id in
		// nodes, so the parent page must come earlier in plugin.xml, or get() returns null.
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			PreferencePage page = (PreferencePage) bundle.loadClass(element.getAttribute("class"))
					.getConstructor().newInstance();
			page.setTitle(element.getAttribute("name"));
			PreferenceNode node = new PreferenceNode(element.getAttribute("id"), page);
			nodes.put(node.getId(), node);
			// A DOM getAttribute gives "" for a missing attribute, so a page without a category
			// becomes a root node.
			if (element.getAttribute("category").length() == 0) {
				manager.addToRoot(node);
			} else {
				nodes.get(element.getAttribute("category")).add(node);
			}
		}
		String network = NetworkSettingsPreferencePage.class.getName();
		// Saved before the test changes anything, so the finally block can restore or clear each
		// value.
		String stored = PulseClientProperties.getProperty(THREADS, null);
		String p2 = System.getProperty(P2_THREADS);
		PreferenceDialog dialog = new PreferenceDialog(shell, manager);
		// Non-blocking, so open() returns and the test can drive the dialog's widgets.
		dialog.setBlockOnOpen(false);
		// Selecting by the class name works only while the network page's id in plugin.xml is its
		// class name.
		dialog.setSelectedNode(network);
		try {
			dialog.open();
			TreeItem item = dialog.getTreeViewer().getTree().getSelection()[0];
			assertEquals("Network Settings", item.getText());
			assertEquals("Pulse", item.getParentItem().getText());
			Combo combo = find(nodes.get(network).getPage().getControl(), Combo.class, null);
			// In SWT, Combo.select does not send a Selection event, so select(combo) follows to
			// let the page notice the change.
			combo.select(combo.indexOf(HIGH));
			select(combo);
			select(find(dialog.getShell(), Button.class, JFaceResources.getString("PreferencesDialog.okButtonLabel")));
			assertEquals(Window.OK, dialog.getReturnCode());
			Properties file = new Properties();
			InputStream in = new FileInputStream(System.getProperty("com.privavik.pulse.client.settings.file"));
			file.load(in);
			in.close();
			// Both "8"s come from the "8: High utilization" entry picked above.
			assertEquals("8", file.getProperty(THREADS));
			assertEquals("8", System.getProperty(P2_THREADS));

			// A new page shows the stored choice, and Restore Defaults selects the default.
			new NetworkSettingsPreferencePage().createControl(shell);
			// The dialog has its own shell, so the only Combo in this shell belongs to the new
			// page.
			combo = find(shell, Combo.class, null);
			assertEquals(HIGH, combo.getText());
			// Moves away from the stored choice, so the next assertion shows a change made by
			// Restore Defaults.
			combo.select(0);
			select(find(shell, Button.class, JFaceResources.getString("defaults")));
			assertEquals("4: Standard utilization", combo.getText());
		} finally {
			dialog.close();
			shell.dispose();
			if (stored == null) {
				PulseClientProperties.clearProperty(THREADS);
			} else {
				PulseClientProperties.setProperty(THREADS, stored);
			}
			// Writes the restored value back to the settings file that OK changed.
			PulseClientProperties.persist();
			if (p2 == null) {
				System.clearProperty(P2_THREADS);
			} else {
				System.setProperty(P2_THREADS, p2);
			}
		}
	}
}
