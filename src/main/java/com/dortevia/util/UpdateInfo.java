/*
 * A mutable holder that an update check fills and the code showing its result reads. Fields stay
 * false, null or 0 until they are set. downloadedFiles asks the panel at the moment of the call,
 * so it reflects downloads made after this object was filled.
 */
package com.dortevia.util;

/**
 * The result of a check for a newer version: whether one is needed, the versions, and what to show
 * the user (a title with either a text message or the {@link PnlVersioning} panel).
 */
public class UpdateInfo {

    private boolean updateNeeded;
    /**
     * Set by the caller; it is not read from the panel, so it can differ from
     * panel.hasForceDownload() if the two are filled from different lists.
     */
    private boolean forceDownload;
    private String installedVersion;
    private String latestVersion;
    private String title;
    private String message;
    /**
     * Left unset it is 0, which is JOptionPane.ERROR_MESSAGE, so the message would show as an
     * error.
     */
    private int dialogType;
    /**
     * Null when the result is shown as a text message.
     */
    private PnlVersioning panel;

    public boolean isUpdateNeeded() {
        return updateNeeded;
    }

    public void setUpdateNeeded(boolean updateNeeded) {
        this.updateNeeded = updateNeeded;
    }

    /**
     * Whether the download server marks the latest version as one that must be installed.
     */
    public boolean isForceDownload() {
        return forceDownload;
    }

    public void setForceDownload(boolean forceDownload) {
        this.forceDownload = forceDownload;
    }

    public String getInstalledVersion() {
        return installedVersion;
    }

    public void setInstalledVersion(String installedVersion) {
        this.installedVersion = installedVersion;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The JOptionPane message type to show {@link #getMessage()} with.
     */
    public int getDialogType() {
        return dialogType;
    }

    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    public PnlVersioning getPanel() {
        return panel;
    }

    public void setPanel(PnlVersioning panel) {
        this.panel = panel;
    }

    /**
     * Whether the update was downloaded from the panel while it was shown.
     */
    public boolean downloadedFiles() {
        // False when no panel was set.
        return panel != null && panel.isDownloadedFiles();
    }
}
