/*
 * Collects menu contributions for a form field in insertion order. Plain actions are wrapped in
 * ActionContributionItem, and ready-made contribution items are stored as given.
 */
package com.privavik.pulse2.common.ui.forms;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;

public class MaynstallFieldMenuDefinition {

    private List<IContributionItem> m_contributions;

    public MaynstallFieldMenuDefinition() {
        m_contributions = new ArrayList<IContributionItem>();
    }

    public void add(final IAction action) {
        IContributionItem item = new ActionContributionItem(action);
        m_contributions.add(item);
    }
    
    public void add(final IContributionItem contribution) {
        m_contributions.add(contribution);
    }
    
    public List<IContributionItem> getContributions() {
        // Returns the live list, so changes a caller makes to it also change this definition.
        return m_contributions;
    }

}
