/*
 * Runs off the UI thread to fetch the icons named by a list of IDs for one realm, and adds a
 * thumbnail of each to an image browser. It joins the IDs into one string and queries the model
 * context once. For each returned icon it asks the UI thread for the full image, builds a scaled
 * copy on the worker thread, and creates the thumbnail widget through a synchronous UI call.
 * Progress counts one unit per icon, and cancellation is checked before, during and after each
 * image load.
 */
package com.privavik.pulse2.common.ui.imagebrowsing;

import com.privavik.pulse2.common.ui.CommonUIActivator;
import com.privavik.pulse2.common.ui.ImageServices;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmIcon;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.maynstall.model.core.ModelContext;
import org.eclipse.swt.graphics.Image;

public class DataModelImageLoader implements IRunnableWithProgress {

	private ModelContext context;
	private Collection<String> iconIDs;
	protected ImageBrowser browser;
	private Realm currentRealm;

	public DataModelImageLoader(
			ModelContext context,
			Collection<String> iconIDs,
			Realm currentRealm,
			ImageBrowser browser) {
		
		this.context = context;
		this.iconIDs = iconIDs;
		this.currentRealm = currentRealm;
		this.browser = browser;
	}

	public void run(IProgressMonitor monitor) throws InterruptedException {
		//build a string to represent all icons to be loaded
		StringBuffer iconIDsAsString = new StringBuffer();
		boolean needsIDSeparator = false;
		// IDs are joined with "::", so a, b, c gives "a::b::c", and an empty collection gives an
		// empty string.
		for (Iterator iter = iconIDs.iterator(); iter.hasNext();) {
			String iconID = (String) iter.next();
			if (needsIDSeparator) {
				iconIDsAsString.append("::");
			}
			iconIDsAsString.append(iconID);
			needsIDSeparator = true;
		}
		
		//get the icons from persistent layer
		Object[] loadedIcons = null;
		// Any failure of the query is swallowed, which leaves loadedIcons null, so the method
		// returns before the task starts.
		try {
			loadedIcons = context.execute(
					Realm.class, "getVisibleRealmIcons", 
					new String[]{iconIDsAsString.toString(), currentRealm.getRealmId()}
					).getAllObjects();
		} catch (Exception e) {
			//ignore
		}
		if (loadedIcons == null)
			return;
		
		if (loadedIcons.length == 0)
			return;
		
		//load icons
		monitor.beginTask("Loading images...", loadedIcons.length);
		try {
			for (Object objectContext : loadedIcons) {
				if (monitor.isCanceled())
					return;
				RealmIcon icon = (RealmIcon) objectContext;
				try {
					//load the real image
					final Image[] images = new Image[1];
					// The lock is held while posting, so the UI runnable cannot notify before this
					// thread waits. The wait releases the lock so the runnable's synchronized
					// block can run, and the loop gives up after 30 one-second waits.
					synchronized (images) {
						if (!browser.isDisposed())
						browser.getDisplay().asyncExec(new Runnable() {
							public void run() {
								try {
									images[0] = CommonUIActivator.getImage(icon);
								} finally {
									synchronized (images) {
										images.notifyAll();
									}
								}
							}
						});
						for (int i = 0; i < 30 && images[0] == null; i++) {
							if (monitor.isCanceled())
								return;
							images.wait(1000);
						}
					}
					if (images[0] == null)
						return;
					final Image image = images[0];

					//get a thumbnail
					final Image thumbnail = ImageServices
							.createScaled(icon.getImage()
									.asRawBytes(), 100, 80);
					if (monitor.isCanceled())
						return;

					//add it to the UI
					if (!browser.isDisposed())
					browser.getDisplay().syncExec(new Runnable() {
						public void run() {
							new ImageThumbnail(browser, image, thumbnail,
									100, 80);
							browser.getImagesComposite().layout(true);
							browser.reflow();
						}
					});
				} finally {
					// This runs in finally, so an icon that ends the run early still advances the
					// monitor.
					monitor.worked(1);
				}
			}
		} finally {
			monitor.done();
		}
	}

}
