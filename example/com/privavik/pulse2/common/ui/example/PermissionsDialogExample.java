package com.privavik.pulse2.common.ui.example;

import com.privavik.pulse2.common.ui.CommonUIActivator;
import com.privavik.pulse2.common.ui.TestHost;
import com.privavik.pulse2.common.ui.dialogs.EditRealmGroupMemberPermissionsDialog;
import com.privavik.pulse2.model.EnumSet;
import com.privavik.pulse2.model.RealmGroupMember;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;

import java.util.Arrays;

import org.eclipse.jface.window.Window;

/**
 * Example: starts the host, opens the permissions dialog for a group member who may view the
 * group's members and profiles, and prints what the user chose.
 */
public class PermissionsDialogExample {

	public static void main(String[] args) throws Exception {
		TestHost.start();
		RealmGroupMember member = new RealmGroupMember();
		member.set("Permissions", new EnumSet<RealmGroupMemberPermissions>(
				RealmGroupMemberPermissions.VIEWMEMBERS, RealmGroupMemberPermissions.VIEWBLUEPRINTS));
		EditRealmGroupMemberPermissionsDialog dialog = new EditRealmGroupMemberPermissionsDialog(null, member);
		if (dialog.open() == Window.OK) {
			System.out.println("Checked permissions: " + Arrays.asList(dialog.getCheckedPermissions()));
		} else {
			System.out.println("Cancelled");
		}
		// Stops the framework (the system bundle), so that its threads end and the program with them.
		CommonUIActivator.getDefault().getBundle().getBundleContext().getBundle(0).stop();
	}
}
