/*
 * Reads and writes the settings kept for each user, found by user together with a category, a key
 * or a key prefix. setUserProperties matches on user and key only, so it changes a setting in any
 * category and adds new ones under category 0.
 */
package com.dortevia.entity.setup;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.setup.UserPropertiesFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the settings kept for each user (userproperties).
 */
@Repository
public class UserPropertiesRepository extends BaseRepository<UserPropertiesFpo> {

    public UserPropertiesRepository() {
        super(UserPropertiesFpo.class);
    }

    public List<UserPropertiesFpo> findByUserIDAndCategory(int userId, int categoryId) {
        return find("SELECT p FROM UserPropertiesFpo p WHERE p.userId = ?1 AND p.categoryId = ?2 ORDER BY p.id",
                userId, categoryId);
    }

    public UserPropertiesFpo findByUserIdAndCategoryAndKey(int userId, int categoryId, String userKey) {
        return findFirst("SELECT p FROM UserPropertiesFpo p WHERE p.userId = ?1 AND p.categoryId = ?2 AND p.userKey = ?3"
                + " ORDER BY p.id", userId, categoryId, userKey);
    }

    /**
     * @return the user's settings whose key starts with the text
     */
    public List<UserPropertiesFpo> getUserPropertiesList(String keyStart, int userId) {
        // A null prefix becomes empty and so lists every setting of the user, ordered by key.
        return find("SELECT p FROM UserPropertiesFpo p WHERE p.userId = ?1 AND p.userKey LIKE CONCAT(?2, '%') ORDER BY p.userKey",
                userId, keyStart == null ? "" : keyStart);
    }

    /**
     * Stores the value under the key for the user, changing the user's setting with that key or
     * adding one without a category.
     */
    @Transactional
    public void setUserProperties(String userKey, String userValue, int userId) {
        // The category is not part of this lookup; if the key is stored in several categories, the
        // ORDER BY on id decides which row is changed.
        UserPropertiesFpo property = findFirst("SELECT p FROM UserPropertiesFpo p WHERE p.userId = ?1 AND p.userKey = ?2 ORDER BY p.id",
                userId, userKey);
        if (property == null) {
            property = new UserPropertiesFpo();
            property.setUserId(userId);
            // Settings added here get category 0, so findByUserIDAndCategory with 0 finds them.
            property.setCategoryId(0);
            property.setUserKey(userKey);
        }
        property.setUserValue(userValue);
        save(property);
    }
}
