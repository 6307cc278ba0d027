/*
 * Checks whether a user has any login or logout rows and deletes all of them for a user; both work
 * on the user id alone.
 */
package com.dortevia.entity.setup;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.setup.UserLogFpo;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the logins and logouts of the users (userlog).
 */
@Repository
public class UserLogRepository extends BaseRepository<UserLogFpo> {

    public UserLogRepository() {
        super(UserLogFpo.class);
    }

    public boolean existsByUserId(int userId) {
        // Any row at all counts, whatever kind of entry it is.
        return count("SELECT COUNT(l) FROM UserLogFpo l WHERE l.userId = ?1", userId) > 0;
    }

    @Transactional
    public void deleteUserLog(int userId) {
        execute("DELETE FROM UserLogFpo l WHERE l.userId = ?1", userId);
    }
}
