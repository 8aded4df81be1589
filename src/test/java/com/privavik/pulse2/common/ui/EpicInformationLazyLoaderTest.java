/*
 * Tests the shared EPIC information loader against a local HTTP server that the loader's requests
 * reach through the standard http.proxyHost and http.proxyPort properties. Each test registers
 * documents in served by full request URL and asks the loader for an item's information. It then
 * pumps the display's event loop until the listener has recorded the expected ids, because the
 * loader reports completion from a background job. Setup and teardown save and restore the proxy
 * properties, and teardown waits for the loader job to go idle before the next test starts.
 */
package com.privavik.pulse2.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogPublicSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmSoftware;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * EPIC information fetched through a local HTTP proxy, so no outside address is called.
 * The proxy serves the documents of {@link #served} by the requested URL and answers 404 to the
 * rest.
 */
public class EpicInformationLazyLoaderTest {

	/**
	 * Prefix of the request URLs: a test appends an id and ".xml" to form the key it serves, so id
	 * 731001 gives a key ending in "731001.xml".
	 */
	private static final String URL = "http://www.eclipseplugincentral.com/Web_Links-index-req-viewlink-cid-";

	/**
	 * One shared instance for all tests, so whatever it has loaded stays between tests; each test
	 * uses its own ids (7310xx) so earlier results don't affect it.
	 */
	private static final EpicInformationLazyLoader LOADER = EpicInformationLazyLoader.getInstance();

	/**
	 * Response bodies keyed by absolute URL; a concurrent map because the server's handler thread
	 * reads it while the test thread writes.
	 */
	private final Map<String, String> served = new ConcurrentHashMap<String, String>();

	/**
	 * Ids reported by the listener; concurrent because the job notifies from its own thread while
	 * waitHeard polls from the test thread.
	 */
	private final Set<Integer> heard = ConcurrentHashMap.newKeySet();

	private final IEpicInformationLazyLoaderListener listener = new IEpicInformationLazyLoaderListener() {
		@Override
		public void epicInfoLoaded(int epicID) {
			heard.add(Integer.valueOf(epicID));
		}
	};

	/**
	 * Each changed system property's value before the test, null when it was unset, so stopProxy
	 * can restore or clear it.
	 */
	private final Map<String, String> saved = new HashMap<String, String>();

	private HttpServer proxy;

	@BeforeEach
	void startProxy() throws Exception {
		// The display must exist first: waitHeard and stopProxy pump its event loop.
		TestHost.start();
		// Port 0 lets the system pick a free port, which is read back for http.proxyPort.
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Through a proxy the request line carries the absolute URL, so the whole URL, not
				// only a path, is the lookup key.
				String body = served.get(exchange.getRequestURI().toString());
				byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
				// A missing document answers 404 with length -1, meaning no body; for HttpServer a
				// length of 0 would mean a chunked body instead.
				exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		proxy.start();
		setProperty("http.proxyHost", "127.0.0.1");
		setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
		LOADER.addListener(listener);
	}

	private void setProperty(String key, String value) {
		// Records the previous value (null when unset); calling this twice for one key would save
		// the test's own value, so each key is set once per test.
		saved.put(key, System.getProperty(key));
		System.setProperty(key, value);
	}

	@AfterEach
	void stopProxy() throws Exception {
		// The job tells listeners from its own thread: let it finish before this one leaves.
		TestHost.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Job.NONE means the loader job is neither waiting, sleeping nor running.
				return Boolean.valueOf(LOADER.getState() == Job.NONE);
			}
		}, 5000);
		LOADER.removeListener(listener);
		for (Map.Entry<String, String> entry : saved.entrySet()) {
			// A null saved value means the property didn't exist before the test, so it is cleared
			// rather than set.
			if (entry.getValue() == null)
				System.clearProperty(entry.getKey());
			else
				System.setProperty(entry.getKey(), entry.getValue());
		}
		// Stops at once, without waiting for exchanges in progress.
		proxy.stop(0);
	}

	private static RealmSoftware software(int epicID) {
		RealmSoftware software = new RealmSoftware();
		// The only attribute set is EpicID, which the tests expect to come back from getEpicID.
		software.set("EpicID", Integer.valueOf(epicID));
		return software;
	}

	/**
	 * Runs the event loop until the listener heard every id.
	 */
	private void waitHeard(Integer... ids) throws Exception {
		// Fixed copy of the ids for the anonymous Callable to read.
		final List<Integer> wanted = Arrays.asList(ids);
		// Fails the test unless every id is heard within 10000 ms; the event loop keeps running
		// meanwhile so work posted to the display can proceed.
		assertTrue(TestHost.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Boolean.valueOf(heard.containsAll(wanted));
			}
		}, 10000));
	}

	@Test
	void loadsServedInformationAndTellsTheListener() throws Exception {
		// The title is padded with spaces and the rating is text; the assertions expect the title
		// trimmed to "Served Tool" and the rating as 4.5f.
		served.put(URL + "731001.xml", "<epic><title> Served Tool </title><rating>4.5</rating></epic>");
		RealmSoftware software = software(731001);
		// The first request for an id not yet loaded answers at once with a placeholder still
		// loading.
		EpicInformation loading = LOADER.getEpicInformation(software, false);
		assertTrue(loading.isLoadingInformation());
		waitHeard(731001);
		// Asking again after the notification gets the loaded result.
		EpicInformation info = LOADER.getEpicInformation(software, false);
		assertFalse(info.isLoadingInformation());
		assertFalse(info.hasNoInformation());
		assertEquals("Served Tool", info.getTitle());
		assertEquals(4.5f, info.getRating());
	}

	@Test
	void failedFetchesGiveNoInformation() throws Exception {
		// 731011 has no document and gets a 404, 731012 gets a body that is not well-formed XML;
		// both are expected to end with no information and rating 0.
		served.put(URL + "731012.xml", "not <xml");
		LOADER.getEpicInformation(software(731011), false);
		LOADER.getEpicInformation(software(731012), false);
		waitHeard(731011, 731012);
		for (int id = 731011; id <= 731012; id++) {
			EpicInformation info = LOADER.getEpicInformation(software(id), false);
			assertFalse(info.isLoadingInformation());
			assertTrue(info.hasNoInformation());
			assertEquals(0f, info.getRating());
		}
	}

	@Test
	void itemsOfEachKindGiveTheirEpicIdAndPreviewRatesFive() throws Exception {
		// A blueprint carries its own EpicID attribute, as software does.
		RealmBlueprint blueprint = new RealmBlueprint();
		blueprint.set("EpicID", Integer.valueOf(731022));
		// The required software below with number 1 matches this catalog entry, whose second
		// argument 731024 is the id expected for it.
		ClientCatalog catalog = new ClientCatalog(Collections.<ClientCatalogPublicSite>emptyList(),
				Arrays.asList(new ClientCatalogSoftware(1, 731024)));
		// One item of each of four kinds, in the order of the expected ids 731021 to 731024.
		Object[] items = { software(731021), blueprint, new ClientCatalogSoftware(2, 731023),
				new ClientBlueprintRequiredSoftware("R", 1, catalog) };
		List<Integer> ids = new ArrayList<Integer>();
		for (Object item : items)
			ids.add(Integer.valueOf(LOADER.getEpicInformation(item, false).getEpicID()));
		assertEquals(Arrays.asList(731021, 731022, 731023, 731024), ids);
		// Nothing is served here, so each of the four fetches ends as a 404; waiting lets them
		// finish before teardown.
		waitHeard(ids.toArray(new Integer[ids.size()]));
		// Number 9 matches no catalog entry, so there is no information object at all.
		assertNull(LOADER.getEpicInformation(new ClientBlueprintRequiredSoftware("R", 9, catalog), false));
		// An object of an unsupported type also gives null.
		assertNull(LOADER.getEpicInformation("no item", false));
		// With the second argument true the rating is 5, although this item's fetch found nothing.
		assertEquals(5f, LOADER.getEpicInformation(software(731021), true).getRating());
	}
}
