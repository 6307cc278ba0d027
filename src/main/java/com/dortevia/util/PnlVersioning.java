/*
 * A panel that shows the result of an update check from a download-server list and lets the user
 * download the latest version. setAvailableVersionList keeps a copy of the list and refreshes the
 * labels and the button through DownloadWorker's static parsers. download() runs a DownloadWorker
 * whose done() records the outcome in filesDownloaded; once that is true the button stays
 * disabled. The panel is passed as the worker's parent, so the download progress shows over it.
 */
package com.dortevia.util;

import com.dortevia.util.logging.FBLogger;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The panel of an update check: whether a newer version is available, the installed and the latest
 * version, the download server's message, and a button that downloads the latest version into the
 * updates folder (see {@link DownloadWorker}).
 */
public class PnlVersioning extends JPanel {

    private static final long serialVersionUID = 1L;

    private final String licenseKey;
    private final JLabel lblHeader = new JLabel();
    private final JLabel lblInstalledVersion = new JLabel();
    private final JLabel lblLatestVersion = new JLabel();
    private final JLabel lblServerMessage = new JLabel();
    private final JLabel lblStatus = new JLabel();
    private final JButton btnDownload = new JButton("Download");
    private List<String> availableVersionList = new ArrayList<>();
    /**
     * Never reset once true, and read by setAvailableVersionList so a later list cannot re-enable
     * the button; volatile because it may be read off the event thread.
     */
    private volatile boolean filesDownloaded;

    /**
     * @param registeredName the name the server is registered to, shown on the panel
     * @param licenseKey the server's licence key, which the download server asks for
     */
    public PnlVersioning(String registeredName, String licenseKey) {
        super(new GridBagLayout());
        this.licenseKey = licenseKey;
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        lblHeader.setFont(lblHeader.getFont().deriveFont(Font.BOLD));
        // Stays hidden until a list with a message line arrives, so no empty row shows.
        lblServerMessage.setVisible(false);
        // Disabled until a list names a version.
        btnDownload.setEnabled(false);
        btnDownload.addActionListener(e -> download());

        // The registered-name row is added only for a non-blank name, so the rows after it move
        // up: with no name the installed version sits at row 1.
        int row = 0;
        add(lblHeader, constraints(row++));
        if (registeredName != null && !registeredName.trim().isEmpty()) {
            add(new JLabel("Registered to: " + registeredName), constraints(row++));
        }
        add(lblInstalledVersion, constraints(row++));
        add(lblLatestVersion, constraints(row++));
        add(lblServerMessage, constraints(row++));
        // NONE keeps the button at its preferred width instead of stretching it across the column.
        GridBagConstraints buttonConstraints = constraints(row++);
        buttonConstraints.fill = GridBagConstraints.NONE;
        add(btnDownload, buttonConstraints);
        add(lblStatus, constraints(row));
        // These calls fill the labels before any data arrives: "Installed version: " and "Latest
        // version: unknown", with the button disabled.
        setInstalledVersion("");
        setAvailableVersionList(null);
    }

    public void setHeader(String header) {
        lblHeader.setText(header);
    }

    public void setInstalledVersion(String installedVersion) {
        lblInstalledVersion.setText("Installed version: " + (installedVersion == null ? "" : installedVersion));
    }

    /**
     * Shows the latest version and the server's message of the download server's list; the
     * download is offered when the list names a version.
     */
    public void setAvailableVersionList(List<String> availableVersionList) {
        // Null becomes an empty list, and a non-null list is copied, so later changes to the
        // caller's list do not reach the panel or its worker.
        this.availableVersionList = availableVersionList == null ? new ArrayList<>() : new ArrayList<>(availableVersionList);
        String latestVersion = DownloadWorker.getLatestVersion(this.availableVersionList);
        lblLatestVersion.setText("Latest version: " + (latestVersion.isEmpty() ? "unknown" : latestVersion));
        String serverMessage = DownloadWorker.getServerMessage(this.availableVersionList);
        lblServerMessage.setText(serverMessage);
        lblServerMessage.setVisible(!serverMessage.isEmpty());
        // Enabled only when a version is known and nothing has been downloaded from this panel
        // yet.
        btnDownload.setEnabled(!latestVersion.isEmpty() && !filesDownloaded);
    }

    /**
     * Whether the latest version is marked as one that must be installed.
     */
    public boolean hasForceDownload() {
        // False when no list, or a list without a "force-" mark on its latest line, was set.
        return DownloadWorker.isForced(availableVersionList);
    }

    /**
     * Whether the latest version was downloaded from this panel.
     */
    public boolean isDownloadedFiles() {
        return filesDownloaded;
    }

    private void download() {
        // Disabled before the worker starts, so repeated clicks cannot start a second download at
        // the same time.
        btnDownload.setEnabled(false);
        lblStatus.setText("Downloading ...");
        // The worker keeps the list object current at the click; a later setAvailableVersionList
        // replaces the field but not the worker's list.
        DownloadWorker worker = new DownloadWorker(this, availableVersionList, licenseKey) {
            @Override
            protected void done() {
                boolean success = false;
                try {
                    // get() returns doInBackground's result; an IOException thrown there arrives
                    // as an ExecutionException and is logged, leaving success false.
                    success = get();
                } catch (InterruptedException | ExecutionException e) {
                    FBLogger.error("The download of the update failed.", e);
                }
                // The OR keeps an earlier true. A success also counts when the zip was already
                // present: doInBackground then returns true without setting the worker's flag, and
                // success alone sets filesDownloaded.
                filesDownloaded = filesDownloaded || isDownloadedFiles() || success;
                if (success) {
                    lblStatus.setText("Downloaded. The update can be applied when the server restarts.");
                } else {
                    lblStatus.setText("The download failed. See the server log.");
                    // Only a failure re-enables the button, for a retry; after a success it stays
                    // disabled.
                    btnDownload.setEnabled(true);
                }
            }
        };
        worker.execute();
    }

    /**
     * All rows share column 0, left-aligned and stretched across the width, with 2 pixels above
     * and below each.
     */
    private static GridBagConstraints constraints(int row) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = row;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(2, 0, 2, 0);
        return constraints;
    }
}
