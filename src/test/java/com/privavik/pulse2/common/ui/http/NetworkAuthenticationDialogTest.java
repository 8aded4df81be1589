/*
 * Opens the network authentication dialog on the test display, plays user actions on it from
 * posted runnables, and checks what open returns. run queues the actions with asyncExec so that
 * they execute inside the dialog's modal event loop. step records whether OK is enabled, together
 * with the credentials' user name, at chosen moments. Each dialog is built through dialog(), which
 * starts the test host first.
 */
package com.privavik.pulse2.common.ui.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.privavik.pulse2.common.http.NetworkCredentials;
import com.privavik.pulse2.common.ui.CommonUIActivator;
import com.privavik.pulse2.common.ui.TestHost;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.Test;

public class NetworkAuthenticationDialogTest {

	/**
	 * Entries of the form "enabled username" added by step and compared in order.
	 */
	private final List<String> steps = new ArrayList<String>();

	@Test
	public void enterReturnsTypedCredentials() throws Exception {
		final NetworkAuthenticationDialog dialog = dialog();
		// The shell carries the four branding images in order from 128 down to 16, as the very
		// instances CommonUIActivator returns.
		Image[] images = dialog.getShell().getImages();
		String[] sizes = { "128", "64", "32", "16" };
		assertEquals(4, images.length);
		for (int i = 0; i < sizes.length; i++) {
			assertSame(CommonUIActivator.getImage(new SystemOverrideScope(),
					"com.privavik.pulse.client.image.pulse.branding." + sizes[i]), images[i]);
		}
		NetworkCredentials credentials = run(dialog, new Runnable() {

			public void run() {
				step(dialog);
				dialog.userName.setText("alice");
				// Enter does nothing while OK is disabled.
				press(dialog.userName, SWT.KeyUp, '\r');
				step(dialog);
				dialog.password.setText("secret");
				// A domain of only spaces results in a null domain.
				dialog.domain.setText("  ");
				step(dialog);
				press(dialog.domain, SWT.KeyUp, '\r');
			}
		});
		// OK stays disabled with only a user name and becomes enabled once the password is set.
		// The credentials have no user name at any step, only after the dialog closes.
		assertEquals(Arrays.asList("false null", "false null", "true null"), steps);
		assertEquals("alice", credentials.getUsername());
		assertEquals("secret", credentials.getPassword());
		assertNull(credentials.getDomain());
		assertFalse(credentials.isStored());
	}

	@Test
	public void okReturnsCredentialsAndCancelNull() throws Exception {
		final NetworkAuthenticationDialog dialog = dialog();
		NetworkCredentials credentials = run(dialog, new Runnable() {

			public void run() {
				dialog.userName.setText("bob");
				dialog.password.setText("pw");
				dialog.domain.setText("CORP");
				// Selecting OK with no key character closes the dialog with the typed values.
				press(dialog.okButton, SWT.Selection, '\0');
			}
		});
		assertEquals("bob pw CORP", credentials.getUsername() + " " + credentials.getPassword() + " "
				+ credentials.getDomain());
		final NetworkAuthenticationDialog cancelled = dialog();
		assertNull(run(cancelled, new Runnable() {

			public void run() {
				cancelled.userName.setText("bob");
				cancelled.password.setText("pw");
				// The button after OK in the same parent; pressing it makes open return null.
				press(cancelled.okButton.getParent().getChildren()[1], SWT.Selection, '\0');
			}
		}));
	}

	private static NetworkAuthenticationDialog dialog() throws Exception {
		TestHost.start();
		return new NetworkAuthenticationDialog(null, "Proxy", "Log in to the proxy.", "", true);
	}

	private void step(NetworkAuthenticationDialog dialog) {
		// Records, for example, "false null" while OK is disabled and no user name is stored.
		steps.add(dialog.okButton.isEnabled() + " " + dialog.credentials.getUsername());
	}

	private static void press(Widget widget, int type, char character) {
		Event event = new Event();
		event.character = character;
		widget.notifyListeners(type, event);
	}

	// Opens the dialog with the user's actions posted; a guard closes it after five seconds.
	private static NetworkCredentials run(final NetworkAuthenticationDialog dialog, Runnable actions) {
		Display display = dialog.getShell().getDisplay();
		Runnable guard = new Runnable() {

			public void run() {
				dialog.getShell().dispose();
			}
		};
		// The actions run once open enters its event loop. The guard disposes the shell after 5000
		// ms, so a test whose actions never close the dialog still returns. The finally cancels
		// the guard with -1 so that it cannot fire later.
		display.asyncExec(actions);
		display.timerExec(5000, guard);
		try {
			return dialog.open();
		} finally {
			display.timerExec(-1, guard);
		}
	}
}
