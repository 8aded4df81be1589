package com.privavik.pulse2.model;

/**
 * What a group member may do in the group. PENDING marks a member who has not yet joined.
 */
public enum RealmGroupMemberPermissions {
	PENDING, ADMIN, VIEWMEMBERS, ADDMEMBERS, DELETEMEMBERS, VIEWBLUEPRINTS, SHAREBLUEPRINTS
}
