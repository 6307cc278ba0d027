/*
 * A serializable message shown to the user, with an optional second line, a link with its label, a
 * type and a force-download flag. Static factory methods build the preset update and plugin
 * notices and plain messages by calling setters on a freshly constructed instance. The constructor
 * sets the type to MESSAGE, so only factories that call setType change it. forceDownload stays
 * false unless createDownloadAvailableNotification sets it. The nested enum gives each type a
 * numeric id and a display name.
 */
package com.peldatec.common;

import com.peldatec.util.URLConst;
import com.dortevia.sdk.constants.FBConst;

import java.io.Serializable;

public class Notification implements Serializable {

    /**
     * Set to MESSAGE by the constructor and replaced only through setType.
     */
    private NotificationTypeConst type;
    private String message;
    private String secondMessage;
    /**
     * URL opened by the link, with hyperLinkText as its label; both stay null for plugin and plain
     * message notices.
     */
    private String hyperLink;
    private String hyperLinkText;
    /**
     * Set only by the update-available factory; every other factory leaves it false.
     */
    private boolean forceDownload;

    public Notification(String message) {
        this.message = message;
        this.type = NotificationTypeConst.MESSAGE;
    }

    /**
     * The download-complete and update-pending notices differ only in their first message, and
     * both keep the MESSAGE type.
     */
    public static Notification createDownloadCompleteNotification() {
        Notification downloadCompleteNotification = new Notification("Server update files downloaded.");
        downloadCompleteNotification.setSecondMessage("Contact your system admin to apply server update.");
        downloadCompleteNotification.setHyperLinkText("More Info");
        // The link target comes from a URLConst entry's getUrl, read each time the notice is
        // built.
        downloadCompleteNotification.setHyperLink(URLConst.FB_UPDATE_FISHBOWL.getUrl());
        return downloadCompleteNotification;
    }

    public static Notification createUpdatePendingNotification() {
        Notification updatePendingNotification = new Notification("Server updates are ready to be applied.");
        updatePendingNotification.setSecondMessage("Contact your system admin to apply server update.");
        updatePendingNotification.setHyperLinkText("More Info");
        updatePendingNotification.setHyperLink(URLConst.FB_UPDATE_FISHBOWL.getUrl());
        return updatePendingNotification;
    }

    public static Notification createDownloadAvailableNotification(boolean forceDownload) {
        Notification downloadAvailableNotification = new Notification("Server update available.");
        downloadAvailableNotification.setSecondMessage("Update to the latest Fishbowl for an improved experience.");
        downloadAvailableNotification.setHyperLinkText("Release Notes");
        downloadAvailableNotification.setHyperLink(URLConst.FB_RELEASE_NOTES.getUrl());
        // Overrides the MESSAGE type set by the constructor.
        downloadAvailableNotification.setType(NotificationTypeConst.UPDATE_AVAILABLE);
        downloadAvailableNotification.setForceDownload(forceDownload);
        return downloadAvailableNotification;
    }

    public static Notification createPluginUpdateAvailableNotification() {
        Notification pluginUpdateAvailableNotification = new Notification("Plugin update available.");
        pluginUpdateAvailableNotification.setSecondMessage("There are plugin updates available.");
        pluginUpdateAvailableNotification.setType(NotificationTypeConst.PLUGIN_UPDATE);
        return pluginUpdateAvailableNotification;
    }

    /**
     * Builds a MESSAGE-type notice with no link; secondMessage may be null.
     */
    public static Notification createMessageNotification(String titleMessage, String secondMessage){
        Notification messageNotification = new Notification(titleMessage);
        messageNotification.setSecondMessage(secondMessage);
        return messageNotification;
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
     * Ids 1 to 3 and display names are returned through getId and getName, the methods of the
     * constant interface it implements.
     */
    public enum NotificationTypeConst implements FBConst {

        UPDATE_AVAILABLE(1, "Update Available"),
        MESSAGE(2, "Notification"),
        PLUGIN_UPDATE(3, "Plugin Update");

        private final int id;
        private final String name;
        
        private NotificationTypeConst(int id, String name) {
            this.id=id;
            this.name=name;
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
