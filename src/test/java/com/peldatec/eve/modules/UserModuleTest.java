/*
 * Drives the user module through two routes: the in-process engine fixture, and real SessionClient
 * connections that log in. Checks cover both the replies and the rows left in sysuser,
 * usergrouprel, usertolg, reporttree, userlog and userproperties. saveUser is the shared entry
 * point that other test classes also call to create users; it throws unless the save succeeded, so
 * callers always get a stored user with its id. Session tests must save the user first, then
 * connect, then log in. The tests rely on seeded data: user admin with id 1, group 1 Admin and
 * location group 1 Main.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.user.UserGroupItem;
import com.peldatec.common.data.user.UserToLGItem;
import com.peldatec.eve.Eve;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.UserGroupFpo;
import com.dortevia.fbdata.setup.UserSearch;
import com.dortevia.fbo.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Users: login through the user module (behind the connection's seat limit), the users' records
 * with their groups and location groups, passwords, deletion and the rights override.
 */
class UserModuleTest {

    /**
     * A base-36 nano-clock suffix, fixed per class load, keeps user names unique across runs on
     * the same database.
     */
    private static final String TAG = Long.toString(System.nanoTime(), 36);

    @Test
    void loginRunsTheSessionAsTheUser() throws Exception {
        // as the server's start leaves it when the subscription check is refused (other tests set it)
        Eve.setSubscriptionActive(false);
        // The password is sent as plain text, and the password test shows it is stored exactly as
        // sent.
        SysUserFpo user = saveUser("login" + TAG, "Lena", "pw-lena", true, List.of(), List.of());
        // Try-with-resources closes the connection when the block ends, so no session outlives the
        // test.
        try (SessionClient client = SessionClient.connect(user.getUserName(), "pw-lena")) {
            EVEvent reply = client.login();
            // The reply's message is the failure text, so a refused login explains itself.
            assertTrue(reply.getBoolean("loginResults"), reply.getString(KeyConst.MESSAGE));
            assertEquals(user.getId(), reply.getInt("userid"));
            assertEquals("Lena Test", reply.getString(KeyConst.FULL_NAME));
            // The reply names the same database the fixture is configured for.
            assertEquals(EngineFixture.get().getDatabaseSettings().getDbName(), reply.getString(KeyConst.DB_NAME));
            // The stand-in licence names no edition, so every right is taken away, and without an
            // active subscription the client allows viewing only.
            assertEquals(List.of(), reply.getList(KeyConst.MODULE_ACCESS, String.class));
            // False because the subscription flag was switched off at the start of this test.
            assertFalse(reply.getBoolean(KeyConst.SUBSCRIPTION_ACTIVE));

            // A successful login writes exactly one userlog row with login true. The inactive-user
            // test shows a refused login writes none.
            List<Map<String, Object>> log = SessionClient.rows("SELECT login FROM userlog WHERE userId = ?", user.getId());
            assertEquals(1, log.size());
            assertEquals(true, log.get(0).get("login"));

            // Properties saved without a user id go to the session's user.
            EVEvent saved = client.call(MethodConst.SET_USERPROPERTIES, request -> {
                // The key carries the TAG so the count below sees only this run's row.
                request.addMap("propertyList", Map.of("lastScreen" + TAG, "Parts"));
                request.add("categoryID", 3);
            });
            assertFalse(saved.isMessageException(), saved.getErrorMessage());
            // No user id was sent, yet the row belongs to the logged-in user, found by id, key and
            // value.
            assertEquals(1, SessionClient.rows("SELECT 1 FROM userproperties WHERE userId = ? AND userKey = ? AND userValue = 'Parts'",
                    user.getId(), "lastScreen" + TAG).size());
        }
    }

    @Test
    void wrongPasswordAndInactiveUserAreRefused() throws Exception {
        // The user is inactive but has a correct password, so its refusal is distinct from the
        // wrong-password case.
        SysUserFpo inactive = saveUser("gone" + TAG, "Gil", "pw-gil", false, List.of(), List.of());
        // Both sessions open in one try statement and are both closed at its end.
        try (SessionClient wrong = SessionClient.connect("admin", "not-the-password");
             SessionClient off = SessionClient.connect(inactive.getUserName(), "pw-gil")) {
            EVEvent refused = wrong.login();
            assertFalse(refused.getBoolean("loginResults"));
            // startsWith is used because the message may carry further text after the fixed
            // sentence.
            assertTrue(refused.getString(KeyConst.MESSAGE).startsWith("Unknown username or password."));

            EVEvent inactiveReply = off.login();
            assertFalse(inactiveReply.getBoolean("loginResults"));
            assertTrue(inactiveReply.getString(KeyConst.MESSAGE).startsWith("The user is inactive and cannot login."));
            // The refused inactive login leaves no userlog row at all.
            assertTrue(SessionClient.rows("SELECT 1 FROM userlog WHERE userId = ?", inactive.getId()).isEmpty());
        }
    }

    @Test
    void userIsSavedWithItsGroupsAndLocationGroups() throws Exception {
        UserGroupFpo group = new UserGroupFpo();
        group.setName("Pickers " + TAG);
        // The group is created with only the rights maps and no member or available lists.
        EVEvent groupReply = EngineFixture.get().call(MethodConst.USER_GROUP_UPDATE_ITEM, request -> {
            request.addObject(UserGroupModule.KEY_USER_GROUP, group);
            request.addObject(UserGroupModule.KEY_RIGHTS_LIST, new HashMap<>());
            request.addObject(UserGroupModule.KEY_REPORT_RIGHTS_LIST, new HashMap<>());
        });
        int groupId = groupReply.getObject(UserGroupModule.KEY_USER_GROUP, UserGroupFpo.class).getId();

        // The second constructor argument is location group 1, as the usertolg check below
        // confirms.
        UserToLGItem main = new UserToLGItem(0, 1, "Main");
        // This setting is stored as defaultFlag true on the usertolg row.
        main.setDefaultLG(true);
        // The user joins both the seeded Admin group (id 1) and the new group, giving two
        // usergrouprel rows.
        SysUserFpo user = saveUser("member" + TAG, "Mia", "pw-mia", true,
                List.of(new UserGroupItem(1, "Admin"), new UserGroupItem(groupId, "Pickers " + TAG)), List.of(main));
        assertEquals(2, SessionClient.rows("SELECT 1 FROM usergrouprel WHERE userId = ?", user.getId()).size());
        assertEquals(List.of(Map.of("locationGroupId", 1, "defaultFlag", true)),
                SessionClient.rows("SELECT locationGroupId, defaultFlag FROM usertolg WHERE userId = ?", user.getId()));
        // Saving a new user also creates a reporttree entry named from the first name plus 's
        // Favorites. The SQL literal doubles the apostrophe.
        assertEquals(1, SessionClient.rows("SELECT 1 FROM reporttree WHERE userId = ? AND name = 'Mia''s Favorites'", user.getId()).size());

        EVEvent details = EngineFixture.get().call(MethodConst.USER_GET_USER_DETAILS,
                request -> request.add(UserModule.KEY_USER_ID, user.getId()));
        // The details reply returns the user's groups and location groups, which are reused for
        // the update below.
        List<UserGroupItem> members = details.getList(UserModule.KEY_MEMBER_GROUPS, UserGroupItem.class);
        assertEquals(2, members.size());
        assertEquals(List.of("Main"), details.getList(UserModule.KEY_MEMBER_LGS, UserToLGItem.class).stream()
                .map(UserToLGItem::getLgName).toList());

        // Moving the new group back to the available list drops that membership only.
        UserGroupItem leaving = members.stream().filter(item -> item.getId() == groupId).findFirst().orElseThrow();
        // The group being left is sent as available and the rest as a mutable ArrayList of
        // members. The location groups go back unchanged from the details, so they are kept.
        EVEvent updated = update(user, List.of(leaving), new ArrayList<>(members.stream().filter(item -> item != leaving).toList()),
                details.getList(UserModule.KEY_MEMBER_LGS, UserToLGItem.class));
        assertEquals(List.of("Admin"), updated.getList(UserModule.KEY_MEMBER_GROUPS, UserGroupItem.class).stream()
                .map(UserGroupItem::getName).toList());
        // Only the membership in group 1 remains.
        assertEquals(List.of(Map.of("groupId", 1)), SessionClient.rows("SELECT groupId FROM usergrouprel WHERE userId = ?", user.getId()));
    }

    @Test
    void duplicateUserNameIsRefused() throws Exception {
        // A new user with no id but an existing name is refused with the exact message, and no
        // second admin row appears.
        SysUserFpo copy = new SysUserFpo();
        copy.setUserName("admin");
        copy.setFirstName("Second");
        EVEvent reply = update(copy, List.of(), List.of(), List.of());
        assertTrue(reply.isMessageException());
        assertEquals("The User admin already exists.", reply.getErrorMessage());
        assertEquals(1, SessionClient.rows("SELECT 1 FROM sysuser WHERE userName = 'admin'").size());
    }

    @Test
    void passwordIsStoredAsSentAndBlankIsRefused() throws Exception {
        SysUserFpo user = saveUser("pass" + TAG, "Pia", "pw-old", true, List.of(), List.of());
        EVEvent set = EngineFixture.get().call(MethodConst.USER_SET_PASSWORD, request -> {
            request.add(UserModule.KEY_USER_NAME, user.getUserName());
            request.add(UserModule.KEY_PASSWORD, "pw-new");
        });
        assertFalse(set.isMessageException(), set.getErrorMessage());
        // userPwd holds the new password exactly as it was sent.
        assertEquals("pw-new", SessionClient.rows("SELECT userPwd FROM sysuser WHERE id = ?", user.getId()).get(0).get("userPwd"));

        EVEvent blank = EngineFixture.get().call(MethodConst.USER_SET_PASSWORD, request -> {
            request.add(UserModule.KEY_USER_NAME, user.getUserName());
            request.add(UserModule.KEY_PASSWORD, "");
        });
        // A blank password is refused. The login below with pw-new proves the refused request left
        // the password unchanged.
        assertEquals("Password cannot be set to blank.", blank.getErrorMessage());
        try (SessionClient client = SessionClient.connect(user.getUserName(), "pw-new")) {
            assertTrue(client.login().getBoolean("loginResults"));
        }
    }

    @Test
    void userIsDeletedUnlessItIsInTheLog() throws Exception {
        // The user has a group and a location group, and saving also adds the reporttree
        // favorites, so all four tables below have a row to remove.
        SysUserFpo plain = saveUser("del" + TAG, "Dan", "pw-dan", true, List.of(new UserGroupItem(1, "Admin")),
                List.of(new UserToLGItem(0, 1, "Main")));
        EVEvent deleted = EngineFixture.get().call(MethodConst.USER_DELETE_USER, request -> request.add(UserModule.KEY_USER_ID, plain.getId()));
        assertFalse(deleted.isMessageException(), deleted.getErrorMessage());
        // Each string is completed by " = ?" so one loop checks every table.
        for (String table : List.of("sysuser WHERE id", "usergrouprel WHERE userId", "usertolg WHERE userId", "reporttree WHERE userId")) {
            assertTrue(SessionClient.rows("SELECT 1 FROM " + table + " = ?", plain.getId()).isEmpty(), table);
        }

        SysUserFpo logged = saveUser("kept" + TAG, "Kai", "pw-kai", true, List.of(), List.of());
        try (SessionClient client = SessionClient.connect(logged.getUserName(), "pw-kai")) {
            // The login only serves to write a userlog row, so its reply is not checked.
            client.login();
        }
        EVEvent refused = EngineFixture.get().call(MethodConst.USER_DELETE_USER, request -> request.add(UserModule.KEY_USER_ID, logged.getId()));
        // A user referenced by userlog is not deleted, and its sysuser row stays.
        assertEquals("Unable to delete user. User is in the logs.", refused.getErrorMessage());
        assertEquals(1, SessionClient.rows("SELECT 1 FROM sysuser WHERE id = ?", logged.getId()).size());
    }

    @Test
    void overrideNeedsThePasswordAndTheRight() throws Exception {
        SysUserFpo clerk = saveUser("clerk" + TAG, "Cam", "pw-cam", true, List.of(new UserGroupItem(1, "Admin")), List.of());
        // Admin with the right password is granted the right; the same call with a wrong password
        // is not.
        assertTrue(override("admin", SessionClient.ADMIN_PASSWORD, "Part-Edit"));
        assertFalse(override("admin", "wrong", "Part-Edit"));
        // The clerk's group grants the right, but the stand-in licence takes every right away.
        assertFalse(override(clerk.getUserName(), "pw-cam", "Part-Edit"));
    }

    @Test
    void usersAreFoundAndFilledIn() throws Exception {
        // Both names start with find plus TAG and end in a and b, so one prefix search matches
        // both.
        SysUserFpo first = saveUser("find" + TAG + "a", "Fay", "pw", true, List.of(), List.of());
        SysUserFpo second = saveUser("find" + TAG + "b", "Fin", "pw", true, List.of(), List.of());

        EVEvent found = EngineFixture.get().call(MethodConst.USER_GET_USER_LIST, request -> {
            request.add(UserModule.KEY_USER_NAME, "find" + TAG);
            request.add(KeyConst.START_INDEX, 0);
            // A first page of one record: RESULT_COUNT reports the total of 2, while the results
            // hold only the a user.
            request.add(KeyConst.RECORD_COUNT, 1);
        });
        assertEquals(2, found.getInt(KeyConst.RESULT_COUNT));
        assertEquals(List.of(first.getUserName()), found.getList(KeyConst.SEARCH_RESULTS, UserSearch.class).stream()
                .map(UserSearch::getUserName).toList());

        // The ids go as an int array, and the users come back in the order the ids were sent.
        EVEvent objects = EngineFixture.get().call(MethodConst.USER_GET_USER_OBJECTS,
                request -> request.addObject(UserModule.KEY_USER_IDS, new int[] {first.getId(), second.getId()}));
        assertEquals(List.of("Fay", "Fin"), objects.getList(UserModule.KEY_USERS, User.class).stream().map(User::getFirstName).toList());

        EngineFixture.get().call(MethodConst.USER_SET_MISSING_DATA, request -> {
            request.add(KeyConst.PHONE, "801-555-0100");
            request.add(KeyConst.EMAIL, "fay@example.com");
            request.add(KeyConst.ID, first.getId());
        });
        // A blank phone and no email are sent. The row still holds both earlier values, so blank
        // or missing fields don't overwrite stored ones.
        EngineFixture.get().call(MethodConst.USER_SET_MISSING_DATA, request -> {
            request.add(KeyConst.PHONE, "");
            request.add(KeyConst.ID, first.getId());
        });
        assertEquals(Map.of("phone", "801-555-0100", "email", "fay@example.com"),
                SessionClient.rows("SELECT phone, email FROM sysuser WHERE id = ?", first.getId()).get(0));
    }

    /**
     * Opens a session as the overriding user, then sends the same password and the right's
     * security key. The answer is KEY_HAS_ACCESS from the reply.
     */
    private static boolean override(String username, String password, String right) throws Exception {
        // The override dialog's request names the overriding user as the request's user.
        try (SessionClient client = SessionClient.connect(username, password)) {
            EVEvent reply = client.call(MethodConst.USER_VERIFY_USER, request -> {
                request.add("passwordEncrypted", password);
                request.add(UserModule.KEY_SECURITY_KEY, right);
            });
            return reply.getBoolean(UserModule.KEY_HAS_ACCESS);
        }
    }

    /**
     * Always sets the last name to Test and the initials to the first letter plus T. A failed save
     * becomes an IllegalStateException carrying the reply's message, and the returned user comes
     * from the reply, with its id.
     */
    static SysUserFpo saveUser(String userName, String firstName, String password, boolean active,
                               List<UserGroupItem> groups, List<UserToLGItem> locationGroups) throws Exception {
        SysUserFpo user = new SysUserFpo();
        user.setUserName(userName);
        user.setFirstName(firstName);
        user.setLastName("Test");
        // An empty first name would make substring throw.
        user.setInitials(firstName.substring(0, 1) + "T");
        user.setUserPwd(password);
        user.setActiveFlag(active);
        EVEvent reply = update(user, List.of(), groups, locationGroups);
        if (reply.isMessageException()) {
            throw new IllegalStateException(reply.getErrorMessage());
        }
        return reply.getObject(UserModule.KEY_USER, SysUserFpo.class);
    }

    /**
     * The available location groups are always sent empty, and the given lists are copied into new
     * ArrayLists.
     */
    private static EVEvent update(SysUserFpo user, List<UserGroupItem> available, List<UserGroupItem> members,
                                  List<UserToLGItem> locationGroups) throws Exception {
        return EngineFixture.get().call(MethodConst.USER_UPDATE_USER, request -> {
            request.addList(UserModule.KEY_AVAILABLE_GROUPS, new ArrayList<>(available));
            request.addList(UserModule.KEY_MEMBER_GROUPS, new ArrayList<>(members));
            request.addList(UserModule.KEY_AVAILABLE_LGS, new ArrayList<UserToLGItem>());
            request.addList(UserModule.KEY_MEMBER_LGS, new ArrayList<>(locationGroups));
            request.addObject(UserModule.KEY_USER, user);
        });
    }
}
