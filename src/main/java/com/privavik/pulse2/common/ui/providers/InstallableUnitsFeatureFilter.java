/*
 * Decides which rows a JFace viewer shows by unwrapping each element to one representative
 * installable unit, keeping categories and groups and hiding the other units, while elements that
 * are not units always pass.
 */
package com.privavik.pulse2.common.ui.providers;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A simple filter class for List and Table viewers to remove internal
 * install units from a list.
 * 
 */
public class InstallableUnitsFeatureFilter extends ViewerFilter {

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        Object el=element;
        // A wrapper is unwrapped first, so a wrapper whose model is a grouped holder is reduced to
        // that holder's representative unit by the next check.
        if (el instanceof LightweightTreeWrapper){
            el=((LightweightTreeWrapper)el).getModel();
        }
        if (el instanceof GroupedInstallableUnitHolder){
            el=((GroupedInstallableUnitHolder)el).getAnyItem();
        }
        if (el instanceof IInstallableUnit){
            IInstallableUnit iu=(IInstallableUnit)el;
            // Runs before the category test, so even a category with no properties is hidden.
            if (iu.getProperties().isEmpty()){
                return false;
            }
            if (QueryUtil.isCategory(iu)){
                return true;
            }
            // Checked before the group test, so a unit that is both fragment and group is hidden.
            if (QueryUtil.isFragment(iu)){
                return false;
            }
            if (QueryUtil.isGroup(iu)){
                return true;
            }
            return false;
        }
        return true;
    }

}
