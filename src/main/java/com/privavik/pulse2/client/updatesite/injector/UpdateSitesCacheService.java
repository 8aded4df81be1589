package com.privavik.pulse2.client.updatesite.injector;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.IProvisioningEventBus;
import org.eclipse.equinox.internal.provisional.p2.repository.RepositoryEvent;
import org.eclipse.equinox.p2.repository.IRepository;

/**
 * Drops the local copies p2 keeps of update sites, so that the next load reads them anew.
 */
public class UpdateSitesCacheService {

	private static final UpdateSitesCacheService INSTANCE = new UpdateSitesCacheService();

	public static UpdateSitesCacheService getInstance() {
		return INSTANCE;
	}

	/**
	 * p2's cache manager deletes its cached content and artifact files of a site when it hears
	 * that the site's metadata repository was removed, so that event is sent for each location.
	 * The repository managers ignore it: they keep knowing the site.
	 */
	public void refreshLocations(URI[] locations, IProgressMonitor monitor) {
		IProvisioningEventBus bus = (IProvisioningEventBus) P2Provider.service(IProvisioningEventBus.class);
		for (URI location : locations)
			bus.publishEvent(new RepositoryEvent(location, IRepository.TYPE_METADATA, RepositoryEvent.REMOVED, true));
	}
}
