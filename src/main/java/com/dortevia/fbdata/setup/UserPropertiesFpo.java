/*
 * Entity for one userproperties row: a string value stored under a user id, a category id and a
 * string key, all three non-null.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

/**
 * A setting kept for one user, such as the last parameters used for a report. The category groups
 * the settings of one screen or feature.
 */
@Entity
@Table(name = "userproperties")
public class UserPropertiesFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int userId;

    @Column(nullable = false)
    private int categoryId;

    @Column(nullable = false)
    private String userKey;

    @Lob
    private String userValue;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getUserValue() {
        return userValue;
    }

    public void setUserValue(String userValue) {
        this.userValue = userValue;
    }
}
