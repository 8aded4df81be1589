/*
 * Feeds a JFace tree with update sites and their p2 content, and loads each site's metadata
 * repository in the background. When a site's repository is not loaded yet, getChildren queues the
 * site in toLoad, schedules this object as a Job and returns a placeholder string. run drains that
 * queue, loads each repository, then refreshes the element on the UI thread and notifies load
 * listeners, which makes getChildren run again and build real children. Built children are cached
 * per site URI in perSiteCaches: same-named categories are merged into one group, and units
 * outside every category go under a synthetic "Uncategorized" node. siteLoading and siteLoaded
 * bracket a reload: between them the site's caches are dropped and its children show "Loading...".
 */
package com.privavik.pulse2.common.ui.providers;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.launcher.UpdateSiteCacheServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogPublicSite;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.UpdateSiteServices;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.RealmUpdateSiteSet;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Serves as the viewer's content provider and as the Job that loads repositories, so the same
 * instance must be both set on the viewer and passed into its constructor; schedule() is called
 * from getChildren whenever a new site is queued.
 */
public class CustomUpdateSitesContentProvider extends Job implements ITreeContentProvider {

	/**
	 * Refreshed from run on the display thread; disposal of its control ends the load loop.
	 */
	protected StructuredViewer structuredViewer;

	/**
	 * Keyed by getWrapperKey so the same unit under the same parent always maps to one wrapper
	 * object; clearCategoryCacheFor replaces the whole map, not just one site's entries.
	 */
	protected Map<String, LightweightTreeWrapper> wrapperCache;

	/**
	 * Maps a site element to its Uncategorized category; written by checkUncategorizedIUs and
	 * pruned per URI in clearCategoryCacheFor.
	 */
	private Map<Object, CustomUpdateSiteCategory> categoryCache;

	/**
	 * Site elements already queued for loading, so repeated getChildren calls queue a site once;
	 * an element is removed once its repository is found loaded.
	 */
	private Set<Object> scheduled;

	/**
	 * Holds the failure message of a load, keyed by site element; synchronized because run writes
	 * it off the UI thread while getChildren reads it.
	 */
	private Map<Object, String> errors;

	/**
	 * Queue shared by getChildren (producer) and run (consumer); every access synchronizes on the
	 * list itself.
	 */
	private LinkedList<Object> toLoad;
	/**
	 * Notified by fireUpdateSiteLoaded after each load attempt; set to null by dispose.
	 */
	private ListenerList loadListeners;

	/**
	 * URIs between siteLoading and siteLoaded; guarded by synchronizing on the set itself.
	 */
	private Set<URI> sitesReloading = new HashSet<URI>();

	/**
	 * Per site URI, a map from a parent element (the site object or a category unit) to its
	 * computed children, so dropping one URI entry discards everything built for that site.
	 */
	private Map<URI, Map<Object, Object[]>> perSiteCaches = Collections
			.synchronizedMap(new HashMap<URI, Map<Object, Object[]>>());

	/**
	 * Only names the job; nothing is scheduled until getChildren meets an unloaded site.
	 */
	public CustomUpdateSitesContentProvider(StructuredViewer structuredViewer) {
		super("Loading sites");
		this.structuredViewer = structuredViewer;
		wrapperCache = new HashMap<String, LightweightTreeWrapper>();
		categoryCache = new HashMap<Object, CustomUpdateSiteCategory>();
		scheduled = new HashSet<Object>();
		errors = Collections.synchronizedMap(new HashMap<Object, String>());
		toLoad = new LinkedList<Object>();
		loadListeners = new ListenerList();
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// Children of the Uncategorized node were set in full when the site was expanded, so no
		// loading is needed.
		if (parentElement instanceof CustomUpdateSiteCategory) {
			CustomUpdateSiteCategory category = (CustomUpdateSiteCategory) parentElement;
			return category.getChildren();
		}

		if (parentElement instanceof LightweightTreeWrapper) {
			LightweightTreeWrapper wrapper = (LightweightTreeWrapper) parentElement;
			Object model = wrapper.getModel();

			// For a category unit, null means its site is reloading, which the tree shows as the
			// placeholder.
			if (model instanceof IInstallableUnit) {
				LightweightTreeWrapper[] children = computeWrappedChildIUsOfIU(
						(IInstallableUnit) model, wrapper.getParent(), wrapper);
				if (children == null)
					return getLoadingChildren();
				return children;
			}

			// Example: two categories both named "Tools" each require unit a.b; the merged list
			// holds a.b twice and filterDuplicateIUsById keeps one.
			if (model instanceof GroupedInstallableUnitHolder) {
				GroupedInstallableUnitHolder groupHolder = (GroupedInstallableUnitHolder) model;

				Collection<IInstallableUnit> iusInGroup = computeAllIUsInGroupWithDuplicates(
						wrapper, groupHolder);
				if (iusInGroup == null)
					return getLoadingChildren();

				iusInGroup = filterDuplicateIUsById(iusInGroup);
				List<Object> wrappedIUs = wrapCollection(iusInGroup, wrapper);
				return wrappedIUs.toArray();
			}
		}

		// The realm-site branch checks sitesReloading first so no stale repository is queried
		// during a reload.
		if (parentElement instanceof RealmUpdateSite) {
			RealmUpdateSite site = (RealmUpdateSite) parentElement;
			URI updateSiteURI = site.getUpdateSite().getURI();
			synchronized (sitesReloading) {
				if (sitesReloading.contains(updateSiteURI)) {
					return getLoadingChildren();
				}
			}
			// Loaded path: answer from cache, otherwise query the repository and cache the result.
			if (UpdateSiteServices.getInstance().hasLoadedRepository(
					updateSiteURI)) {
				// Clearing the flag lets the site be queued again if it later becomes unloaded.
				scheduled.remove(parentElement);

				Map<Object, Object[]> siteCache = perSiteCaches
						.get(updateSiteURI);
				if (siteCache == null) {
					siteCache = new HashMap<Object, Object[]>();
					perSiteCaches.put(updateSiteURI, siteCache);
				}
				// A cache hit returns the very same array, keeping the tree's elements stable
				// across refreshes.
				Object[] result = siteCache.get(parentElement);
				if (result != null)
					return result;

				IMetadataRepository repository;
				try {
					repository = UpdateSiteServices.getInstance()
							.loadRepository(updateSiteURI);
				} catch (ProvisionException e) {
					Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.providers").log(Level.SEVERE,
							"Error getting IU: {0}", new Object[] {e.getLocalizedMessage()});
					return new Object[0];
				}
				// Only category units are top-level children; other units appear under categories
				// or Uncategorized.
				IQueryResult queryResults = repository.query(
						QueryUtil.createIUCategoryQuery(),
						new NullProgressMonitor());
				// One extra slot for the Uncategorized node.
				List<Object> l = new ArrayList<Object>(queryResults.toSet()
						.size() + 1);

				// Runs before the categories are added, so Uncategorized, when present, is the
				// first child.
				checkUncategorizedIUs(site, repository, queryResults, l);

				Collection<IInstallableUnit> iusWithoutDuplicates = queryResults
						.toSet();

				/*
				 * group categories that share the same name
				 */
				Collection<GroupedInstallableUnitHolder> iusWithoutDuplicatesWrapped = mergeDuplicateCategories(iusWithoutDuplicates);
				// Groups are wrapped with the site as parent; determineSiteURI later walks up to
				// it.
				wrapInto(l, iusWithoutDuplicatesWrapped, parentElement);
				result = l.toArray();
				siteCache.put(parentElement, result);
				return result;
			} else {
				// Not loaded: queue the site once and start the job; the refresh from run brings
				// the tree back here.
				if (!scheduled.contains(parentElement)) {
					scheduled.add(parentElement);
					synchronized (toLoad) {
						toLoad.add(parentElement);
					}
					this.schedule();
				}
				// Shows the last load error for this site if there is one, otherwise a loading
				// placeholder.
				String status = errors.get(parentElement);
				if (status == null)
					status = "Loading...";
				return new Object[] { status };
			}
		}

		// Blueprint sites follow the same load, query, group and cache steps as realm sites, with
		// the URI taken from the blueprint.
		if (parentElement instanceof ClientBlueprintUpdateSite) {
			ClientBlueprintUpdateSite site = (ClientBlueprintUpdateSite) parentElement;
			URI updateSiteURI = site.getUpdateSiteURI();
			if (UpdateSiteServices.getInstance().hasLoadedRepository(
					updateSiteURI)) {
				scheduled.remove(parentElement);

				Map<Object, Object[]> siteCache = perSiteCaches
						.get(updateSiteURI);
				if (siteCache == null) {
					siteCache = new HashMap<Object, Object[]>();
					perSiteCaches.put(updateSiteURI, siteCache);
				}
				Object[] result = siteCache.get(parentElement);

				IMetadataRepository repository;
				try {
					repository = UpdateSiteServices.getInstance()
							.loadRepository(updateSiteURI);
				} catch (ProvisionException e) {
					Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.providers").log(Level.SEVERE,
							"Error getting IU: {0}", new Object[] {e.getLocalizedMessage()});
					return new Object[0];
				}
				IQueryResult queryResults = repository.query(
						QueryUtil.createIUCategoryQuery(),
						new NullProgressMonitor());
				List<Object> l = new ArrayList<Object>(queryResults.toSet()
						.size() + 1);

				checkUncategorizedIUs(site, repository, queryResults, l);

				Collection<IInstallableUnit> iusWithoutDuplicates = queryResults.toSet();
				Collection<GroupedInstallableUnitHolder> iusWithoutDuplicatesWrapped = mergeDuplicateCategories(iusWithoutDuplicates);
				wrapInto(l, iusWithoutDuplicatesWrapped, parentElement);
				result = l.toArray();
				siteCache.put(parentElement, result);
				return result;
			} else {
				if (!scheduled.contains(parentElement)) {
					scheduled.add(parentElement);
					synchronized (toLoad) {
						toLoad.add(parentElement);
					}
					this.schedule();
				}
				String status = errors.get(parentElement);
				if (status == null)
					status = "Loading...";
				return new Object[] { status };
			}
		}

		// Public catalog sites follow the same load, query, group and cache steps, with the URI
		// taken from the catalog entry.
		if (parentElement instanceof ClientCatalogPublicSite) {
			ClientCatalogPublicSite site = (ClientCatalogPublicSite) parentElement;
			URI updateSiteURI = site.getURI();

			if (UpdateSiteServices.getInstance().hasLoadedRepository(
					updateSiteURI)) {
				scheduled.remove(parentElement);

				Map<Object, Object[]> siteCache = perSiteCaches
						.get(updateSiteURI);
				if (siteCache == null) {
					siteCache = new HashMap<Object, Object[]>();
					perSiteCaches.put(updateSiteURI, siteCache);
				}
				Object[] result = siteCache.get(parentElement);
				if (result != null)
					return result;

				IMetadataRepository repository;
				try {
					repository = UpdateSiteServices.getInstance()
							.loadRepository(updateSiteURI);
				} catch (ProvisionException e) {
					Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.providers").log(Level.SEVERE,
							"Error getting IU: {0}", new Object[] {e.getLocalizedMessage()});
					return new Object[0];
				}
				IQueryResult queryResults = repository.query(
						QueryUtil.createIUCategoryQuery(),
						new NullProgressMonitor());
				List<Object> l = new ArrayList<Object>(queryResults.toSet()
						.size() + 1);

				checkUncategorizedIUs(site, repository, queryResults, l);

				Collection<IInstallableUnit> iusWithoutDuplicates = queryResults.toSet();
				Collection<GroupedInstallableUnitHolder> iusWithoutDuplicatesWrapped = mergeDuplicateCategories(iusWithoutDuplicates);
				wrapInto(l, iusWithoutDuplicatesWrapped, parentElement);
				result = l.toArray();
				siteCache.put(parentElement, result);
				return result;
			} else {
				if (!scheduled.contains(parentElement)) {
					scheduled.add(parentElement);
					synchronized (toLoad) {
						toLoad.add(parentElement);
					}
					this.schedule();
				}
				String status = errors.get(parentElement);
				if (status == null)
					status = "Loading...";
				return new Object[] { status };
			}
		}

		// Placeholder strings and any other element have no children.
		return new Object[0];
	}

	/**
	 * Gathers the child units of every category in a group; returns null as soon as any category's
	 * site is reloading, so the caller shows a placeholder instead of a partial list. Duplicates
	 * are kept for the caller to filter.
	 */
	private Collection<IInstallableUnit> computeAllIUsInGroupWithDuplicates(
			LightweightTreeWrapper groupWrapper,
			GroupedInstallableUnitHolder groupHolder) {
		Collection<IInstallableUnit> iusWithDuplicates = new ArrayList<IInstallableUnit>();

		for (Object holderIU : groupHolder.getUnmodifiableItems()) {
			LightweightTreeWrapper[] iuChildren = computeWrappedChildIUsOfIU(
					(IInstallableUnit) holderIU, groupWrapper.getParent(),
					groupWrapper);
			// a null result means the site is still reloading
			if (iuChildren == null)
				return null;
			// Every wrapper returned by computeWrappedChildIUsOfIU wraps an IInstallableUnit, so
			// the cast holds.
			for (LightweightTreeWrapper child : iuChildren)
				iusWithDuplicates.add((IInstallableUnit) child.getModel());
		}
		return iusWithDuplicates;
	}

	/**
	 * A new array on each call, so callers cannot share and alter one placeholder.
	 */
	private Object[] getLoadingChildren() {
		return new Object[] { "Loading..." };
	}

	/**
	 * Children of a category unit are the units meeting its requirements in the site's repository,
	 * cached per site under the category unit. Non-category units and parents with no resolvable
	 * site give an empty array; a reloading site gives null.
	 */
	private LightweightTreeWrapper[] computeWrappedChildIUsOfIU(
			IInstallableUnit parentElement, Object parentSite, Object parent) {
		if (!QueryUtil.isCategory(parentElement))
			return new LightweightTreeWrapper[0];
		// parentSite is the wrapper's parent: the site itself for top-level categories, or another
		// wrapper for nested ones.
		URI updateSiteURI = determineSiteURI(parentSite);
		if (updateSiteURI == null)
			return new LightweightTreeWrapper[0];

		if (isReloadingSite(updateSiteURI))
			return null;

		Map<Object, Object[]> siteCache = perSiteCaches.get(updateSiteURI);
		if (siteCache == null) {
			siteCache = new HashMap<Object, Object[]>();
			perSiteCaches.put(updateSiteURI, siteCache);
		}
		// Entries keyed by a unit are only stored by this method, and always as
		// LightweightTreeWrapper[], so the cast holds.
		LightweightTreeWrapper[] result = (LightweightTreeWrapper[]) siteCache
				.get(parentElement);
		if (result != null)
			return result;

		IMetadataRepository repository;
		try {
			repository = UpdateSiteServices.getInstance().loadRepository(
					updateSiteURI);
		} catch (ProvisionException e) {
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.providers").log(Level.SEVERE,
					"Error getting IU: {0}", new Object[] {e.getLocalizedMessage()});
			return new LightweightTreeWrapper[0];
		}
		// P2Provider builds a query matching the category's requirements, which is how p2
		// categories list their members.
		IQueryResult queryResults = repository.query(
				P2Provider.createIUsForRequirementsQuery(parentElement
						.getRequirements()), new NullProgressMonitor());
		Set<IInstallableUnit> iUsForRequirements = queryResults.toSet();
		List<LightweightTreeWrapper> wrappedChildren = new ArrayList<LightweightTreeWrapper>(
				iUsForRequirements.size() + 1);
		// Children are wrapped under the category's wrapper, so their parent chain still leads up
		// to the site.
		for (IInstallableUnit piu : iUsForRequirements)
			wrappedChildren.add(wrap(piu, parent));
		result = wrappedChildren.toArray(new LightweightTreeWrapper[wrappedChildren.size()]);
		siteCache.put(parentElement, result);
		return result;
	}

	/**
	 * Reads the set under its lock, since siteLoading and siteLoaded change it from other callers.
	 */
	private boolean isReloadingSite(URI updateSiteURI) {
		boolean siteBlocked = false;
		synchronized (sitesReloading) {
			if (sitesReloading.contains(updateSiteURI))
				siteBlocked = true;
		}
		return siteBlocked;
	}

	/**
	 * Walks up wrapper parents to the site element and takes its URI; any other top element, such
	 * as a CustomUpdateSiteCategory, yields null, so units under Uncategorized get no children
	 * here.
	 */
	private URI determineSiteURI(Object parentSite) {
		URI updateSiteURI = null;
		// A unit under a group or another unit is wrapped again: its site is the outermost parent.
		while (parentSite instanceof LightweightTreeWrapper)
			parentSite = ((LightweightTreeWrapper) parentSite).getParent();
		if (parentSite instanceof RealmUpdateSite) {
			RealmUpdateSite rs = (RealmUpdateSite) parentSite;
			updateSiteURI = rs.getUpdateSite().getURI();
		} else if (parentSite instanceof ClientBlueprintUpdateSite) {
			ClientBlueprintUpdateSite bluprintUpdateSite = (ClientBlueprintUpdateSite) parentSite;
			updateSiteURI = bluprintUpdateSite.getUpdateSiteURI();
		} else if (parentSite instanceof ClientCatalogPublicSite) {
			ClientCatalogPublicSite publicSite = (ClientCatalogPublicSite) parentSite;
			updateSiteURI = publicSite.getURI();
		}
		return updateSiteURI;
	}

	/**
	 * Groups units by localized display name in input order; each unit joins exactly one group.
	 * Example: A and B named "Tools" and C named "Docs" give [{A,B},{C}]. A unit with no name
	 * forms a group alone. The nested scan is quadratic in the number of categories.
	 */
	private Collection<GroupedInstallableUnitHolder> mergeDuplicateCategories(
			Collection<IInstallableUnit> iusWithoutDuplicates) {
		Set<IInstallableUnit> procecedIUs = new HashSet<IInstallableUnit>(
				iusWithoutDuplicates.size());
		Collection<GroupedInstallableUnitHolder> mergedIUs = new ArrayList<GroupedInstallableUnitHolder>(
				iusWithoutDuplicates.size());
		// The same locale is used for every name so comparisons are consistent.
		Locale locale = PropertyServices.getDefinedLocale();
		for (IInstallableUnit unitInRepository : iusWithoutDuplicates) {
			if (procecedIUs.contains(unitInRepository))
				continue;
			procecedIUs.add(unitInRepository);
			Set<IInstallableUnit> mergedIus = new HashSet<IInstallableUnit>();
			mergedIus.add(unitInRepository);
			String userVisibleName = IULicenseAndPropertyHelper.getIUProperty(unitInRepository,
					IInstallableUnit.PROP_NAME, locale);
			if (userVisibleName != null) {
				for (IInstallableUnit newUnitInRepository : iusWithoutDuplicates) {
					if (procecedIUs.contains(newUnitInRepository))
						continue;
					String newUserVisibleName = IULicenseAndPropertyHelper
							.getIUProperty(newUnitInRepository,
									IInstallableUnit.PROP_NAME, locale);
					// Units without a name never equal a non-null name, so they are never merged
					// into another group.
					if (!userVisibleName.equals(newUserVisibleName))
						continue;
					procecedIUs.add(newUnitInRepository);
					mergedIus.add(newUnitInRepository);
				}
			}
			mergedIUs.add(new GroupedInstallableUnitHolder(mergedIus));
		}
		return mergedIUs;
	}

	/**
	 * Keeps the first unit seen for each id and drops later ones with that id, in input order;
	 * e.g. [x 1.0, y, x 2.0] becomes [x 1.0, y]. A unit with a null id is kept on its own.
	 */
	private Collection<IInstallableUnit> filterDuplicateIUsById(
			Collection<IInstallableUnit> iusWithoutDuplicates) {

		Set<IInstallableUnit> procecedIUs = new HashSet<IInstallableUnit>(
				iusWithoutDuplicates.size());
		Collection<IInstallableUnit> mergedIUs = new ArrayList<IInstallableUnit>(
				iusWithoutDuplicates.size());
		for (IInstallableUnit unitInRepository : iusWithoutDuplicates) {
			if (procecedIUs.contains(unitInRepository))
				continue;
			procecedIUs.add(unitInRepository);
			String id = unitInRepository.getId();
			if (id != null) {
				for (IInstallableUnit newUnitInRepository : iusWithoutDuplicates) {
					if (procecedIUs.contains(newUnitInRepository))
						continue;
					if (!id.equals(newUnitInRepository.getId()))
						continue;
					procecedIUs.add(newUnitInRepository);
				}
			}
			mergedIUs.add(unitInRepository);
		}
		return mergedIUs;
	}

	/**
	 * Sized to the input because each element becomes exactly one wrapper.
	 */
	private List<Object> wrapCollection(
			Collection<?> iusWithoutDuplicatesWrapped, Object parentElement) {
		List<Object> l = new ArrayList<Object>(iusWithoutDuplicatesWrapped
				.size());
		wrapInto(l, iusWithoutDuplicatesWrapped, parentElement);
		return l;
	}

	/**
	 * Goes through wrap so existing wrappers for the same unit and parent are reused.
	 */
	private void wrapInto(List<Object> l,
			Collection<?> iusWithoutDuplicatesWrapped, Object parentElement) {
		for (Object unitInRepository : iusWithoutDuplicatesWrapped)
			l.add(wrap(unitInRepository, parentElement));
	}

	/**
	 * Queries the repository for units outside all the given categories and puts them under a new
	 * Uncategorized node for the site. The node is added to the child list only when it has
	 * children, but it is always stored in categoryCache.
	 */
	private void checkUncategorizedIUs(RealmUpdateSite site,
			IMetadataRepository repository,
			IQueryResult<IInstallableUnit> queryResults, List<Object> l) {
		CustomUpdateSiteCategory uncategorized = new CustomUpdateSiteCategory(
				"Uncategorized", site);

		IQueryResult<IInstallableUnit> uncatResults = repository.query(
				new UncategorizedIUQuery(queryResults
						.toArray(IInstallableUnit.class)),
				new NullProgressMonitor());
		List<Object> catl = new ArrayList<Object>(uncatResults.toSet().size() + 1);
		for (Iterator<IInstallableUnit> iterator = uncatResults.iterator(); iterator
				.hasNext();) {
			IInstallableUnit element = iterator.next();
			catl.add(wrap(element, uncategorized));
		}
		uncategorized.setChildren(catl.toArray());
		// An empty Uncategorized node is left out so the site shows only real categories.
		if (uncategorized != null && uncategorized.getChildren() != null
				&& uncategorized.getChildren().length > 0) {
			l.add(uncategorized);
		}
		categoryCache.put(site, uncategorized);
	}

	/**
	 * Same steps as the realm overload, for public catalog sites.
	 */
	private void checkUncategorizedIUs(ClientCatalogPublicSite site,
			IMetadataRepository repository,
			IQueryResult<IInstallableUnit> queryResults, List<Object> list) {
		CustomUpdateSiteCategory uncategorized = new CustomUpdateSiteCategory(
				"Uncategorized", site);

		IQueryResult<IInstallableUnit> uncatResults = repository.query(
				new UncategorizedIUQuery(queryResults
						.toArray(IInstallableUnit.class)),
				new NullProgressMonitor());
		List<Object> catl = new ArrayList<Object>(uncatResults.toSet().size() + 1);
		for (Iterator<IInstallableUnit> iterator = uncatResults.iterator(); iterator
				.hasNext();) {
			IInstallableUnit element = iterator.next();
			catl.add(wrap(element, uncategorized));
		}
		uncategorized.setChildren(catl.toArray());
		if (uncategorized != null && uncategorized.getChildren() != null
				&& uncategorized.getChildren().length > 0) {
			list.add(uncategorized);
		}
		categoryCache.put(site, uncategorized);
	}

	/**
	 * Same steps as the realm overload, for blueprint sites.
	 */
	private void checkUncategorizedIUs(ClientBlueprintUpdateSite site,
			IMetadataRepository repository,
			IQueryResult<IInstallableUnit> queryResults, List<Object> list) {
		CustomUpdateSiteCategory uncategorized = new CustomUpdateSiteCategory(
				"Uncategorized", site);

		IQueryResult<IInstallableUnit> uncatResults = repository.query(
				new UncategorizedIUQuery(queryResults
						.toArray(IInstallableUnit.class)),
				new NullProgressMonitor());
		List<Object> catl = new ArrayList<Object>(uncatResults.toSet().size() + 1);
		for (Iterator<IInstallableUnit> iterator = uncatResults.iterator(); iterator
				.hasNext();) {
			IInstallableUnit element = iterator.next();
			catl.add(wrap(element, uncategorized));
		}
		uncategorized.setChildren(catl.toArray());
		if (uncategorized != null && uncategorized.getChildren() != null
				&& uncategorized.getChildren().length > 0) {
			list.add(uncategorized);
		}
		categoryCache.put(site, uncategorized);
	}

	/**
	 * Returns the cached wrapper for this unit and parent when one exists, so repeated getChildren
	 * calls hand the viewer identical objects.
	 */
	protected LightweightTreeWrapper wrap(Object unit, Object parent) {
		String key = getWrapperKey(unit, parent);
		LightweightTreeWrapper wrapper = wrapperCache.get(key);
		if (wrapper != null)
			return wrapper;
		wrapper = new LightweightTreeWrapper(unit, parent);
		wrapperCache.put(key, wrapper);

		return wrapper;
	}

	/**
	 * Identity rests on toString: two different objects with equal text under the same parent
	 * share a wrapper.
	 */
	private String getWrapperKey(Object unit, Object parent) {
		return parent.toString() + "::" + unit.toString();
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof LightweightTreeWrapper)
			return ((LightweightTreeWrapper) element).getParent();
		if (element instanceof CustomUpdateSiteCategory)
			return ((CustomUpdateSiteCategory) element).getParent();
		return null;
	}

	/**
	 * Sites, groups and Uncategorized nodes always show an expand arrow, even before loading; a
	 * plain unit does only when it is a category.
	 */
	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof LightweightTreeWrapper)
			element = ((LightweightTreeWrapper) element).getModel();
		/*
		 * arrows will be shown for all groups of duplicate categories
		 */
		if (element instanceof GroupedInstallableUnitHolder)
			return true;
		if (element instanceof RealmUpdateSite)
			return true;
		if (element instanceof ClientBlueprintUpdateSite)
			return true;
		if (element instanceof ClientCatalogPublicSite)
			return true;
		if (element instanceof IInstallableUnit)
			return QueryUtil.isCategory((IInstallableUnit) element);
		if (element instanceof CustomUpdateSiteCategory)
			return true;
		return false;
	}

	/**
	 * Top-level elements by input type: a member's favourite sites, a realm's publicly shown
	 * sites, a wrapper's model, a catalog's public sites, or a collection as is. Sites are keyed
	 * by URI, so two sites with the same URI collapse to the last one seen, and HashMap values
	 * come back in no fixed order.
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof RealmMember) {
			RealmMember realmMember = (RealmMember) inputElement;
			Map<URI, RealmUpdateSite> result = new HashMap<URI, RealmUpdateSite>();
			RealmUpdateSiteSet rt = realmMember.getFavoriteUpdateSites();
			// The update-site cache is reset and rebuilt from the favourites on every call.
			UpdateSiteCacheServices.reset();
			if (rt != null) {
				// The raw cast is needed because getUpdateSites is not typed as
				// Set<RealmUpdateSite>.
				for (RealmUpdateSite site : (Set<RealmUpdateSite>) (Set) rt.getUpdateSites()) {
					try {
						result.put(site.getUpdateSite().getURI(), site);
						/*
						 * as we walk the set of favorites, add the sites to
						 * the update site cache
						 */
						UpdateSiteCacheServices.addUpdateSiteToCache(site.getName(), site.getUpdateSite().getURI());
					} catch (IllegalStateException e) {
						// A site whose lookup throws IllegalStateException is logged and the loop
						// goes on with the rest.
						Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
								"Bad update Site for tree", e);
					}
				}
			}
			return result.values().toArray();
		}
		if (inputElement instanceof Realm) {
			Realm realm = (Realm) inputElement;
			Map<URI, RealmUpdateSite> result = new HashMap<URI, RealmUpdateSite>();
			RealmUpdateSiteSet rt = realm.getUpdateSites();
			if (rt != null) {
				for (RealmUpdateSite site : (Set<RealmUpdateSite>) (Set) rt.getUpdateSites()) {
					// Realm input shows only sites marked as publicly shown.
					if (site.isPubliclyShown())
						result.put(site.getUpdateSite().getURI(), site);
				}
			}
			return result.values().toArray();
		}
		if (inputElement instanceof LightweightTreeWrapper) {
			LightweightTreeWrapper wrapper = (LightweightTreeWrapper) inputElement;
			return new Object[] { wrapper.getModel() };
		}
		if (inputElement instanceof ClientCatalog) {
			ClientCatalog clientCatalog = (ClientCatalog) inputElement;
			return clientCatalog.getPublicSites().toArray();
		}
		if (inputElement instanceof Collection<?>) {
			Collection<?> updateSites = (Collection<?>) inputElement;
			return updateSites.toArray();
		}
		return new Object[0];
	}

	/**
	 * Drops caches and listeners; fireUpdateSiteLoaded checks for null so a job finishing
	 * afterwards does not notify.
	 */
	@Override
	public void dispose() {
		wrapperCache = null;
		categoryCache = null;
		loadListeners.clear();
		loadListeners = null;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/**
	 * Listeners are called on the display thread from inside run's syncExec.
	 */
	public void addLoadListener(IUpdateSiteLoadListener loadListener) {
		loadListeners.add(loadListener);
	}

	public void removeLoadListener(IUpdateSiteLoadListener loadListener) {
		loadListeners.remove(loadListener);
	}

	/**
	 * Loops until the viewer's control is disposed, taking a snapshot of the queue under its lock
	 * so getChildren can keep adding meanwhile. Each site is loaded, then refreshed on the UI
	 * thread, which re-enters getChildren; the job ends when a pass finds the queue empty.
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		while (!structuredViewer.getControl().isDisposed()) {
			List<Object> toProcess = new ArrayList<Object>();
			synchronized (toLoad) {
				toProcess.addAll(toLoad);
				toLoad.clear();
			}
			// An empty queue ends the job; getChildren schedules it again for the next unloaded
			// site.
			if (toProcess.isEmpty())
				return Status.OK_STATUS;
			for (final Object next : toProcess) {
				// Checked before each load and again before the UI call, so nothing touches a
				// disposed control.
				if (structuredViewer.getControl().isDisposed())
					return Status.OK_STATUS;
				// Unknown element types yield no URI and are skipped.
				URI updateSiteURI = null;
				if (next instanceof RealmUpdateSite) {
					RealmUpdateSite site = (RealmUpdateSite) next;
					updateSiteURI = site.getUpdateSite().getURI();
				} else if (next instanceof ClientBlueprintUpdateSite) {
					ClientBlueprintUpdateSite site = (ClientBlueprintUpdateSite) next;
					updateSiteURI = site.getUpdateSiteURI();
				} else if (next instanceof ClientCatalogPublicSite) {
					ClientCatalogPublicSite publicSite = (ClientCatalogPublicSite) next;
					updateSiteURI = publicSite.getURI();
				}
				if (updateSiteURI == null)
					continue;
				// The returned repository is not used here; the load makes hasLoadedRepository
				// true, and getChildren then fetches the repository through UpdateSiteServices.
				try {
					UpdateSiteServices.getInstance()
							.loadRepository(updateSiteURI);
				} catch (Throwable e) {
					errors.put(next, e.getMessage());
				}
				if (structuredViewer.getControl().isDisposed())
					return Status.OK_STATUS;
				// syncExec blocks the job until the refresh and listeners have finished on the
				// display thread.
				structuredViewer.getControl().getDisplay()
						.syncExec(new Runnable() {
							@Override
							public void run() {
								structuredViewer.refresh(next);
								fireUpdateSiteLoaded(next);
							}
						});
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Called after every load attempt, whether it succeeded or failed.
	 */
	protected void fireUpdateSiteLoaded(Object object) {
		if (loadListeners == null)
			return;
		for (Object next : loadListeners.getListeners())
			((IUpdateSiteLoadListener) next).updateSiteLoaded(object);
	}

	/**
	 * Ends a reload begun by siteLoading for the same URI; the site's children are rebuilt on next
	 * expansion.
	 */
	public void siteLoaded(URI updateSiteURI) {
		synchronized (sitesReloading) {
			sitesReloading.remove(updateSiteURI);
		}
		UpdateSiteServices.getInstance().markSiteLoaded(updateSiteURI);
	}

	/**
	 * Caches are cleared before the URI is marked reloading, and getChildren returns placeholders
	 * for it until siteLoaded.
	 */
	public void siteLoading(URI uri) {
		UpdateSiteServices.getInstance().clearCacheForSite(uri);
		clearCategoryCacheFor(uri);
		synchronized (sitesReloading) {
			sitesReloading.add(uri);
		}
	}

	/**
	 * Replaces the whole wrapper cache, drops this URI's children cache and removes Uncategorized
	 * entries for sites with this URI. Keys are collected first and removed afterwards, since
	 * removing while iterating the key set would throw ConcurrentModificationException.
	 */
	private void clearCategoryCacheFor(URI uri) {
		wrapperCache = new HashMap<String, LightweightTreeWrapper>();
		perSiteCaches.remove(uri);

		Set<Object> leaveKeys = new HashSet<Object>();
		iterate_cache_keys: for (Object key : categoryCache.keySet()) {
			if (key instanceof ClientCatalogPublicSite) {
				ClientCatalogPublicSite publicSite = (ClientCatalogPublicSite) key;
				if (uri.equals(publicSite.getURI()))
					leaveKeys.add(key);
				continue iterate_cache_keys;
			}
			if (key instanceof RealmUpdateSite) {
				RealmUpdateSite realmSite = (RealmUpdateSite) key;
				if (uri.equals(realmSite.getUpdateSite().getURI()))
					leaveKeys.add(key);
				continue iterate_cache_keys;
			}
			if (key instanceof ClientBlueprintUpdateSite) {
				ClientBlueprintUpdateSite blueprintSite = (ClientBlueprintUpdateSite) key;
				if (uri.equals(blueprintSite.getUpdateSiteURI()))
					leaveKeys.add(key);
				continue iterate_cache_keys;
			}

		}
		for (Object rk : leaveKeys)
			categoryCache.remove(rk);
	}

}
