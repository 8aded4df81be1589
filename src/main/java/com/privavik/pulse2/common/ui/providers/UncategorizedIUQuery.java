package com.privavik.pulse2.common.ui.providers;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.MatchQuery;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * This class handles the population of the root node of the UI
 * tree that represents all the IUs that are not part of any
 * category.
 * 
 */
public class UncategorizedIUQuery extends MatchQuery {

    private IInstallableUnit[] categoryIUs;

    /**
     * Constructor
     */
    public UncategorizedIUQuery(IInstallableUnit[] categoryIUs) {
        this.categoryIUs=categoryIUs;
    }

    /**
     * Matching passes iff the associated object is not in a category
     * and it is the available set of groups.
     * 
     * @return true if the object is a member of the set of iu's considered in the uncategorised set
     */
    @Override
    public boolean isMatch(Object content) {
        if (!(content instanceof IInstallableUnit)) {
            return false;
        }
        IInstallableUnit iu=(IInstallableUnit)content;
        // Only groups that are not categories can match.
        if (QueryUtil.isCategory(iu)){
            return false;
        }
        if (!QueryUtil.isGroup(iu)){
            return false;
        }
        // With null or no categories, every such group counts as uncategorised.
        if (categoryIUs!=null && categoryIUs.length>0){
            for (IInstallableUnit cat : categoryIUs){
                // This is an identity check, not equals.
                if (cat == iu){
                    return false;
                }
        		// A group matched by any direct requirement of any given category counts as
        		// categorised. Requirements of nested categories are not followed.
        		for (IRequirement req : cat.getRequirements()){
        			if (req.isMatch(iu)){
        			    return false;
        			}
        		}
        	}
        }

        return true;
    }
}
