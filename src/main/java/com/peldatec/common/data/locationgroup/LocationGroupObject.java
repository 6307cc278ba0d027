/*
 * Wraps one location group record and the users who can be assigned to it, and tracks each user's
 * group memberships until they are saved. The users map is filled either all at once by
 * populateUsers, which asks the server through EVEManager, or one user at a time by addUser.
 * updateLists then splits those users into members of this group and active non-members. Each
 * UserLocal keeps its current memberships keyed by location group ID and collects removed
 * memberships in a separate map. Removing a user's last membership either throws
 * UserNotInGroupException or moves that membership to group 1.
 */
package com.peldatec.common.data.locationgroup;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.UserToLgFpo;
import com.peldatec.eve.event.MesgConst;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationGroupObject  implements Serializable {

    private LocationGroupFpo locationGroupFpo;
    /**
     * Users keyed by user ID, so adding a user whose ID is already present replaces the earlier
     * entry.
     */
    private Map<Integer, UserLocal> users;
    /**
     * Both lists stay null until updateLists runs, and because they are transient they are null
     * again after deserialization, so updateLists must be called before getMemberList or
     * getAvailableList.
     */
    private transient List<UserLocal> memberList;
    private transient List<UserLocal> availableList;

    /**
     * A QuickBooks class ID of 0 on the incoming record is changed to 1 in place, so the caller's
     * record object is changed too.
     */
    public LocationGroupObject(LocationGroupFpo locationGroupFpo) {
        this.locationGroupFpo = locationGroupFpo;
        this.users = new HashMap();
        if (locationGroupFpo.getQbClassId() == 0) {
            locationGroupFpo.setQbClassId(1);
        }
    }

    /**
     * Unlike the other constructor, this one leaves the new record's QuickBooks class ID at
     * whatever LocationGroupFpo defaults to.
     */
    public LocationGroupObject() {
        locationGroupFpo = new LocationGroupFpo();
        users = new HashMap();
    }


    public Collection<UserLocal> getUsers() {
        return users.values();
    }

    /**
     * Rebuilds both lists from the current users map. A member is listed whether or not it is
     * active, while a non-member is listed only when active. For group 5, a user in groups {3, 5}
     * becomes a member, and an inactive user in {3} appears in neither list.
     */
    public void updateLists() {

        memberList = new ArrayList();
        availableList = new ArrayList();


        int locationGroupID = locationGroupFpo.getId();


        for (UserLocal user : users.values()) {
            if (user.memberOf(locationGroupID)) {
                memberList.add(user);
            } else if (user.user.isActiveFlag()) {
                availableList.add(user);
            }
        }
    }

    /**
     * Replaces the whole users map with the server's answer, so users added earlier through
     * addUser are dropped. Any reply that is not an exception message is accepted, and updateLists
     * must run again afterwards.
     */
    public void populateUsers(EVEManager eveManager) {
        EVEvent event = eveManager.createRequest(MethodConst.GET_USER_HASH);
        event = eveManager.sendAndWait(event);
        if (event.getMessageType() == MesgConst.MSG_EXCEPTION) throw new IllegalArgumentException("No users returned");
        users = event.getRawMap(KeyConst.USERS, Integer.class, UserLocal.class);
    }

    public List<UserLocal> getMemberList() {
        return memberList;
    }

    public List<UserLocal> getAvailableList() {
        return availableList;
    }

    public LocationGroupFpo getRecord() {
        return locationGroupFpo;
    }

    public void setRecord(LocationGroupFpo record) {
        this.locationGroupFpo = record;
    }

    public void addUser(UserLocal user) {
        users.put(user.getID(), user);
    }

    /**
     * With a single membership, the user is either refused or moved to group 1, and the group
     * being removed is not checked against that membership. With more memberships, the user must
     * belong to this group, because removeLocGroup reads the default flag of the membership it
     * finds.
     */
    public void removeUserFromGroup(UserLocal user, boolean reset) throws UserNotInGroupException {
        if (user.getGroupSize() == 1) {
            if (!reset) {
                throw new UserNotInGroupException();
            } else {
                user.resetToMain();
            }

        } else {
            user.removeLocGroup(locationGroupFpo.getId());
        }
    }

    public boolean isActive() {
        return locationGroupFpo.isActiveFlag();
    }

    public void setActive(boolean active) {
        locationGroupFpo.setActiveFlag(active);
    }

    public int getId(){
       return locationGroupFpo.getId();
    }

    public void setName(String name) {
        locationGroupFpo.setName(name);
    }

    public String getName(){
        return locationGroupFpo.getName();
    }


    public int getQBClassID() {
        return locationGroupFpo.getQbClassId();
    }

    public void setQBClassID(int qbClassID) {
        locationGroupFpo.setQbClassId(qbClassID);
    }

    public void addUserLocal(SysUserFpo user, ArrayList userToLGs) {
        this.addUser(new UserLocal(user, userToLGs));
    }

    public static UserLocal newUserLocal(SysUserFpo syUser, ArrayList result) {
        return new UserLocal(syUser, result);
    }


    /**
     * Sorted by user name through toString, and it also records the memberships removed since it
     * was built.
     */
    public static class UserLocal implements Comparable, Serializable{
        private SysUserFpo user;
        private Map<Integer, UserToLgFpo> locGroups;
        /**
         * Memberships removed by removeLocGroup, keyed by location group ID and kept apart from
         * locGroups.
         */
        private Map<Integer, UserToLgFpo> locGroupsDelete;

        /**
         * Each element must be a UserToLgFpo or the cast fails. When two elements share a location
         * group ID, the later one wins.
         */
        private UserLocal(SysUserFpo user, ArrayList userTolgs) {
            locGroups = new HashMap();
            locGroupsDelete = new HashMap();
            this.user = user;
            for (Object obj : userTolgs) {
                UserToLgFpo userToLgFpo = (UserToLgFpo) obj;
                locGroups.put(userToLgFpo.getLocationGroupId(), userToLgFpo);
            }
        }

        /**
         * Does nothing if the user is already a member. The user's first membership is marked as
         * the default.
         */
        public void addLocGroup(int locGroupID) {
            if (!locGroups.containsKey(locGroupID)) {
                UserToLgFpo userToLgFpo = new UserToLgFpo();
                userToLgFpo.setUserId(user.getId());
                userToLgFpo.setLocationGroupId(locGroupID);
                if (getGroupSize() == 0) userToLgFpo.setDefaultFlag(true);
                locGroups.put(locGroupID, userToLgFpo);
            }
        }

        /**
         * Moves the membership into the delete map and, if it was the default, makes the first
         * remaining membership in map order the default. For example, with {2 default, 4},
         * removing 2 leaves 4 as the default and 2 in the delete map. When no membership remains,
         * none is marked default.
         */
        public void removeLocGroup(int locGroupID) {
            UserToLgFpo userToLgFpo = locGroups.get(locGroupID);
            boolean defaultFlag = userToLgFpo.isDefaultFlag();

            locGroups.remove(locGroupID);
            locGroupsDelete.put(locGroupID, userToLgFpo);

            if (defaultFlag) {
                for (UserToLgFpo userToLgFpo2 : locGroups.values()) {
                    if (userToLgFpo2 != userToLgFpo) {
                        userToLgFpo2.setDefaultFlag(true);
                        return;
                    }
                }
            }
        }

        public boolean memberOf(int locationGroupID) {
            return locGroups.containsKey(locationGroupID);
        }

        public Collection getLocationGroups() {
            return locGroups.values();
        }

        public Collection getLocationGroupsDelete() {
            return locGroupsDelete.values();
        }

        public int getGroupSize() {
            return locGroups.size();
        }

        public String toString() {
            return user.getUserName();
        }

        public int getID() {
            return user.getId();
        }

        /**
         * Valid only with exactly one membership. That membership is rewritten to group 1, marked
         * as the default and stored under key 1.
         */
        public void resetToMain() {
            if (getGroupSize() != 1) throw new IllegalStateException("More than one group for this user");
            UserToLgFpo userToLgFpo = null;
            for (Object o : locGroups.values()) {
                userToLgFpo = (UserToLgFpo) o;
                userToLgFpo.setLocationGroupId(1);
                userToLgFpo.setDefaultFlag(true);
            }
            // the single membership is moved to group 1, so drop its old key
            locGroups.clear();
            locGroups.put(1, userToLgFpo);
        }


        public int compareTo(UserLocal ul) {
            return this.toString().compareTo(ul.toString());
        }


        /**
         * Any argument that is not a UserLocal causes a ClassCastException.
         */
        public int compareTo(Object ob) {
            return compareTo((UserLocal) ob);
        }

        /**
         * Equality and hashCode both depend on the membership maps, so they change after
         * addLocGroup, removeLocGroup or resetToMain.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            UserLocal userLocal = (UserLocal) o;

            if (user != null ? !user.equals(userLocal.user) : userLocal.user != null) return false;
            if (locGroups != null ? !locGroups.equals(userLocal.locGroups) : userLocal.locGroups != null) return false;
            return locGroupsDelete != null ? locGroupsDelete.equals(userLocal.locGroupsDelete) : userLocal.locGroupsDelete == null;
        }

        @Override
        public int hashCode() {
            int result = user != null ? user.hashCode() : 0;
            result = 31 * result + (locGroups != null ? locGroups.hashCode() : 0);
            result = 31 * result + (locGroupsDelete != null ? locGroupsDelete.hashCode() : 0);
            return result;
        }
    }

    /**
     * A non-static inner class, so each instance needs an enclosing LocationGroupObject;
     * removeUserFromGroup throws it when a user's only membership would be removed without reset.
     */
    public class UserNotInGroupException extends Exception {

        public UserNotInGroupException() {
            super("Users must be in at least 1 group.");
        }

        public UserNotInGroupException(String error) {
            super(error);
        }
    }
}
