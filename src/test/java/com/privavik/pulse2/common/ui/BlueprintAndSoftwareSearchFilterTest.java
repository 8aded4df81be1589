/*
 * Checks the catalogue search filter in a tree viewer, where it is built with true, and in a flat
 * table viewer, where it is built with false. A fixed map gives each parent its children, and
 * every case asserts the exact list of shown elements in display order. Each search is set through
 * the filter together with the viewer to refresh.
 */
package com.privavik.pulse2.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.PulseModelObject;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmCategory;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmSoftware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

public class BlueprintAndSoftwareSearchFilterTest {

	@Test
	public void searchesTreeAndFlatViewers() throws Exception {
		Shell shell = new Shell(TestHost.start());
		try {
			search(shell);
		} finally {
			shell.dispose();
		}
	}

	private static void search(Shell shell) {
		Object folder = new NavigationFolder();
		Object category = new RealmCategory();
		// Names and descriptions are chosen against the words editor and java: viewerOnly lacks
		// editor, rootSoftware has a null description, and rootBlueprint matches only because
		// editor is a substring of Editors.
		Object listed = item(new RealmSoftware(), "Java Editor", "");
		Object viewerOnly = item(new RealmCustomizedBlueprint(), "Java", "viewer");
		Object nested = item(new RealmCustomizedBlueprint(), "Editor", "java");
		Object rootSoftware = item(new RealmSoftware(), "JAVA EDITOR", null);
		Object rootBlueprint = item(new RealmBlueprint(), "Editors", "For Java");
		final Map<Object, Object[]> children = new HashMap<Object, Object[]>();
		children.put("root", new Object[] { folder, rootSoftware, rootBlueprint });
		children.put(folder, new Object[] { category });
		children.put(category, new Object[] { listed, viewerOnly });
		children.put(listed, new Object[] { nested });
		TreeViewer tree = new TreeViewer(shell);
		tree.setContentProvider(new ITreeContentProvider() {

			public Object[] getElements(Object input) {
				return getChildren(input);
			}

			public Object[] getChildren(Object parent) {
				// Elements without a map entry are leaves, so every catalogue item except listed
				// has no children.
				return hasChildren(parent) ? children.get(parent) : new Object[0];
			}

			public Object getParent(Object element) {
				return null;
			}

			public boolean hasChildren(Object element) {
				return children.containsKey(element);
			}
		});
		BlueprintAndSoftwareSearchFilter filter = new BlueprintAndSoftwareSearchFilter(true);
		tree.addFilter(filter);
		tree.setInput("root");
		List<Object> structure = Arrays.asList(folder, category, listed, viewerOnly);
		// With no search text the tree shows the folder, the category and the two items below it,
		// but neither the items at the root nor the one nested under listed.
		assertEquals(structure, shown(tree));
		filter.setSearchText(tree, "  Editor  java ");
		// Though listed and nested also hold both words, the tree keeps only the two matching root
		// items; the repeated and outer spaces in the text do not stop a match.
		assertEquals(Arrays.asList(rootSoftware, rootBlueprint), shown(tree));
		filter.setSearchText(tree, "   ");
		// A text of spaces only brings the unsearched structure back.
		assertEquals(structure, shown(tree));

		List<Object> all = Arrays.asList(listed, viewerOnly, nested, rootSoftware, rootBlueprint);
		TableViewer table = new TableViewer(shell);
		table.setContentProvider(ArrayContentProvider.getInstance());
		filter = new BlueprintAndSoftwareSearchFilter(false);
		table.addFilter(filter);
		table.setInput(all);
		assertEquals(all, shown(table));
		filter.setSearchText(table, "  Editor  java ");
		// Flat, every item holding both words shows, in input order; viewerOnly, the one holding
		// java but not editor, drops out.
		assertEquals(Arrays.asList(listed, nested, rootSoftware, rootBlueprint), shown(table));
		// A missing description is no text at all.
		filter.setSearchText(table, "editor null");
		assertTrue(shown(table).isEmpty());
		filter.setSearchText(table, null);
		// A null text clears the search like a blank one.
		assertEquals(all, shown(table));
	}

	private static Object item(PulseModelObject item, String name, String description) {
		item.set("Name", name);
		item.set("Description", description);
		return item;
	}

	// The elements the viewer shows, in order, a tree fully expanded.
	private static List<Object> shown(StructuredViewer viewer) {
		List<Object> shown = new ArrayList<Object>();
		if (viewer instanceof TreeViewer) {
			((TreeViewer) viewer).expandAll();
			collect(((TreeViewer) viewer).getTree().getItems(), shown);
		} else {
			collect(((TableViewer) viewer).getTable().getItems(), shown);
		}
		return shown;
	}

	private static void collect(Item[] items, List<Object> shown) {
		// Depth first, each parent before its children, which gives the order the assertions list.
		for (int i = 0; i < items.length; i++) {
			shown.add(items[i].getData());
			if (items[i] instanceof TreeItem) {
				collect(((TreeItem) items[i]).getItems(), shown);
			}
		}
	}
}
