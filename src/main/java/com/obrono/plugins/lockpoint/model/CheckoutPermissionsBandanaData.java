/*
 * Serializable holder for the users and groups allowed to check out attachments, kept as two
 * untyped collections.
 */
package com.obrono.plugins.lockpoint.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * A class used to wrap permissions data for the checkout of attachments
 *
 */
public class CheckoutPermissionsBandanaData implements Serializable {
	static final long serialVersionUID = -6279069235890996346L;
	/**
	 * Static, so it is not written when an instance is serialized.
	 */
	public static final transient String CHECKOUT_SPACE_PERMISSIONS_KEY = "com.obrono.plugins.lockpoint.spacepermissions";

	private Collection users;
	private Collection groups;

	public CheckoutPermissionsBandanaData() {
		this.users = new HashSet();
		this.groups = new HashSet();
	}

	/**
	 * Copies each list into a HashSet, so duplicate entries collapse to one; a null list throws
	 * NullPointerException.
	 */
	public CheckoutPermissionsBandanaData(List users,
			List groups) {
		this.users = new HashSet(users);
		this.groups = new HashSet(groups);
	}

	public Collection getUsers() {
		return this.users;
	}

	/**
	 * Stores the given list itself without copying, so its duplicates stay and later changes to
	 * that list show through getUsers.
	 */
	public void setUsers(List users) {
		this.users = users;
	}

	public Collection getGroups() {
		return this.groups;
	}

	public void setGroups(List groups) {
		this.groups = groups;
	}
}
