/*
 * Wraps an optional JFace action for a form field button, so callers can run it, query it and feed
 * it selections without checking for null. With no action, the definition is disabled, runs
 * nothing and has a null label.
 */
package com.privavik.pulse2.common.ui.forms;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class MaynstallFieldButtonDefinition {
    
    private IAction m_action;
    
    public MaynstallFieldButtonDefinition(final IAction action) {
        m_action = action;
    }
    
    public void runAction() {
        // The enabled state is rechecked at run time, so a button left active after the action
        // turned disabled does nothing.
        if (m_action != null && m_action.isEnabled()) {
            m_action.run();
        }
    }
    
    public boolean isActionEnabled() {
        if (m_action == null) {
            return false;
        } else {
            return m_action.isEnabled();
        }
    }
    
    public void updateSelection(IStructuredSelection s) {
        // Only selection-aware actions receive the selection, which lets them recompute their
        // enabled state. Other actions ignore selection changes.
        if (m_action != null && m_action instanceof BaseSelectionListenerAction) {
            BaseSelectionListenerAction a = (BaseSelectionListenerAction) m_action;
            a.selectionChanged(s);
        }
    }
    
    public String getLabel() {
        return m_action == null ? null : m_action.getText();
    }
}
