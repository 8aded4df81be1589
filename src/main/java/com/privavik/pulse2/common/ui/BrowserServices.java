/*
 * Opens URLs in an external program, either from form hyperlinks or by direct calls to openURL.
 * openURL rewrites file URLs to a three-slash form and then launches by platform: SWT's Program on
 * Windows, the open command on macOS, and elsewhere a background thread that reuses or starts a
 * browser process. The static webBrowser name and webBrowserOpened flag are shared across calls,
 * and launch failures on that thread appear as an error dialog on the UI thread.
 */
package com.privavik.pulse2.common.ui;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;

public class BrowserServices  implements IHyperlinkListener {

	public void linkActivated(HyperlinkEvent event) {
		try {
			// Any bad href or launch failure is caught here, so activating the link then does
			// nothing visible.
			openURL(new URL((String)event.getHref()));
		} catch (Exception ignored) {
		}
	}
	
	public void linkEntered(HyperlinkEvent event) {
		
	}

	public void linkExited(HyperlinkEvent event) {
		
	}
	
	public static void openURL(URL url) throws IOException
	{
		// "file:" links may carry an incorrect number of "/" characters,
		// so normalise them to exactly three.
		String urlString = url.toString();
		if (urlString.startsWith("file:")) {
		    String tail = urlString.substring(5);
		    while(tail.startsWith("/")) tail = tail.substring(1);
		    urlString = "file:///" + tail;
		}
		
		final String localHref = urlString;
		// Captured on the calling thread because the launcher thread needs it later to post error
		// dialogs.
		final Display d = Display.getCurrent();
		
		final String os = Platform.getOS();		
		
		if (Platform.OS_WIN32.equals(os)) {
			Program.launch(localHref);
		}
		else if (Platform.OS_MACOSX.equals(os)) {
			Runtime.getRuntime().exec(new String[] {"/usr/bin/open", localHref});
		}
		else {
			Thread launcher = new Thread("launcher") {

				public void run()
				{
					try {
						String url = urlEncodeForSpaces(localHref.toCharArray());
						// While a browser started here is still running, further URLs are sent to
						// it as a -remote openURL command instead of starting another process.
						if (webBrowserOpened) {
							Runtime.getRuntime().exec( 
							       		new String[] { webBrowser, "-remote", "openURL("+url+")" } );
						}
						else {
							Process proc = openWebBrowser(url);
							webBrowserOpened = true;
							try {
								if (proc != null) {
									// Blocks only the launcher thread until the browser exits; the
									// finally clause then clears the flag so the next URL starts a
									// new process.
									proc.waitFor();
								}
							}
							catch (InterruptedException e) {
								openWebBrowserError(d);
							} finally {
								webBrowserOpened = false;
							}
						}
					}
					catch (IOException e) {
						openWebBrowserError(d);
					}
				}
			};
			launcher.start();
		}
	}
	
	/**
	 * Replaces only spaces, so "a b.html" becomes "a%20b.html" and every other character is copied
	 * unchanged.
	 */
	static String urlEncodeForSpaces(char[] input)
	{
		StringBuffer retu = new StringBuffer(input.length);
		for(int i = 0; i< input.length; i++){
			if (input[i] == ' '){
				retu.append("%20"); 
			} else {
				retu.append(input[i]);
			}
		}
		return retu.toString();
	}	
	
	/**
	 *  Display the given URL in the available Web browser.
	 */
	static synchronized Process openWebBrowser(String url) throws IOException
	{
		// Tries firefox, then mozilla, then netscape, moving webBrowser on after each failure; the
		// name left there is where later calls start, and only the last attempt's IOException
		// reaches the caller.
		Process p = null;
	
		// If no browser has been found yet, try "firefox" first.
		if (webBrowser == null) {
			try {
				webBrowser = "firefox";
				p = Runtime.getRuntime().exec(new String[] {webBrowser, url});
			}
			catch (IOException e) {
				p = null;
				webBrowser = "mozilla";
			}
		}
	
		// Try the current browser; on failure fall back to "netscape".
		if (p == null) {
			try {
				p = Runtime.getRuntime().exec(
				       		new String[] { webBrowser, url } );
			}
			catch (IOException e) {
				p = null;
				webBrowser = "netscape";
			}
		}
	
		// Last attempt; a failure here is passed on to the caller.
		if (p == null) {
			try {
				p = Runtime.getRuntime().exec(
				       		new String[] { webBrowser, url } );
			}
			catch (IOException e) {
				throw e;
			}
		}
	
		return p;
	}
	
	/**
	 * The dialog is posted with asyncExec because the caller is the launcher thread, and it has no
	 * parent shell.
	 */
	static void openWebBrowserError(final Display d)
	{
		d.asyncExec(new Runnable() {
		
		
			public void run()
			{
				MessageDialog.openError(null, "Error Opening Browser", "Unable to open a web browser at this time.");
			}
		});
	}
	
	protected static String webBrowser;
	protected static boolean webBrowserOpened;
}
