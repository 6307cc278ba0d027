/*
 * Reads and deletes a user's window settings row by user id.
 */
package com.dortevia.entity.setup;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.setup.GuiPropertyFpo;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the client window settings of the users (guiproperty), one row per user.
 */
@Repository
public class GuiPropertyRepository extends BaseRepository<GuiPropertyFpo> {

    public GuiPropertyRepository() {
        super(GuiPropertyFpo.class);
    }

    public GuiPropertyFpo findByUserId(int userId) {
        // Without an ORDER BY, the row returned is not fixed if a user has several.
        return findFirst("SELECT p FROM GuiPropertyFpo p WHERE p.userId = ?1", userId);
    }

    @Transactional
    public void deleteByUserId(int userId) {
        execute("DELETE FROM GuiPropertyFpo p WHERE p.userId = ?1", userId);
    }
}
