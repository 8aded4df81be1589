package com.privavik.pulse2.model;

/**
 * A member of a realm's group, with the permissions they hold in it.
 */
public class RealmGroupMember extends PulseModelObject {

	public RealmGroupMember() {
		super("Permissions", EnumSet.class);
	}

	@SuppressWarnings("unchecked")
	public EnumSet<RealmGroupMemberPermissions> getPermissions() {
		return (EnumSet<RealmGroupMemberPermissions>) get("Permissions");
	}
}
