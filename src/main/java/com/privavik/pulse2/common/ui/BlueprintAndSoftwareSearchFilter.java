/*
 * Filters the elements of a JFace viewer by search words, in either tree or flat mode.
 * setSearchText stores the text as lowercased words and reloads the viewer's input, so select runs
 * again for each element. With no words in tree mode, only folders, categories and direct children
 * of categories are shown. With words, IFilterable elements are asked whether they match.
 */
package com.privavik.pulse2.common.ui;

import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.RealmCategory;
import com.privavik.pulse2.model.util.IFilterable;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;

public class BlueprintAndSoftwareSearchFilter extends ViewerFilter {
	
	/**
	 * Set at construction; in tree mode, folders and categories are shown only while no search is
	 * active.
	 */
	private boolean isTree;
	
	public BlueprintAndSoftwareSearchFilter(boolean isTree) {
		this.isTree = isTree;
	}

	public void setSearchText(StructuredViewer viewer, String text) {
		if (busyCursor == null) {
			busyCursor = new Cursor(viewer.getControl().getDisplay(), SWT.CURSOR_WAIT);
		}
		viewer.getControl().getShell().setCursor(busyCursor);
		Display.getCurrent().update();
		viewer.getControl().setVisible(false);
		Object input = viewer.getInput();
		// Clearing and then restoring the input makes the viewer rebuild its contents, so the new
		// words are applied.
		viewer.setInput(null);
		if (text == null)
			searchWords = null;
		else
			searchWords = text.trim().toLowerCase().split("\\s+");
		// Whitespace-only text such as "   " trims to "", which splits into one empty word, so it
		// counts as no search.
		if (searchWords != null && (searchWords.length == 0 || searchWords.length == 1
				&& searchWords[0].trim().length() == 0)) {
			searchWords = null;
		}
		viewer.setInput(input);
		viewer.getControl().setVisible(true);
		Display.getCurrent().update();
		viewer.getControl().getShell().setCursor(null);

	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (searchWords == null) {
			if (isTree) {
				if (element instanceof NavigationFolder)
					return true;
				else if (element instanceof RealmCategory || parentElement instanceof RealmCategory) {
					return true;
				}
				return false;
			}
			return true;
		} else {
			if (isTree) {
				if (element instanceof RealmCategory)
					return false;
				else if (element instanceof NavigationFolder) {
					return false;
				}
			}			
			if (element instanceof IFilterable) {
				return ((IFilterable) element).matchesFilter(searchWords);
			}
		}
		return true;
	}
	
	private String[] searchWords;
	
	private static Cursor busyCursor;

}
