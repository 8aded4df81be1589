/*
 * Tests the shared UpdateSiteServices cache of p2 metadata repositories, using sites written by
 * P2TestSites in a JUnit temporary folder. Each test loads sites, checks hasLoadedRepository and
 * whether the same repository instance comes back, and clears its sites in finally because the
 * shared instance keeps its cache across tests. One test serves its site over loopback HTTP, the
 * others use file URIs.
 */
package com.privavik.pulse2.common.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cache of p2 metadata repositories, against repositories written in temporary
 * folders, one of them served over http on this machine.
 */
public class UpdateSiteServicesTest {

	/**
	 * Shared instance whose cache outlives each test, hence the clearCacheForSite calls in the
	 * finally blocks.
	 */
	private static final UpdateSiteServices SERVICES = UpdateSiteServices.getInstance();

	@TempDir
	File dir;

	@BeforeAll
	static void start() throws Exception {
		// Starts the display, framework and plug-in once before any test here.
		TestHost.start();
	}

	private static boolean holds(IMetadataRepository repository, String id) {
		// Queries for an installable unit by id; a non-empty result means the repository contains
		// it.
		return !repository.query(QueryUtil.createIUQuery(id), null).isEmpty();
	}

	@Test
	void loadCachesTheRepositoryUntilCleared() throws Exception {
		P2TestSites.write(new File(dir, "site"), P2TestSites.unit("a", "A", "group"));
		// The site over plain http, which p2 allows only with this rule.
		System.setProperty("p2.httpRule", "allow");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The request path is resolved under the temporary folder, so /site/content.xml maps
			// to the file written above.
			File file = new File(dir, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				boolean head = "HEAD".equals(exchange.getRequestMethod());
				// A HEAD request gets the status with length -1, meaning no body.
				exchange.sendResponseHeaders(200, head ? -1 : file.length());
				if (!head) {
					Files.copy(file.toPath(), exchange.getResponseBody());
				}
			} else {
				// Any file that wasn't written gets 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		URI site = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/site/");
		try {
			assertFalse(SERVICES.hasLoadedRepository(site));
			IMetadataRepository repository = SERVICES.loadRepository(site);
			assertTrue(holds(repository, "a"));
			assertTrue(SERVICES.hasLoadedRepository(site));
			// A second load returns the cached instance.
			assertSame(repository, SERVICES.loadRepository(site));
			// Once cleared, the site counts as not loaded, and the next load reads it again.
			SERVICES.clearCacheForSite(site);
			assertFalse(SERVICES.hasLoadedRepository(site));
			assertTrue(holds(SERVICES.loadRepository(site), "a"));
			assertTrue(SERVICES.hasLoadedRepository(site));
		} finally {
			SERVICES.clearCacheForSite(site);
			server.stop(0);
			System.clearProperty("p2.httpRule");
		}
	}

	@Test
	void missingSiteIsNotCachedAndMarkSwallowsTheFailure() throws Exception {
		// A folder that is never written.
		URI missing = new File(dir, "missing").toURI();
		URI site = P2TestSites.write(new File(dir, "site"), P2TestSites.unit("a", "A", "group"));
		try {
			// A failed load throws and leaves no cache entry behind.
			assertThrows(ProvisionException.class, () -> SERVICES.loadRepository(missing));
			assertFalse(SERVICES.hasLoadedRepository(missing));
			// On a site that can't be loaded, markSiteLoaded throws nothing and caches nothing.
			SERVICES.markSiteLoaded(missing);
			assertFalse(SERVICES.hasLoadedRepository(missing));
			// On a readable site it loads the repository and caches it.
			SERVICES.markSiteLoaded(site);
			assertTrue(SERVICES.hasLoadedRepository(site));
			assertTrue(holds(SERVICES.loadRepository(site), "a"));
		} finally {
			SERVICES.clearCacheForSite(site);
		}
	}

	@Test
	void refreshRereadsKnownAndLoadsUnknownSites() throws Exception {
		File folder = new File(dir, "known");
		URI known = P2TestSites.write(folder, P2TestSites.unit("a", "A", "group"));
		URI unknown = P2TestSites.write(new File(dir, "unknown"), P2TestSites.unit("u", "U", "group"));
		try {
			IMetadataRepository before = SERVICES.loadRepository(known);
			// Rewrites the site with only unit b; the cached repository is still returned until a
			// refresh.
			P2TestSites.write(folder, P2TestSites.unit("b", "B", "group"));
			assertSame(before, SERVICES.loadRepository(known));
			// The refresh reads the site again: the next load gives a new instance holding b and
			// not a.
			SERVICES.refreshRepository(known);
			assertTrue(SERVICES.hasLoadedRepository(known));
			IMetadataRepository after = SERVICES.loadRepository(known);
			assertNotSame(before, after);
			assertTrue(holds(after, "b"));
			assertFalse(holds(after, "a"));

			// Refreshing a site never loaded before loads and caches it.
			SERVICES.refreshRepository(unknown);
			assertTrue(SERVICES.hasLoadedRepository(unknown));
			assertTrue(holds(SERVICES.loadRepository(unknown), "u"));
		} finally {
			SERVICES.clearCacheForSite(known);
			SERVICES.clearCacheForSite(unknown);
		}
	}
}
