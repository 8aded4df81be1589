/*
 * Checks the image browser from both ends. In the first test, a details field built over a model
 * context of one realm turns an "images" tab in the software's DataXML into thumbnails, and
 * synthetic mouse events on a thumbnail open and close a popup of the full image. In the second
 * test, thumbnails added straight to a browser must wrap within the width left beside the vertical
 * scroll bar. The first test's cleanup cancels the browser's job family and removes the image
 * registry entries the run leaves behind.
 */
package com.privavik.pulse2.common.ui.imagebrowsing;

import static com.privavik.pulse2.common.ui.forms.FormHarness.all;
import static org.junit.jupiter.api.Assertions.*;

import com.privavik.pulse2.common.ui.CommonUIActivator;
import com.privavik.pulse2.common.ui.TestHost;
import com.privavik.pulse2.common.ui.forms.FormHarness;
import com.privavik.pulse2.common.ui.forms.PulseDetailsField;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmIcon;
import com.privavik.pulse2.model.RealmSoftware;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.maynstall.common.type.BinaryData;
import org.eclipse.maynstall.model.core.ModelContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.jupiter.api.Test;

/**
 * An "images" details tab loads its thumbnails through the model context, and hovering one shows
 * the full image in a popup.
 */
public class ImageBrowserTest {

	/**
	 * Fill colour for the test PNGs. Only their widths matter, because popup() identifies the
	 * shown image by its width.
	 */
	private static final RGB GREY = new RGB(0x80, 0x80, 0x80);

	@Test
	public void imagesTabLoadsOneThumbnailPerVisibleIconAndHoverShowsItsImage() throws Exception {
		// Widths of 64, 40 and 24 tell the images apart: a popup 64 wide shows shot-a and one 40
		// wide shows shot-b.
		byte[][] pngs = { TestHost.png(64, 48, GREY), TestHost.png(40, 32, GREY), TestHost.png(24, 16, GREY) };
		Realm realm = new Realm();
		realm.set("RealmId", "realm-7");
		// shot-unlisted is an icon that the tab never names, so it must not get a thumbnail.
		realm.set("Icons", Arrays.asList(icon("shot-a", pngs[0]), icon("shot-b", pngs[1]),
				icon("shot-unlisted", pngs[2])));
		RealmSoftware software = new RealmSoftware();
		software.set("Realm", realm);
		// The tab names shot-a, shot-gone (which has no icon) and shot-b in that order, so only
		// two thumbnails are expected: shot-a then shot-b.
		software.set("DataXML", FormHarness.data("<details><tab name=\"Screenshots\" type=\"images\"><img src=\"shot-a\"/>"
				+ "<img src=\"shot-gone\"/><img src=\"shot-b\"/></tab></details>"));
		final FormHarness h = new FormHarness();
		try {
			// The context holds only the realm, so the browser can find the icons only through
			// that realm.
			PulseDetailsField field = new PulseDetailsField(h.toolkit, new ModelContext(realm));
			h.open(field);
			field.refresh(software);
			CTabFolder folder = all(h.client, CTabFolder.class).get(0);
			assertEquals("Screenshots", folder.getSelection().getText());
			final ImageBrowser browser = (ImageBrowser) folder.getSelection().getControl();
			// Waits up to 10000 ms until there are children and no job of the browser's family is
			// left. Counting earlier could see a partial set while loading still runs.
			assertTrue(TestHost.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return Boolean.valueOf(browser.getImagesComposite().getChildren().length > 0
							&& Job.getJobManager().find(ImageBrowser.IMAGE_BROWSER_JOB_FAMILY).length == 0);
				}
			}, 10000));
			Control[] thumbnails = browser.getImagesComposite().getChildren();
			assertEquals(2, thumbnails.length);
			ImageThumbnail first = (ImageThumbnail) thumbnails[0];
			// The popup is read from h.shell.getShells(), so the test shell must be the active one
			// when hovering starts.
			assertSame(h.shell, h.display.getActiveShell());
			// Two moves inside the first thumbnail come before the check that its 64-wide image is
			// shown.
			move(first, 51, 41);
			move(first, 52, 40);
			assertEquals(64, popup(h.shell));
			// The test expects a move to the corner (0, 0) to close the popup and a later move
			// back inside to reopen it.
			move(first, 0, 0);
			assertEquals(0, popup(h.shell));
			move(first, 51, 41);
			assertEquals(64, popup(h.shell));
			// A MouseExit with an empty event must also close the popup.
			first.notifyListeners(SWT.MouseExit, new Event());
			assertEquals(0, popup(h.shell));
			// The second thumbnail shows shot-b's 40-wide image, which confirms that thumbnails
			// follow the tab's img order.
			move((ImageThumbnail) thumbnails[1], 51, 41);
			assertEquals(40, popup(h.shell));
		} finally {
			// Cancels any browser jobs still running before the controls they might update are
			// disposed.
			Job.getJobManager().cancel(ImageBrowser.IMAGE_BROWSER_JOB_FAMILY);
			h.dispose();
			ImageRegistry registry = CommonUIActivator.getDefault().getImageRegistry();
			for (int i = 0; i < pngs.length; i++) {
				// Removes one entry keyed by each PNG's signature plus "-100-80", then both
				// "icon:" keys, so later tests do not start with these cached images.
				registry.remove(BinarySignatureService.calculateBinarySignature(pngs[i]) + "-100-80");
			}
			registry.remove("icon:shot-a");
			registry.remove("icon:shot-b");
		}
	}

	@Test
	public void thumbnailsWrapInsideTheVerticalScrollBar() throws Exception {
		Shell shell = new Shell(TestHost.start());
		FormToolkit toolkit = new FormToolkit(shell.getDisplay());
		Image image = new Image(shell.getDisplay(), 100, 80);
		try {
			ImageBrowser browser = new ImageBrowser(toolkit, shell);
			for (int i = 0; i < 12; i++) {
				new ImageThumbnail(browser, image, image, 100, 80);
			}
			// Three thumbnails fit across the browser, but not beside its scroll bar.
			browser.setSize(325, 200);
			// Twelve thumbnails at three per row make four rows of 80, at least 320 px of height
			// against 200, so the bar must show.
			assertTrue(browser.getVerticalBar().getVisible());
			// The client area excludes the vertical bar, so this fails if the composite still lays
			// out three 100-wide thumbnails across the full 325.
			assertTrue(browser.getImagesComposite().getSize().x <= browser.getClientArea().width);
		} finally {
			// The single image backs all twelve thumbnails, as both of their images, so it is
			// disposed once, after the shell that holds them.
			shell.dispose();
			toolkit.dispose();
			image.dispose();
		}
	}

	private static RealmIcon icon(String id, byte[] png) {
		RealmIcon icon = new RealmIcon();
		icon.set("Id", id);
		icon.set("Image", new BinaryData(png));
		return icon;
	}

	/**
	 * Sends the event straight to the thumbnail's listeners; no real cursor moves, so the result
	 * does not depend on where the pointer is.
	 */
	private static void move(ImageThumbnail thumbnail, int x, int y) {
		Event event = new Event();
		event.x = x;
		event.y = y;
		thumbnail.notifyListeners(SWT.MouseMove, event);
	}

	/**
	 * The width of the image in the shell's popup, or 0 without one.
	 */
	private static int popup(Shell shell) {
		// At most one child shell may exist, and its first child must be the Label holding the
		// image.
		Shell[] popups = shell.getShells();
		assertTrue(popups.length <= 1);
		return popups.length == 0 ? 0 : ((Label) popups[0].getChildren()[0]).getImage().getBounds().width;
	}
}
