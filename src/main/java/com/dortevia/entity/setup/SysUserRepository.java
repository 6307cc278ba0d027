/*
 * Finds users by exact user name or initials, works out which access right names a user holds,
 * pages through users with optional filters and lists the users named as salesmen. The user search
 * is native SQL: each filter adds a condition and a value, and the same condition text feeds both
 * the page query and the count query. Access rights come from the group membership join, except
 * for the admin user, who gets every module name.
 */
package com.dortevia.entity.setup;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbo.CustomField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

import static com.dortevia.entity.part.ItemSearchSql.addLike;

/**
 * Stores the users (sysuser). User names are case-sensitive.
 */
@Repository
public class SysUserRepository extends BaseRepository<SysUserFpo> {

    /** The built-in admin user. */
    private static final int ADMIN_USER_ID = 1;

    public SysUserRepository() {
        super(SysUserFpo.class);
    }

    /**
     * @return the user with exactly this user name, or null
     */
    public SysUserFpo findByUsername(String userName) {
        if (userName == null) {
            return null;
        }
        // The database compares without case, so the exact name is picked from its matches.
        for (SysUserFpo user : find("SELECT u FROM SysUserFpo u WHERE u.userName = ?1 ORDER BY u.id", userName)) {
            // String.equals keeps the match case-sensitive, so "Admin" does not return a user
            // stored as "admin".
            if (userName.equals(user.getUserName())) {
                return user;
            }
        }
        return null;
    }

    /**
     * @return the first user with these initials, or null
     */
    public SysUserFpo findByInitials(String initials) {
        return findFirst("SELECT u FROM SysUserFpo u WHERE u.initials = ?1 ORDER BY u.id", initials);
    }

    /**
     * The names of the access rights the user holds through the groups it belongs to. The admin user
     * gets the name of every module instead. The set may be changed by the caller.
     */
    public Set<String> findModuleAccess(int userId) {
        if (userId == ADMIN_USER_ID) {
            // Read straight from the module table, so the admin list does not depend on any group
            // membership.
            List<String> modules = findNative("SELECT m.name FROM module m ORDER BY m.name");
            return new HashSet<>(modules);
        }
        // DISTINCT and the HashSet both drop duplicates when several of the user's groups grant
        // the same right.
        return new HashSet<>(findValues("SELECT DISTINCT a.moduleName FROM UserAccessFpo a, UserGroupRelationFpo r"
                + " WHERE a.groupId = r.groupId AND r.userId = ?1", String.class, userId));
    }

    /**
     * Searches the users. Text filters match any part of the field, a null or empty filter and a
     * null active flag match everything, and a user id above 0 picks that user. The page starts at
     * start and holds up to count users (all when count is 0 or less), ordered by user name; the
     * count of the result is the number of all matches.
     */
    public SearchResultsTransformer<SysUserFpo> findUserList(Integer userId, String userName, String firstName, String lastName,
                                                             String initials, Boolean activeFlag, List<CustomField> customFieldList,
                                                             int start, int count) {
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        if (userId != null && userId > 0) {
            // The placeholder number is read from params.size() right after the add, so each ?n
            // names its value's position in params; every later condition must keep that order.
            params.add(userId);
            where.append(" AND u.id = ?").append(params.size());
        }
        addLike(where, params, "u.userName", userName);
        addLike(where, params, "u.firstName", firstName);
        addLike(where, params, "u.lastName", lastName);
        addLike(where, params, "u.initials", initials);
        if (activeFlag != null) {
            params.add(activeFlag);
            where.append(" AND u.activeFlag = ?").append(params.size());
        }
        // Custom field conditions are appended to the same where and params that the built-in
        // filters used.
        CustomFieldSqlFilter.addConditions(where, params, "u", customFieldList);

        StringBuilder sql = new StringBuilder("SELECT u.* FROM sysuser u").append(where).append(" ORDER BY u.userName");
        // Paging values go into a copy, so the count query below gets only the filter values.
        // Example: with three filter values, count 25 and start 50 give LIMIT ?4 = 25 and OFFSET
        // ?5 = 50.
        List<Object> pageParams = new ArrayList<>(params);
        if (count > 0) {
            pageParams.add(count);
            sql.append(" LIMIT ?").append(pageParams.size());
            pageParams.add(Math.max(start, 0));
            sql.append(" OFFSET ?").append(pageParams.size());
        }
        List<SysUserFpo> users = findNativeEntities(sql.toString(), pageParams.toArray());
        // COUNT(*) yields a single row; its number, whatever numeric type the driver returns,
        // becomes the int total of the result.
        List<Number> total = findNative("SELECT COUNT(*) FROM sysuser u" + where, params.toArray());
        return new SearchResultsTransformer<>(total.get(0).intValue(), users);
    }

    /**
     * The users to export as sales reps: every user who is the salesman of a sales order or the
     * default salesman of a customer.
     */
    public Set<Integer> findUsersToExport() {
        // Ids of 0 or less are skipped in SQL; UNION already drops duplicates, and the set turns
        // each id into an Integer whatever numeric type the driver returns.
        List<Number> ids = findNative("SELECT s.salesmanId FROM so s WHERE s.salesmanId > 0"
                + " UNION SELECT c.defaultSalesmanId FROM customer c WHERE c.defaultSalesmanId > 0");
        Set<Integer> userIds = new HashSet<>();
        for (Number id : ids) {
            userIds.add(id.intValue());
        }
        return userIds;
    }
}
