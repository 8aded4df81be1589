/*
 * Drives CustomUpdateSitesContentProvider in a real tree viewer. Each test writes p2 sites into a
 * temporary folder and sets an input: a realm member's favourites, a realm, a client catalog or a
 * list of blueprint sites. It then expands the tree, waits until the provider's load listener has
 * reported the expected sites, and compares a sorted text form of the items. The label provider
 * unwraps the tree wrappers down to installable units, and the feature filter hides what is not a
 * feature. After each test the shell is disposed, the provider is awaited until idle, and each
 * written site is cleared from the shared UpdateSiteServices cache.
 */
package com.privavik.pulse2.common.ui.providers;

import static com.privavik.pulse2.common.ui.P2TestSites.unit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogPublicSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.common.ui.P2TestSites;
import com.privavik.pulse2.common.ui.TestHost;
import com.privavik.pulse2.common.ui.UpdateSiteServices;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.RealmUpdateSiteSet;
import com.privavik.pulse2.model.UpdateSite;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update-site tree, a tree viewer with the content provider loading sites written in
 * temporary folders, and the feature filter.
 */
public class CustomUpdateSitesContentProviderTest {

	/**
	 * A category "Cat" holding group "g", which shows as "Cat[G]" once loaded.
	 */
	private static final String[] SIMPLE = { unit("cat", "Cat", "category", "g"), unit("g", "G", "group") };

	@TempDir
	File dir;

	private Shell shell;

	private TreeViewer viewer;

	private CustomUpdateSitesContentProvider provider;

	/**
	 * Sites reported by the load listener; load() polls it.
	 */
	private final Set<Object> loaded = new HashSet<Object>();

	/**
	 * Each URI written by this test, cleared from the shared cache afterwards so a later test does
	 * not get a repository cached from this one.
	 */
	private final List<URI> uris = new ArrayList<URI>();

	@BeforeEach
	void open() throws Exception {
		shell = new Shell(TestHost.start());
		shell.setLayout(new FillLayout());
		viewer = new TreeViewer(shell);
		provider = new CustomUpdateSitesContentProvider(viewer);
		provider.addLoadListener(new IUpdateSiteLoadListener() {
			@Override
			public void updateSiteLoaded(Object updateSite) {
				loaded.add(updateSite);
			}
		});
		viewer.setContentProvider(provider);
		// Unwraps a LightweightTreeWrapper, then a GroupedInstallableUnitHolder, to reach one unit
		// and show its name, or its id when it has none. Any other element, such as a loading or
		// error row, shows its String.valueOf text.
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof LightweightTreeWrapper)
					element = ((LightweightTreeWrapper) element).getModel();
				if (element instanceof GroupedInstallableUnitHolder)
					element = ((GroupedInstallableUnitHolder) element).getAnyItem();
				if (element instanceof IInstallableUnit) {
					IInstallableUnit iu = (IInstallableUnit) element;
					String name = iu.getProperty(IInstallableUnit.PROP_NAME);
					return name == null ? iu.getId() : name;
				}
				return String.valueOf(element);
			}
		});
		viewer.addFilter(new InstallableUnitsFeatureFilter());
		shell.open();
	}

	@AfterEach
	void close() throws Exception {
		shell.dispose();
		// Waits up to 5000 ms for the provider's state to be Job.NONE before the caches are
		// cleared; the result is not checked here.
		waitIdle();
		for (URI uri : uris)
			UpdateSiteServices.getInstance().clearCacheForSite(uri);
	}

	private boolean waitIdle() throws Exception {
		return TestHost.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Boolean.valueOf(provider.getState() == Job.NONE);
			}
		}, 5000);
	}

	private URI write(String name, String... units) throws Exception {
		URI uri = P2TestSites.write(new File(dir, name), units);
		uris.add(uri);
		return uri;
	}

	private static RealmUpdateSite site(URI uri, boolean shown) {
		UpdateSite updateSite = new UpdateSite();
		updateSite.set("URI", uri);
		RealmUpdateSite site = new RealmUpdateSite();
		site.set("Name", uri.toString());
		site.set("UpdateSite", updateSite);
		// Decides whether a realm's input shows the site: the second test expects only the shown
		// site as a root.
		site.set("PubliclyShown", Boolean.valueOf(shown));
		return site;
	}

	private static RealmUpdateSiteSet set(Object... sites) {
		RealmUpdateSiteSet set = new RealmUpdateSiteSet();
		// A HashSet keeps no order, so the tests compare sorted text or find items by their data
		// rather than relying on root order.
		set.set("UpdateSites", new HashSet<Object>(Arrays.asList(sites)));
		return set;
	}

	private static RealmMember member(RealmUpdateSite site) {
		RealmMember member = new RealmMember();
		member.set("FavoriteUpdateSites", set(site));
		return member;
	}

	/**
	 * Expands every root, waits until the listener heard of each site and expands all.
	 */
	private void load(final Object... sites) throws Exception {
		// Expanding two levels makes the provider start loading each root's children; waits up to
		// 10000 ms for the listener to report every given site.
		viewer.expandToLevel(2);
		assertTrue(TestHost.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Boolean.valueOf(loaded.containsAll(Arrays.asList(sites)));
			}
		}, 10000));
		// Expands the loaded content fully so describe sees nested categories.
		viewer.expandAll();
	}

	/**
	 * The labels of the items, each followed by its children in brackets, sorted.
	 */
	private static String describe(TreeItem[] items) {
		List<String> texts = new ArrayList<String>();
		for (TreeItem item : items)
			texts.add(item.getText() + (item.getItemCount() > 0 ? "[" + describe(item.getItems()) + "]" : ""));
		Collections.sort(texts);
		return String.join(",", texts);
	}

	private TreeItem root(int index) {
		return viewer.getTree().getItem(index);
	}

	@Test
	void favouriteSiteLoadsIntoMergedCategoriesWithFeaturesOnly() throws Exception {
		// Two categories both named Tools should merge into Tools[A,B,C], with b listed once
		// despite its two versions. Docs keeps only D because the fragment and the unit without a
		// name or type are filtered out. The uncategorised group Loose goes under Uncategorized,
		// and Inner shows both as a root and nested under Outer.
		RealmUpdateSite site = site(write("fav", unit("tools1", "Tools", "category", "a", "b"),
				unit("tools2", "Tools", "category", "b", "c"), unit("docs", "Docs", "category", "d", "frag", "bare"),
				unit("a", "A", "group"), unit("b", "B", "group"), unit("b", "B", "group").replace("1.0.0", "2.0.0"),
				unit("c", "C", "group"), unit("d", "D", "group"), unit("frag", "Frag", "fragment"),
				unit("bare", null, null), unit("loose", "Loose", "group"), unit("outer", "Outer", "category", "inner"),
				unit("inner", "Inner", "category", "x"), unit("x", "X", "group")), false);
		viewer.setInput(member(site));
		viewer.expandToLevel(2);
		// Before loading finishes, the first root has a single "Loading..." child.
		assertEquals("Loading...", describe(root(0).getItems()));
		load(site);
		// Checked on the tree itself, because describe sorts and would hide the position of
		// Uncategorized.
		assertEquals("Uncategorized", root(0).getItem(0).getText());
		assertEquals("Docs[D],Inner[X],Outer[Inner[X]],Tools[A,B,C],Uncategorized[Loose]", describe(root(0).getItems()));
	}

	@Test
	void realmCatalogAndCollectionSitesLoadAndFailuresShowTheirError() throws Exception {
		RealmUpdateSite shown = site(write("shown", SIMPLE), true);
		Realm realm = new Realm();
		realm.set("UpdateSites", set(shown, site(write("hidden", SIMPLE), false)));
		viewer.setInput(realm);
		// Only the publicly shown site becomes a root, and it is the same object as the input's
		// site.
		assertEquals(1, viewer.getTree().getItemCount());
		assertSame(shown, root(0).getData());

		ClientCatalogPublicSite publicSite = new ClientCatalogPublicSite(write("public", SIMPLE));
		viewer.setInput(new ClientCatalog(Arrays.asList(publicSite), new ArrayList<ClientCatalogSoftware>()));
		load(publicSite);
		assertEquals("Cat[G]", describe(root(0).getItems()));

		final URI missing = new File(dir, "missing").toURI();
		ClientBlueprintUpdateSite good = new ClientBlueprintUpdateSite(write("blueprint", SIMPLE));
		ClientBlueprintUpdateSite bad = new ClientBlueprintUpdateSite(missing);
		viewer.setInput(Arrays.asList(good, bad));
		load(good, bad);
		assertEquals("Cat[G]", describe(root(0).getItems()));
		String error = assertThrows(ProvisionException.class,
				() -> UpdateSiteServices.getInstance().loadRepository(missing)).getMessage();
		// The failing site's single child row must carry the very message that loading the missing
		// URI directly throws.
		assertEquals(error, describe(root(1).getItems()));
	}

	@Test
	void siteWithoutAURIDoesNotStopTheSitesQueuedAfterIt() throws Exception {
		RealmUpdateSite noURI = new RealmUpdateSite();
		noURI.set("UpdateSite", new UpdateSite());
		noURI.set("PubliclyShown", Boolean.TRUE);
		RealmUpdateSite good = site(write("good", SIMPLE), true);
		Realm realm = new Realm();
		realm.set("UpdateSites", set(noURI, good));
		// Held jobs let both sites land in one batch; the realm lists the site without a URI first.
		Job.getJobManager().suspend();
		try {
			viewer.setInput(realm);
			viewer.expandToLevel(2);
		} finally {
			Job.getJobManager().resume();
		}
		load(good);
		// The item is found by its data because root order is not fixed.
		assertEquals("Cat[G]", describe(((TreeItem) viewer.testFindItem(good)).getItems()));
	}

	@Test
	void reloadingSiteShowsOnlyALoadingRowUntilLoaded() throws Exception {
		URI uri = write("reload", SIMPLE);
		RealmUpdateSite site = site(uri, false);
		viewer.setInput(member(site));
		load(site);
		assertEquals("Cat[G]", describe(root(0).getItems()));

		// Marking the site as loading drops its loaded repository, so after a refresh and idle
		// wait its children collapse to "Loading...".
		provider.siteLoading(uri);
		assertFalse(UpdateSiteServices.getInstance().hasLoadedRepository(uri));
		viewer.refresh();
		assertTrue(waitIdle());
		assertEquals("Loading...", describe(root(0).getItems()));

		// Once the site is marked loaded, its repository is available again at once, so a refresh
		// alone brings back "Cat[G]".
		provider.siteLoaded(uri);
		assertTrue(UpdateSiteServices.getInstance().hasLoadedRepository(uri));
		viewer.refresh();
		viewer.expandAll();
		assertEquals("Cat[G]", describe(root(0).getItems()));
	}
}
