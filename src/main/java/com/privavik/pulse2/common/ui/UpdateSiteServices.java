package com.privavik.pulse2.common.ui;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.repository.Credentials;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * Singleton cache of p2 metadata repositories keyed by URI. Only successful, non-null loads are
 * stored.
 */
public class UpdateSiteServices {

    private static UpdateSiteServices INSTANCE = new UpdateSiteServices();

    public static UpdateSiteServices getInstance() {
        return INSTANCE;
    }

    private Map<URI, IMetadataRepository> repositoryCache;

    private UpdateSiteServices() {
        // Jobs load repositories while other threads check or clear the cache.
        repositoryCache = Collections.synchronizedMap(new HashMap<URI, IMetadataRepository>());
    }

    public IMetadataRepository loadRepository(URI repositoryURI) throws ProvisionException {
        IMetadataRepository repository = repositoryCache.get(repositoryURI);
        if (repository == null) {
            IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) P2Provider.service(IMetadataRepositoryManager.class);
            // A ProvisionException propagates and nothing is cached, so the next call tries again.
            repository = metadataManager.loadRepository(repositoryURI, null);
            if (repository != null) {
                repositoryCache.put(repositoryURI, repository);
            }
        }
        return repository;
    }

    public boolean hasLoadedRepository(URI repositoryURI) {
        synchronized (INSTANCE) {
            return repositoryCache.containsKey(repositoryURI);
        }
    }

    /**
     * Refresh the contents of a site.
     * <p>
     * This method is normally called internally and should not be called by user code.
     * 
     * @param repositoryURI the site to refresh. Must not be <code>null</code>.
     * @throws ProvisionException thrown if there is an error refreshing the site.
     */
    public void refreshRepository(URI repositoryURI) throws ProvisionException {
        // flush our cache
        repositoryCache.remove(repositoryURI);

        // clear any cached credentials prompts for the host
        Credentials.clearPromptCache(repositoryURI.getHost());

        // flush old blobs
        UpdateSitesCacheService.getInstance().refreshLocations(new URI[] { repositoryURI }, new NullProgressMonitor());

        // refresh the repository and add it to the cache
        IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) P2Provider
                .service(IMetadataRepositoryManager.class);
        // The cache entry was dropped first, so an exception from here on leaves the URI uncached
        // and the next loadRepository reloads it. A known repository is refreshed and the result
        // cached. An unknown one cannot be refreshed (p2 refuses a location it does not know), so it
        // is loaded, and the loaded one is cached.
        if (metadataManager.contains(repositoryURI)) {
            repositoryCache.put(repositoryURI, metadataManager.refreshRepository(repositoryURI,
                    new NullProgressMonitor()));
        } else {
            repositoryCache.put(repositoryURI, metadataManager.loadRepository(repositoryURI, new NullProgressMonitor()));
        }

        // refresh the artifact repository
        IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager) P2Provider
                .service(IArtifactRepositoryManager.class);
        // The artifact repository is refreshed or loaded as well, but nothing about it is kept
        // here.
        if (artifactManager.contains(repositoryURI)) {
            artifactManager.refreshRepository(repositoryURI, new NullProgressMonitor());
        } else {
            artifactManager.loadRepository(repositoryURI, new NullProgressMonitor());
        }
    }

    /**
     * Clear any local cache for the specified site.
     * <p>
     * This method is normally called internally and should not be called by user code.
     * 
     * @param repositoryURI the site to clear. Must not be <code>null</code>.
     */
    public void clearCacheForSite(URI repositoryURI){
        synchronized (INSTANCE) {
            // The next loadRepository for this URI goes back to the metadata manager.
            repositoryCache.remove(repositoryURI);
        }
    }

    /**
     * Mark a repository as loaded by loading it into the local cache.
     * <p>
     * This method is normally called internally and should not be called by user code.
     * 
     * @param repositoryURI the site to mark. Must not be <code>null</code>.
     */
    public void markSiteLoaded(URI repositoryURI) {
        // Load failures are swallowed. The site stays unmarked, so hasLoadedRepository keeps
        // returning false for it.
        IMetadataRepository repository = repositoryCache.get(repositoryURI);
        if (repository == null) {

            IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) P2Provider
                    .service(IMetadataRepositoryManager.class);
            try {
                repository = metadataManager.loadRepository(repositoryURI, null);
            } catch (ProvisionException e) {
                // intentionally blank
            }
            if (repository != null) {
                repositoryCache.put(repositoryURI, repository);
            }
        }

    }

}
