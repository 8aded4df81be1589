package com.privavik.pulse2.common.ui.providers;

/**
 * Clients interested in asynchronously loaded model objects should implement
 * this interface.
 * 
 */
public interface IUpdateSiteLoadListener {

    /**
     * Called to signal that the update site object representing groups of
     * IInstallableUnits has been loaded.
     * 
     */
    void updateSiteLoaded(Object updateSite);
}
