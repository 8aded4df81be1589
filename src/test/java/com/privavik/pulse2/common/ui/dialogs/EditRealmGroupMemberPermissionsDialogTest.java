/*
 * Opens the real permissions dialog without blocking, for a member holding ADMIN and VIEWMEMBERS.
 * The tests drive its table with synthetic selection events and read back the checked permissions
 * after OK or Cancel. rows renders each item as its text plus " [x]" when checked and " (gray)"
 * when grayed, so a whole table state compares as one string array.
 */
package com.privavik.pulse2.common.ui.dialogs;

import static com.privavik.pulse2.common.ui.TestHost.find;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.common.ui.TestHost;
import com.privavik.pulse2.model.EnumSet;
import com.privavik.pulse2.model.RealmGroupMember;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;

import java.util.Arrays;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.widgets.FormText;
import org.junit.jupiter.api.Test;

public class EditRealmGroupMemberPermissionsDialogTest {

	@Test
	public void editsPermissionsOfAnAdmin() throws Exception {
		EditRealmGroupMemberPermissionsDialog dialog = open();
		try {
			Table table = find(dialog.getShell(), Table.class, null);
			// While Group administrator is checked, every other row is grayed; View all members
			// keeps its check.
			assertArrayEquals(new String[] { "Group administrator [x]", "View all members of the group [x] (gray)",
					"Invite users to group (gray)", "Remove users from group (gray)",
					"View all profiles shared with group (gray)", "Share and stop sharing profiles with the group (gray)" },
					rows(table));
			// Unchecking the admin row ungrays the rest; checking row 3, Remove users, adds
			// DELETEMEMBERS.
			click(table, 0, SWT.CHECK);
			click(table, 3, SWT.CHECK);
			assertFalse(Arrays.asList(rows(table)).toString().contains("(gray)"));
			// Selecting row 2 without touching its check box shows that permission's description
			// in the form text.
			table.setSelection(2);
			click(table, 2, SWT.NONE);
			assertEquals("Allows the group member to invite new members to the group.",
					TestHost.shown(find(dialog.getShell(), FormText.class, null)).trim());
			press(dialog, "OK");
			assertEquals(Window.OK, dialog.getReturnCode());
			// VIEWMEMBERS kept, DELETEMEMBERS added, ADMIN gone.
			assertArrayEquals(new Object[] { RealmGroupMemberPermissions.VIEWMEMBERS,
					RealmGroupMemberPermissions.DELETEMEMBERS }, dialog.getCheckedPermissions());
		} finally {
			dialog.close();
		}
	}

	@Test
	public void cancelLeavesNoPermissions() throws Exception {
		EditRealmGroupMemberPermissionsDialog dialog = open();
		try {
			press(dialog, "Cancel");
			assertEquals(Window.CANCEL, dialog.getReturnCode());
			// Cancel gives null, not an empty array.
			assertNull(dialog.getCheckedPermissions());
		} finally {
			dialog.close();
		}
	}

	private static EditRealmGroupMemberPermissionsDialog open() throws Exception {
		TestHost.start();
		RealmGroupMember member = new RealmGroupMember();
		member.set("Permissions", new EnumSet<RealmGroupMemberPermissions>(RealmGroupMemberPermissions.ADMIN,
				RealmGroupMemberPermissions.VIEWMEMBERS));
		EditRealmGroupMemberPermissionsDialog dialog = new EditRealmGroupMemberPermissionsDialog(null, member);
		// Without blocking, open returns at once and the test drives the shell itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private static String[] rows(Table table) {
		String[] rows = new String[table.getItemCount()];
		for (int i = 0; i < rows.length; i++) {
			TableItem item = table.getItem(i);
			// For example a checked, non-grayed row reads "Group administrator [x]".
			rows[i] = item.getText() + (item.getChecked() ? " [x]" : "") + (item.getGrayed() ? " (gray)" : "");
		}
		return rows;
	}

	// A click on a row; with detail CHECK, on its check box.
	private static void click(Table table, int row, int detail) {
		Event event = new Event();
		event.item = table.getItem(row);
		event.detail = detail;
		// The item's check state is flipped before the Selection event goes out, so listeners read
		// the new state.
		if (detail == SWT.CHECK) {
			table.getItem(row).setChecked(!table.getItem(row).getChecked());
		}
		table.notifyListeners(SWT.Selection, event);
	}

	private static void press(EditRealmGroupMemberPermissionsDialog dialog, String label) {
		Shell shell = dialog.getShell();
		// The Selection event stands in for a button press; OK and Cancel are both expected to
		// dispose the shell.
		find(shell, Button.class, label).notifyListeners(SWT.Selection, new Event());
		assertTrue(shell.isDisposed());
	}

}
