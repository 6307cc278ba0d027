package com.peldatec.common.versioning;

import com.peldatec.client.common.Keys;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.util.PnlVersioning;
import com.dortevia.util.UpdateInfo;
import com.dortevia.util.logging.FBLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * Utility for checking the version of the currently installed files.
 */
public class Versioning implements Serializable {
  private static final long serialVersionUID = 383294146801358709L;
  
  public static final String VERSION_PROPERTIES = "version.properties";
  public static final String KEY_VERSION = "version";
  public static final String KEY_YEAR = "YearVersion";

  /**
   * Default Constructor.
   */
  public Versioning() {
    this.init();
  }
  
  /**
   * Return the installed version. This returns an empty string if the
   * version.properties file holds no version; that file is responsible for
   * storing this information. There must be a valid version.properties file
   * for automated updating to work.
   *
   * @return The installed version.
   */
  public String getInstalledVersion() {
    String devVersion = System.getProperty("FBVersionDev");
    
    // A non-empty FBVersionDev system property overrides the version.properties file entirely.
    if (!Util.isEmpty(devVersion)) return devVersion;
    
    
    this.loadInstalledVersionProperties();
    String version = this.installedVersionProperties.getProperty(KEY_VERSION);

    // A missing key yields an empty string, never null.
    if (version == null) version = "";

    return version;
  }

  /**
   * Return the installed Version Title, "Fishbowl Inventory " followed by the year version.
   *
   * @return The installed version title.
   */
  public String getVersionTitle() {
    this.loadInstalledVersionProperties();
    String year = this.installedVersionProperties.getProperty(KEY_YEAR);

    if (year == null) year = "";

    return "Fishbowl Inventory " + year;
  }

  /**
   * Return the installed version without its trailing release date part.
   *
   * @return The installed version.
   */
  public String getVersion() {
    // Throws StringIndexOutOfBoundsException if the installed version has no '.'; for example
    // "16.2.20160101" yields "16.2".
    return this.installedVersion.substring(0, this.installedVersion.lastIndexOf('.'));
  }

  /**
   * Return the installed release date, the part after the last '.'.
   *
   * @return The installed release date.
   */
  public String getReleaseDate() {
    return getReleaseDate(this.installedVersion);
  }

  public static String getReleaseDate(String version) {
    // With no '.' the lastIndexOf result is -1, so the whole string is returned; "16.2.20160101"
    // yields "20160101".
    return version.substring(version.lastIndexOf('.') + 1);
  }


  /**
   * Initialize this instance.
   */
  private void init() {
    this.loadInstalledVersionProperties();
    // Cached once at construction; the FBVersionDev override is read here, and later changes to it
    // do not affect getVersion or getReleaseDate.
    this.installedVersion = this.getInstalledVersion();

  }

  /**
   * If the installed version properties have not been loaded, then load them from
   * the version.properties file.
   */
  protected void loadInstalledVersionProperties() {
    // Loaded at most once per instance; a failed load leaves an empty Properties object, so every
    // key then reads as missing.
    if (this.installedVersionProperties == null) {
      this.installedVersionProperties = new Properties();

      // Load version.properties
      try (InputStream inStream = this.getClass().getResourceAsStream("/" + VERSION_PROPERTIES)) {
        this.installedVersionProperties.load(inStream);
      } catch (IOException e) {
        FBLogger.error(e.getMessage(), e);
      }
    }
  }

  /**
   * Check the currently installed version against the latest version of the
   * Fishbowl Inventory Client. This will query the Fishbowl Inventory Download website
   * and retrieve the currently available version, and compare it with this distribution.
   *
   * @param keys
   *    The Fishbowl Inventory server's keys.
   * @return The update information about version.
   * @see PnlVersioning
   */
  public UpdateInfo checkUpdates(Keys keys) {
    this.loadAvailableVersions(keys);
    String latestVersion = this.getLatestVersion();
    String installedVersion = this.getInstalledVersion();

    String header = null;
    String title = null;
    boolean updateNeeded;
    // Update is offered only when a latest version exists and its last part is not lower than the
    // installed one's; equal last parts also count as needing an update.
    if (Util.isEmpty(latestVersion) || this.isDevBuild(latestVersion, installedVersion)) {
      header = "You are running the latest version of Fishbowl Inventory.";
      title = "Latest Version";
      updateNeeded = false;
    } else {
      header = "A new version of Fishbowl Inventory is available.";
      title = "New Version Available";
      updateNeeded = true;
    }

    return this.createUpdateInfo(header, installedVersion, updateNeeded, title, keys);
  }

  /**
   * Check if the installed build is newer than the latest available one, by
   * comparing the parts after the last '.' of both versions.
   *
   * @param latestVersion
   *    The latest version of Fishbowl Inventory.
   * @param installedVersion
   *    The installed version.
   * @return If the latest version's last part sorts before the installed one's.
   */
  public boolean isDevBuild(String latestVersion, String installedVersion) {
    latestVersion = latestVersion.substring(latestVersion.lastIndexOf('.') + 1);
    installedVersion = installedVersion.substring(installedVersion.lastIndexOf('.') + 1);

    // The comparison is lexicographic, so it matches numeric order only while both parts have the
    // same length, as fixed-width dates do.
    return (latestVersion.compareTo(installedVersion) < 0);
  }

  /**
   * Construct and return a new update info.
   *
   * @param header
   *    The header.
   * @param installedVersion
   *    The installed version.
   * @param updateNeeded
   *    If there is an update needed.
   * @param title
   *    The title for the update panel.
   * @param keys
   *    The Fishbowl Inventory server's keys.
   * @return The construct update info.
   * @see PnlVersioning
   */
  private UpdateInfo createUpdateInfo(String header
                                      , String installedVersion
                                      , boolean updateNeeded
                                      , String title
                                      , Keys keys) {
    String licenseKey = "";
    String registeredName = "";

    if (keys != null) {
      licenseKey = keys.getLicenseKey();
      registeredName = keys.getRegisteredName();
    }

    PnlVersioning pnlVersioning = new PnlVersioning(registeredName, licenseKey);
    pnlVersioning.setHeader(header);
    pnlVersioning.setInstalledVersion(installedVersion);
    pnlVersioning.setAvailableVersionList(this.availableVersionList);

    UpdateInfo updateInfo = new UpdateInfo();
    updateInfo.setPanel(pnlVersioning);
    updateInfo.setTitle(title);
    updateInfo.setUpdateNeeded(updateNeeded);
    updateInfo.setLatestVersion(this.getLatestVersion());
    updateInfo.setInstalledVersion(installedVersion);
    updateInfo.setForceDownload(pnlVersioning.hasForceDownload());

    return updateInfo;
  }

  /**
   * Return the available version list from the download server.
   *
   * @return The available version list from the download server.
   */
  public List<String> getAvailableVersionList() {
    return this.availableVersionList;
  }

  /**
   * Get the available versions of Fishbowl Inventory from the download server.
   *
   * @param keys
   *    The Fishbowl Inventory server's keys.
   */
  private void loadAvailableVersions(Keys keys) {
    // A trial, a missing key set, no network, or a list already fetched skips the request, so the
    // list is fetched at most once per instance.
    if (keys == null || keys.isTrial() || !Util.isEmpty(this.availableVersionList) || !Util.isNetworkActive()) {
      return;
    }

    // Format URL
    List<NameValuePair> paramList = new ArrayList<>();
    paramList.add(new BasicNameValuePair(KEY_VERSION, this.getInstalledVersion()));
    paramList.add(new BasicNameValuePair("lkey", keys.getLicenseKey()));

    // When the FishbowlDev environment variable is set to any value, even an empty one, the
    // request asks for dev builds.
    if (System.getenv("FishbowlDev") != null) {
      paramList.add(new BasicNameValuePair("dev", "true"));
    }

    //Making http request
    try {
      URIBuilder uriBuilder = new URIBuilder(URLConst.FB_AVAILABLE_VERSIONS.getUrl());
      uriBuilder.setParameters(paramList);
      URL url = uriBuilder.build().toURL();

      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(15 * 1000);
      connection.setReadTimeout(15 * 1000);
      connection.setRequestMethod("GET");
      connection.connect();

      // The list is replaced before reading, so a read failure partway through keeps the lines
      // already read and prevents any retry.
      this.availableVersionList = new LinkedList<>();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
        String inputLine = null;
        while ((inputLine = reader.readLine()) != null) {
          this.availableVersionList.add(inputLine);
        }
      }
    } catch (URISyntaxException | IOException e) {
      FBLogger.info(e.getMessage(), e);
    }
  }

  /**
   * Return the latest version of Fishbowl Inventory available on the download server.
   *
   * @return The latest version.
   */
  private String getLatestVersion() {
    // Determine Newest Version
    if (Util.isEmpty(this.availableVersionList)) {
      return "";
    }

    // The server lists the newest version first, optionally preceded by one "message=" line.
    String version = this.availableVersionList.get(0);

    if (version.startsWith("message=")) {
      if (this.availableVersionList.size() <= 1) {
        return "";
      }

      version = this.availableVersionList.get(1);
    }

    if (version.startsWith("force-")) {
      // Strips the "force-" marker; for example "force-16.2.20160101" becomes "16.2.20160101".
      version = version.substring(version.indexOf('-') + 1);
    }

    return version;
  }

  protected Properties installedVersionProperties;
  private List<String> availableVersionList;
  private String installedVersion;
}
