/*
 * Holds one serializable message for display: a main message, an optional second line, an optional
 * link with its label, a type and a force-download flag. Each static factory starts from the
 * one-argument constructor, which sets the type to MESSAGE, and then fills in fields through the
 * setters. Only the update-available and plugin factories change the type afterwards. All fields
 * stay mutable and unchecked, so a caller may change any of them after creation. Each type
 * constant exposes a numeric id and a display name through FBConst.
 */
package com.peldatec.common;

import com.peldatec.util.URLConst;
import com.dortevia.sdk.constants.FBConst;

import java.io.Serializable;

/**
 * Notification model.
 */
public class Notification implements Serializable {
    /**
     * Starts as MESSAGE from the constructor, so it is null only if setType(null) is called.
     */
    private NotificationTypeConst type;
    private String message;
    private String secondMessage;

    /**
     * The factories set the link and its label together; the plugin and plain-message factories
     * leave both null.
     */
    private String hyperLink;
    private String hyperLinkText;
    /**
     * Defaults to false, and among the factories only createDownloadAvailableNotification sets it.
     */
    private boolean forceDownload;

    /**
     * Creates a notification with the given message
     *
     * @param message The message to display
     */
    public Notification(String message) {
        this.message = message;
        this.type = NotificationTypeConst.MESSAGE;
    }

    /**
     * Differs from createUpdatePendingNotification only in the main message text; both keep the
     * MESSAGE type and the same link.
     */
    public static Notification createDownloadCompleteNotification() {
        Notification notification = new Notification("Server update files downloaded.");
        notification.setSecondMessage("Contact your system admin to apply server update.");
        notification.setHyperLinkText("More Info");
        notification.setHyperLink(URLConst.FB_UPDATE_FISHBOWL.getUrl());
        return notification;
    }
    public static Notification createUpdatePendingNotification() {
        Notification notification = new Notification("Server Updates Downloaded");
        notification.setSecondMessage("Contact your system admin to apply server update.");
        notification.setHyperLinkText("More Info");
        notification.setHyperLink(URLConst.FB_UPDATE_FISHBOWL.getUrl());
        return notification;
    }

    public static Notification createPatchPendingNotification() {
        Notification notification = new Notification("Required Updates");
        notification.setSecondMessage("Required updates have been downloaded. Contact your system admin to apply updates.");
        notification.setHyperLinkText("More Info");
        notification.setHyperLink(URLConst.FB_UPDATE_FISHBOWL.getUrl());
        return notification;
    }

    /**
     * The type is set after construction so that it replaces the MESSAGE default, and the flag is
     * passed through unchanged.
     */
    public static Notification createDownloadAvailableNotification(boolean forceDownload) {
        Notification notification = new Notification("Server Updates Available");
        notification.setSecondMessage("Update to the latest Fishbowl for an improved experience.");
        notification.setHyperLinkText("Release Notes");
        notification.setHyperLink(URLConst.FB_MANUAL_DOWNLOAD_AND_RELEASE_NOTES.getUrl());
        notification.setType(NotificationTypeConst.UPDATE_AVAILABLE);
        notification.setForceDownload(forceDownload);
        return notification;
    }

    /**
     * No link is set, so getHyperLink and getHyperLinkText return null for this notification.
     */
    public static Notification createPluginUpdateAvailableNotification() {
        Notification notification = new Notification("Plugin update available.");
        notification.setSecondMessage("There are plugin updates available.");
        notification.setType(NotificationTypeConst.PLUGIN_UPDATE);
        return notification;
    }

    /**
     * The title becomes the main message and the message becomes the second line; nulls are
     * accepted, since no check is made.
     */
    public static Notification createMessageNotification(String title, String message) {
        Notification notification = new Notification(title);
        notification.setSecondMessage(message);
        return notification;
    }

    public NotificationTypeConst getType() {
        return type;
    }

    public void setType(NotificationTypeConst type) {
        this.type = type;
    }
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSecondMessage() {
        return secondMessage;
    }

    public void setSecondMessage(String secondMessage) {
        this.secondMessage = secondMessage;
    }

    public String getHyperLink() {
        return hyperLink;
    }

    public void setHyperLink(String hyperLink) {
        this.hyperLink = hyperLink;
    }

    public String getHyperLinkText() {
        return hyperLinkText;
    }

    public void setHyperLinkText(String hyperLinkText) {
        this.hyperLinkText = hyperLinkText;
    }

    public boolean isForceDownload() {
        return forceDownload;
    }

    public void setForceDownload(boolean forceDownload) {
        this.forceDownload = forceDownload;
    }

    /**
     * Type Constant
     */
    public enum NotificationTypeConst implements FBConst {
        /**
         * Ids start at 1 while ordinals start at 0, so MESSAGE has id 2 but ordinal 1; code that
         * stores the id cannot map it back with values()[id].
         */
        UPDATE_AVAILABLE(1, "Update Available"),
        MESSAGE(2, "Notification"),
        PLUGIN_UPDATE(3, "Plugin Update");

        private final int id;
        /**
         * Holds the display text, for example "Update Available", while the built-in name() still
         * returns the constant name UPDATE_AVAILABLE.
         */
        private final String name;

        NotificationTypeConst(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

    }
}
