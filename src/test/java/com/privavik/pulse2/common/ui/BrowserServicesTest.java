/*
 * Tests how BrowserServices starts an external browser, swapping its static webBrowser setting and
 * restoring it and webBrowserOpened after each test so that no test leaks state. One test plants a
 * logging firefox script on the PATH and checks the arguments of a first call and a follow-up
 * call; the other names a browser that cannot start and waits for the error dialog.
 */
package com.privavik.pulse2.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class BrowserServicesTest {

	private String browser;

	private Display display;

	@BeforeEach
	public void keepBrowser() throws Exception {
		display = TestHost.start();
		browser = BrowserServices.webBrowser;
	}

	@AfterEach
	public void restoreBrowser() {
		BrowserServices.webBrowser = browser;
		BrowserServices.webBrowserOpened = false;
	}

	@Test
	public void linkStartsBrowserWithUrl() throws Exception {
		// The build puts the test-bin folder first on the test JVM's PATH.
		File bin = new File(System.getenv("PATH").split(File.pathSeparator)[0]);
		assertEquals("test-bin", bin.getName(), "the pom puts target/test-bin first on the PATH");
		// The folder may not exist yet, and the script must sit in it to be found on the PATH.
		bin.mkdirs();
		File script = new File(bin, "firefox");
		final File log = new File(bin, "firefox.log");
		// Removing an old log limits the two-line count below to this run's calls.
		log.delete();
		// Records its arguments; a browser started anew stays a second so that the next link goes
		// to it with -remote.
		Files.write(script.toPath(), "#!/bin/sh\necho \"$*\" >> \"$0.log\"\n[ \"$1\" = -remote ] || sleep 1\n"
				.getBytes("UTF-8"));
		script.setExecutable(true);
		// With no browser set, the test expects the firefox script on the PATH to be picked and
		// started.
		BrowserServices.webBrowser = null;
		Shell shell = new Shell(display);
		try {
			new BrowserServices().linkActivated(new HyperlinkEvent(shell, "file:/docs/My Page.html", "Page", 0));
			assertTrue(TestHost.waitUntil(new Callable<Boolean>() {

				public Boolean call() {
					return Boolean.valueOf(BrowserServices.webBrowserOpened);
				}
			}, 5000));
			BrowserServices.openURL(new URL("http://example.com/a b"));
			assertTrue(TestHost.waitUntil(new Callable<Boolean>() {

				public Boolean call() throws Exception {
					// Done when the first start has ended and both calls have written their line.
					return Boolean.valueOf(!BrowserServices.webBrowserOpened && log.exists()
							&& Files.readAllLines(log.toPath()).size() == 2);
				}
			}, 5000));
			assertEquals(Arrays.asList("file:///docs/My%20Page.html", "-remote openURL(http://example.com/a%20b)"),
					Files.readAllLines(log.toPath()));
		} finally {
			shell.dispose();
			script.delete();
			log.delete();
		}
	}

	@Test
	public void showsErrorWhenNoBrowserStarts() throws Exception {
		BrowserServices.webBrowser = "no-such-browser";
		// A one-element array lets the anonymous timer set the flag that the waiting callable
		// reads.
		final boolean[] closed = new boolean[1];
		Runnable closer = new Runnable() {

			public void run() {
				Shell[] shells = display.getShells();
				for (int i = 0; i < shells.length; i++) {
					if ("Error Opening Browser".equals(shells[i].getText())) {
						closed[0] = true;
						shells[i].close();
						return;
					}
				}
				display.timerExec(50, this);
			}
		};
		// The error dialog blocks in its own event loop, so a timer finds and closes it.
		display.timerExec(50, closer);
		try {
			BrowserServices.openURL(new URL("http://example.com/"));
			assertTrue(TestHost.waitUntil(new Callable<Boolean>() {

				public Boolean call() {
					return Boolean.valueOf(closed[0]);
				}
			}, 5000));
		} finally {
			// A negative time cancels the pending timer, so closer does not keep rescheduling
			// itself after the test.
			display.timerExec(-1, closer);
		}
	}
}
