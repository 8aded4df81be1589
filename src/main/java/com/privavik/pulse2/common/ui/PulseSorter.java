package com.privavik.pulse2.common.ui;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Generic SWT table/tree sorter which sorts by category, then by the elements' own ordering.
 */
public class PulseSorter extends ViewerSorter {

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
   public int compare(Viewer viewer, Object e1, Object e2) {
       //first compare by category
       int cat1 = category(e1);
       int cat2 = category(e2);
       if(cat1 != cat2) {
           // The lower category sorts first, whatever the elements themselves are.
           return cat1 - cat2;
       }

       //then rely on some other comparison
       if(e1 == null || e2 == null) {
           // A null on either side goes to the viewer's default comparison.
           return super.compare(viewer, e1, e2);
       } else if(e1 instanceof ClientBlueprintRequirement && e2 instanceof ClientBlueprintRequirement) {
           //use ClientBlueprintRequirement compare method
           ClientBlueprintRequirement req1 = (ClientBlueprintRequirement)e1;
           ClientBlueprintRequirement req2 = (ClientBlueprintRequirement)e2;
           // Two requirements are ordered for display, not by any natural ordering.
           return req1.compareForDisplay(req2);
       } else if(e1 instanceof Comparable && e2 instanceof Comparable) {
           // compareTo receives the other element as is, so the two must be comparable with each
           // other.
           return ((Comparable) e1).compareTo(e2);
       }

       //fall back to viewer, perhaps it knows better?
       return super.compare(viewer, e1, e2);
   }
}
