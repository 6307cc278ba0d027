/*
 * Holds one link between a user and an lg, with the lg's display name and default and read-only
 * flags. Sorting uses only the name, while equality and hashing use only the two ids, so sorted
 * and hashed collections may treat the same items differently.
 */
package com.peldatec.common.data.user;

import java.io.Serializable;

public class UserToLGItem implements Comparable<UserToLGItem>, Serializable {
	private int userToLGID, lgId, userId;
	private String lgName;
	private boolean defaultLG, readOnly;

	/**
	 * A new link not yet saved has userToLGID 0 and is neither default nor read-only.
	 */
	public UserToLGItem(int userId, int lgId, String lgName) {
		this.userToLGID = 0;
		this.userId = userId;
		this.lgId = lgId;
		this.lgName = lgName;
		this.defaultLG = false;
		this.readOnly = false;
	}

	public UserToLGItem(int userToLgId, int userId, int lgId, String lgName, boolean defLG, boolean readOnly) {
		this.userToLGID = userToLgId;
		this.userId = userId;
		this.lgId = lgId;
		this.lgName = lgName;
		this.defaultLG = defLG;
		this.readOnly = readOnly;
	}

	public String toString() {
		// For a default link named Main, this gives "Main (default)".
		return defaultLG ? lgName + " (default)" : lgName;
	}

	@Override
	public int compareTo(UserToLGItem userToLGItem) {
		// Orders by lgName alone, with case-sensitive String ordering; a null name on either side
		// throws NullPointerException.
		return lgName.compareTo(userToLGItem.lgName);
	}

	@Override
	public int hashCode() {
		// Hashes only lgId and userId, the fields that equals compares.
		int result;
		result = 0;
		result = 31 * result + lgId;
		result = 31 * result + userId;
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		// instanceof is also false for null, so equals(null) returns false.
		if (!(obj instanceof UserToLGItem)) {
			return false;
		}
		final UserToLGItem item = (UserToLGItem) obj;
		// Equal when lg and user ids match; link id, name and flags are ignored.
		return lgId == item.lgId && userId == item.userId;
	}

	public int getUserToLGID() {
		return userToLGID;
	}

	public int getLgId() {
		return lgId;
	}

	public int getUserId() {
		return userId;
	}

	/**
	 * Changing userId changes equals and hashCode, so take an item out of a hash-based collection
	 * before calling this.
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}

	public boolean isDefaultLG() {
		return defaultLG;
	}

	public void setDefaultLG(boolean defaultLG) {
		this.defaultLG = defaultLG;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public String getLgName() {
		return lgName;
	}

	public void setLgName(String lgName) {
		this.lgName = lgName;
	}
}
