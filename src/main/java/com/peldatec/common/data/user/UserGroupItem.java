package com.peldatec.common.data.user;

import java.io.Serializable;

/**
 * A user or a user group in the member lists of the user and user group screens. The id is that
 * of the user or group listed; groupRelId is the id of the user-to-group relation row that makes
 * it a member, 0 when there is none (an item that is not, or not yet, a member).
 */
public class UserGroupItem implements Comparable<UserGroupItem>, Serializable {
	private static final long serialVersionUID = 1L;

	private final int groupRelId;
	private final int id;
	private final String name;

	public UserGroupItem(int id, String name) {
		this(0, id, name);
	}

	public UserGroupItem(int groupRelId, int id, String name) {
		this.groupRelId = groupRelId;
		this.id = id;
		this.name = name;
	}

	public int getGroupRelId() {
		return groupRelId;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	@Override
	public int compareTo(UserGroupItem item) {
		return name.compareTo(item.name);
	}

	@Override
	public int hashCode() {
		return id;
	}

	/**
	 * Equal when the listed user or group is the same; the relation id is ignored, so a member
	 * item matches the same user or group in the list of all of them.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UserGroupItem)) {
			return false;
		}
		return id == ((UserGroupItem) obj).id;
	}
}
