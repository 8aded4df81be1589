/*
 * Checks PulseSorter inside a real TableViewer. The sorter's category splits elements into groups:
 * categories, then requirements, then everything else. Within a group, the order is not the order
 * of the shown labels, since both requirements read "requirement" and 2 comes before 10. The label
 * provider supplies only a title and a title font, and the table's item text and font are checked
 * against them. A null element is expected to compare exactly as a plain ViewerSorter compares it.
 */
package com.privavik.pulse2.common.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.model.RealmCategory;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

public class PulseSorterTest {

	@Test
	public void sortsByCategoryThenOwnOrderWithPrettyLabels() throws Exception {
		// The shell lives on the test display and is disposed in finally.
		Shell shell = new Shell(TestHost.start());
		try {
			TableViewer viewer = new TableViewer(shell);
			viewer.setContentProvider(ArrayContentProvider.getInstance());
			// Of these methods only getTitle and getTitleFont give values; the table text and font
			// of each row come from them.
			viewer.setLabelProvider(new PrettyTreeLabelProvider() {

				public String getTitle(Object element) {
					// Requirements all read alike: only compareForDisplay orders them.
					return element instanceof RealmCategory ? ((RealmCategory) element).getDescription()
							: element instanceof ClientBlueprintRequirement ? "requirement" : String.valueOf(element);
				}

				public Font getTitleFont(Object element) {
					return JFaceResources.getBannerFont();
				}

				public Font getSubtitleFont(Object element) {
					return null;
				}

				public Font getDescriptionFont(Object element) {
					return null;
				}

				public String getSubtitle(Object element) {
					return null;
				}

				public String getDescription(Object element) {
					return null;
				}

				public int getHeightHint() {
					return 0;
				}

				public Point getDefaultImageSize() {
					return null;
				}
			});
			// Categories first, then requirements, then numbers (and null).
			PulseSorter sorter = new PulseSorter() {

				public int category(Object element) {
					// Categories 0, requirements 1, anything else 2, including null, since
					// instanceof is false for null.
					return element instanceof RealmCategory ? 0 : element instanceof ClientBlueprintRequirement ? 1 : 2;
				}
			};
			viewer.setSorter(sorter);
			RealmCategory b = category("b");
			RealmCategory a = category("a");
			ClientBlueprintRequirement beta = new ClientBlueprintRequirement("beta");
			// A subclass of ClientBlueprintRequirement, so it lands in group 1; "Alpha" is
			// expected before "beta" though both titles read "requirement".
			ClientBlueprintRequirement alpha = new ClientBlueprintRequiredSoftware("Alpha", 1, null);
			Integer ten = Integer.valueOf(10);
			// Input in mixed order, so every group has to be rearranged.
			viewer.setInput(new Object[] { ten, beta, b, Integer.valueOf(2), alpha, a });
			Object[] sorted = new Object[6];
			for (int i = 0; i < sorted.length; i++) {
				sorted[i] = viewer.getElementAt(i);
			}
			// 2 before 10 shows numeric order: ordering the labels as strings would put "10"
			// before "2".
			assertArrayEquals(new Object[] { a, b, alpha, beta, Integer.valueOf(2), ten }, sorted);
			Table table = viewer.getTable();
			assertEquals("a", table.getItem(0).getText());
			// Row 5 holds 10, labelled through String.valueOf.
			assertEquals("10", table.getItem(5).getText());
			// The font of column 0 comes from getTitleFont.
			assertEquals(JFaceResources.getBannerFont(), table.getItem(0).getFont(0));
			// A null element goes to the viewer's default comparison of labels.
			assertEquals(new ViewerSorter().compare(viewer, null, ten), sorter.compare(viewer, null, ten));
		} finally {
			shell.dispose();
		}
	}

	private static RealmCategory category(String description) {
		RealmCategory category = new RealmCategory();
		category.set("Description", description);
		return category;
	}
}
