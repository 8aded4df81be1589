/*
 * Drives the download monitor details dialog over downloads queued in the static
 * PulseDownloadMonitor. A local HttpServer streams the bodies in 1000-byte chunks with a pause, so
 * the dialog can be seen mid-transfer. setUp waits until earlier requests are gone and saves the
 * worker-count property; tearDown closes the dialog, resumes workers, restores the property and
 * stops the server. Each test queues artifacts into files under a temporary folder and opens the
 * dialog without blocking. It then uses await to pump the event loop until a row or the totals
 * show matching texts, and triggers links with a synthetic Enter key.
 */
package com.privavik.pulse2.common.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.download.PulseDownloadMonitor;
import com.privavik.pulse2.client.common.launcher.IBackgroundOperationDetailsDialogCallback;
import com.privavik.pulse2.common.ui.TestHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The download monitor window over real downloads from a local HTTP server. The monitor is static:
 * each test starts once earlier requests have finished and waits for its own.
 */
public class PulseDownloadMonitorDetailsDialogTest {

	/**
	 * Client property for the number of workers; one of the tests raises it so the dialog offers
	 * an "Add connection" link.
	 */
	private static final String THREADS = "com.privavik.pulse.client.communications.concurrent.threads";

	@TempDir
	File dir;

	private HttpServer server;

	private ExecutorService executor;

	/** The paths of the requests the server received. */
	private final List<String> hits = new CopyOnWriteArrayList<String>();

	private PulseDownloadMonitorDetailsDialog dialog;

	/**
	 * How many times the dialog's close callback ran.
	 */
	private int closed;

	/**
	 * The property's value before the test, null when unset, restored in tearDown.
	 */
	private String threads;

	@BeforeEach
	public void setUp() throws Exception {
		TestHost.start();
		threads = PulseClientProperties.getProperty(THREADS, null);
		// The monitor is static, so the test waits up to 20 s for earlier requests to finish
		// before counting its own.
		assertTrue(TestHost.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PulseDownloadMonitor.getRemainingRequests() == 0;
			}
		}, 20000));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets slow handlers run side by side; tearDown's shutdownNow interrupts any
		// still sleeping.
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		// The root context with null data answers 404 for every path without a context of its own,
		// such as /missing and /gone.
		serve("/", null, 0, true);
		server.start();
	}

	@AfterEach
	public void tearDown() {
		if (dialog != null && dialog.getShell() != null) {
			dialog.close();
		}
		// Resumes in case a test left the workers paused, so the next test's downloads can run.
		PulseDownloadMonitor.resumeAllWorkers();
		if (threads == null) {
			PulseClientProperties.clearProperty(THREADS);
		} else {
			PulseClientProperties.setProperty(THREADS, threads);
		}
		server.stop(0);
		executor.shutdownNow();
	}

	@Test
	public void showsAndDrivesTheDownloads() throws Exception {
		// 50000 bytes show as 48.8 KB (50000 / 1024 = 48.83), and 50 chunks at 60 ms each take
		// about 3 s, long enough to see the row; together with 3000 bytes the total is 53000
		// bytes, shown as 51.8 KB.
		byte[] slow = data(50000);
		byte[] fast = data(3000);
		// Two mirrors serving the same content, so switching keeps the file intact.
		serve("/m1/slow", slow, 60, true);
		serve("/m2/slow", slow, 60, true);
		serve("/fast", fast, 0, true);
		File slowFile = queue("slow", slow.length, "/m1/slow", "/m2/slow");
		File fastFile = queue("fast", fast.length, "/fast");
		// One more worker than the monitor has now.
		PulseClientProperties.setProperty(THREADS, "" + (PulseDownloadMonitor.getWorkers().length + 1));
		open();
		// Row texts in order: artifact, bytes, server, rate, strategy, link.
		await("slow", "slow", ".+ of 48.8 KB", "127.0.0.1:" + server.getAddress().getPort(),
				"[\\d.,]+ K?B/s", "Mirror 1 of 2", "switch mirror");
		// Totals: time, requests, size; "[12]" because the fast download may already have
		// finished.
		await(null, "less than a minute remaining", "[12] of 2 requests", ".+ of 51.8 KB");
		Label icon = (Label) row("slow").getChildren()[0];
		assertEquals(48, icon.getImage().getBounds().width);
		assertEquals("Downloading", icon.getToolTipText());

		// After switching, the row shows mirror 2 and the server receives /m2/slow.
		activate(link(row("slow"), "switch mirror"));
		await("slow", "slow", null, null, null, "Mirror 2 of 2");
		assertTrue(hits.contains("/m2/slow"));

		Hyperlink add = link(dialog.getShell(), "Add connection");
		assertTrue(add.getVisible());
		// While paused, Add connection is hidden and the slow row disappears.
		activate(link(dialog.getShell(), "Pause"));
		assertFalse(add.getVisible());
		await(null, "paused: unknown time remaining");
		assertNull(row("slow"));
		activate(link(dialog.getShell(), "Resume"));
		assertTrue(add.getVisible());
		await("slow", "slow");

		int rows = rows().size();
		// Adding a connection adds one row and hides the link, since the property now allows no
		// more.
		activate(add);
		assertEquals(rows + 1, rows().size());
		assertFalse(add.getVisible());

		// "None of 51.8 KB" means nothing left of the 53000 bytes.
		await(null, "download complete", "0 of 2 requests", "None of 51.8 KB");
		assertArrayEquals(slow, Files.readAllBytes(slowFile.toPath()));
		assertArrayEquals(fast, Files.readAllBytes(fastFile.toPath()));
		// After completion no ".part" file is left beside the target.
		assertFalse(new File(slowFile.getPath() + ".part").exists());

		// A job named "refresh status" runs while the dialog is open and ends within 2 s of Close.
		assertTrue(refreshing());
		activate(link(dialog.getShell(), "Close"));
		// Closing through the link runs the callback once and leaves the dialog without a shell.
		assertEquals(1, closed);
		assertNull(dialog.getShell());
		assertTrue(TestHost.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !refreshing();
			}
		}, 2000));
	}

	@Test
	public void waitsAfterAFailureThenTriesTheNextMirrorOrGivesUp() throws Exception {
		// The totals count the 100 declared bytes of the lost download too: 2100 / 1024 gives 2.1
		// KB.
		byte[] ok = data(2000);
		serve("/ok", ok, 0, true);
		// The first mirror answers 404, the second serves the content.
		File mirrored = queue("mirrored", ok.length, "/missing", "/ok");
		// A single location that always answers 404.
		File lost = queue("lost", 100, "/gone");
		PulseDownloadMonitor.addWorker();
		open();
		// While waiting after the first failure, bytes and rate are empty and "switch mirror" is
		// hidden.
		await("mirrored", "mirrored", "", null, "", "Mirror 1 of 2");
		assertEquals("Waiting due to failures", ((Label) row("mirrored").getChildren()[0]).getToolTipText());
		assertFalse(link(row("mirrored"), "switch mirror").getVisible());

		await(null, "download complete", "0 of 2 requests", "None of 2.1 KB");
		assertArrayEquals(ok, Files.readAllBytes(mirrored.toPath()));
		// /missing is tried once before moving to the next mirror; /gone, with no other mirror, is
		// tried three times before the download is dropped, leaving neither the file nor a ".part"
		// file.
		assertEquals(1, Collections.frequency(hits, "/missing"));
		assertEquals(3, Collections.frequency(hits, "/gone"));
		assertFalse(lost.exists());
		assertFalse(new File(lost.getPath() + ".part").exists());
	}

	@Test
	public void opensPausedAndRestartsADownloadOfUnknownSize() throws Exception {
		// 30000 bytes show as 29.3 KB once known.
		byte[] body = data(30000);
		// Unsized: the response has no length and the download is queued with size -1, so the
		// totals read "unknown total size".
		serve("/chunked", body, 50, false);
		// Paused before queuing, so the dialog opens with nothing running.
		PulseDownloadMonitor.pauseAllWorkers();
		File target = queue("chunked", -1, "/chunked");
		open();
		Hyperlink add = link(dialog.getShell(), "Add connection");
		// While paused, the link may be missing or hidden.
		assertTrue(add == null || !add.getVisible());
		await(null, "unknown time remaining", "1 of 1 requests", "unknown total size");
		activate(link(dialog.getShell(), "Resume"));
		// A single location shows as "Direct", and an unknown size offers "restart".
		await("chunked", "chunked", ".+ of Unknown", null, null, "Direct", "restart");
		activate(link(row("chunked"), "restart"));
		await(null, "download complete", "0 of 1 requests", "None of 29.3 KB");
		// The restart makes a second request; the file still ends up holding the whole body.
		assertEquals(2, Collections.frequency(hits, "/chunked"));
		assertArrayEquals(body, Files.readAllBytes(target.toPath()));
	}

	/**
	 * Serves data at path in chunks of 1000 bytes, pausing after each, with its length when sized.
	 * Null data answers 404.
	 */
	private void serve(String path, final byte[] data, final long pause, final boolean sized) {
		server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// Recorded before anything else, 404s included, so tests can count attempts per
				// path.
				hits.add(exchange.getRequestURI().getPath());
				try {
					if (data == null) {
						exchange.sendResponseHeaders(404, -1);
						return;
					}
					// For HttpServer a length of 0 means a chunked body with no Content-Length, so
					// the client can't learn the size.
					exchange.sendResponseHeaders(200, sized ? data.length : 0);
					OutputStream out = exchange.getResponseBody();
					for (int i = 0; i < data.length; i += 1000) {
						out.write(data, i, Math.min(1000, data.length - i));
						out.flush();
						Thread.sleep(pause);
					}
				} catch (InterruptedException e) {
					// An interrupt from shutdownNow surfaces as the IOException handle may throw.
					throw new IOException(e);
				} finally {
					exchange.close();
				}
			}
		});
	}

	private static byte[] data(int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			// A varied pattern, so a misplaced chunk breaks the comparison: index 1 gives 31,
			// index 256 gives (byte) 7937 = 1.
			data[i] = (byte) (i * 31 + i / 256);
		}
		return data;
	}

	private File queue(String id, long size, String... paths) throws Exception {
		URI[] locations = new URI[paths.length];
		for (int i = 0; i < paths.length; i++) {
			locations[i] = new URI("http://127.0.0.1:" + server.getAddress().getPort() + paths[i]);
		}
		// The target is named after the id, e.g. "slow.jar".
		File target = new File(dir, id + ".jar");
		// The id in the artifact key is the text row and await look for.
		PulseDownloadMonitor.queueDownload(new ArtifactKey("osgi.bundle", id, Version.create("1.0.0")),
				size, locations, target);
		return target;
	}

	private void open() {
		dialog = new PulseDownloadMonitorDetailsDialog(null, null,
				new IBackgroundOperationDetailsDialogCallback() {
					public void dialogClosed() {
						closed++;
					}
				});
		dialog.setBlockOnOpen(false);
		dialog.open();
	}

	private List<Control> rows() {
		// The shell's first child holds every line of the dialog, from the title bar down to the
		// totals.
		List<Control> children = Arrays.asList(((Composite) dialog.getShell().getChildren()[0]).getChildren());
		// The title bar and a separator come first, a separator and the totals last.
		return children.subList(2, children.size() - 2);
	}

	/**
	 * The row showing the artifact id, or null.
	 */
	private Composite row(String id) {
		List<Control> rows = rows();
		for (int i = 0; i < rows.size(); i++) {
			// The row's first child is its icon label, whose text comes first, so the artifact id
			// is at index 1.
			if (texts(rows.get(i)).get(1).equals(id)) {
				return (Composite) rows.get(i);
			}
		}
		return null;
	}

	/**
	 * Runs the event loop until the row of id (the totals when id is null) shows texts matching
	 * the patterns in order (null matches any): artifact, bytes, server, rate, strategy, link;
	 * time, requests, size.
	 */
	private void await(final String id, final String... patterns) throws Exception {
		final List<String> shown = new ArrayList<String>();
		boolean matched = TestHost.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Control[] main = ((Composite) dialog.getShell().getChildren()[0]).getChildren();
				// The totals are the last child of the main composite.
				Control control = id == null ? main[main.length - 1] : row(id);
				shown.clear();
				if (control == null) {
					return Boolean.FALSE;
				}
				// For a row, the icon label's text is skipped so the patterns start at the
				// artifact.
				shown.addAll(texts(control).subList(id == null ? 0 : 1, texts(control).size()));
				for (int i = 0; i < patterns.length; i++) {
					if (patterns[i] != null && !shown.get(i).matches(patterns[i])) {
						return Boolean.FALSE;
					}
				}
				return Boolean.TRUE;
			}
		}, 10000);
		// The message shows the patterns and the texts last seen.
		assertTrue(matched, Arrays.asList(patterns) + " but " + shown);
	}

	/**
	 * Depth first in child order; controls other than labels, links and composites add nothing.
	 */
	private static List<String> texts(Control control) {
		List<String> texts = new ArrayList<String>();
		if (control instanceof Label) {
			texts.add(((Label) control).getText());
		} else if (control instanceof Hyperlink) {
			texts.add(((Hyperlink) control).getText());
		} else if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; i++) {
				texts.addAll(texts(children[i]));
			}
		}
		return texts;
	}

	private static Hyperlink link(Composite parent, String text) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Hyperlink && ((Hyperlink) children[i]).getText().equals(text)) {
				return (Hyperlink) children[i];
			}
			// Searches each composite depth first before moving to the next sibling.
			Hyperlink found = children[i] instanceof Composite ? link((Composite) children[i], text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Activates the link as the Enter key does.
	 */
	private static void activate(Hyperlink link) {
		Event event = new Event();
		// A KeyDown with '\r' triggers the link as Enter would, with no real key press.
		event.character = '\r';
		link.notifyListeners(SWT.KeyDown, event);
	}

	private static boolean refreshing() {
		// A null family matches every job the job manager knows.
		Job[] jobs = Job.getJobManager().find(null);
		for (int i = 0; i < jobs.length; i++) {
			if ("refresh status".equals(jobs[i].getName())) {
				return true;
			}
		}
		return false;
	}
}
