/*
 * Keeps the columns of the user record in a mapped superclass, extending CustomFieldEntity typed
 * on SysUserFpo. Two methods do more than store a field. setUserPwd stamps passwordLastModified
 * when the password really changes, and getDisplayName builds a name from the first and last
 * names. The multi-factor fields have setters only, so nothing here reads them back.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.system.CustomFieldEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * The stored fields of the sysuser table; SysUserFpo is the entity. This class also serves the
 * callers that still name the record SysUserFPO.
 */
@MappedSuperclass
public class SysUserFPO extends CustomFieldEntity<SysUserFpo> {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private String userName;

    /**
     * Nullable; setUserPwd is its only writer here and keeps passwordLastModified in step with it.
     */
    private String userPwd;

    private String firstName;

    private String lastName;

    private String initials;

    private String email;

    private String phone;

    @Column(nullable = false)
    private boolean activeFlag = true;

    private String mfaSecret;

    @Column(nullable = false)
    private int mfaBypassCounter;

    /** When the password was last set; the support reset of the admin password stamps it too. */
    @Temporal(TemporalType.TIMESTAMP)
    private Date passwordLastModified;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPwd() {
        return userPwd;
    }

    /**
     * Sets the stored password. A password that differs from the current one is stamped with the
     * time of the change.
     */
    public void setUserPwd(String userPwd) {
        // A null argument never stamps, and neither does repeating the current text. A first
        // password on a new user does stamp, since equals against a null current value is false.
        // Setting null clears the password and keeps the old stamp.
        if (userPwd != null && !userPwd.equals(this.userPwd)) {
            // Keeps milliseconds, unlike the whole-second stamps of the other records in this
            // package.
            passwordLastModified = new Date();
        }
        this.userPwd = userPwd;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * The first and last name joined by a space, leaving out a missing part; empty when the user has
     * neither.
     */
    public String getDisplayName() {
        StringBuilder name = new StringBuilder();
        // Tests the trimmed text, so a first name of only spaces counts as missing; e.g. first " X
        // " and last null give "X".
        if (firstName != null && !firstName.trim().isEmpty()) {
            name.append(firstName.trim());
        }
        if (lastName != null && !lastName.trim().isEmpty()) {
            // The space is added only after a first name, so first null and last "Y" give "Y" with
            // no leading space.
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(lastName.trim());
        }
        return name.toString();
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    public void setMfaSecret(String mfaSecret) {
        this.mfaSecret = mfaSecret;
    }

    public void setMfaBypassCounter(int mfaBypassCounter) {
        this.mfaBypassCounter = mfaBypassCounter;
    }
}
