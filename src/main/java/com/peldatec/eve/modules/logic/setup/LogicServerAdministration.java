/*
 * Backs a server administration screen. It reads the connected sessions and two server settings,
 * writes those settings back, schedules a delayed restart of the server process, and resets the
 * account with id 1 to a default password. getData and saveData share state only through the
 * ServerProperties store. restartServer checks access and builds an OS-specific launch command
 * first. It then announces the shutdown and hands the wait, the launch and the JVM exit to a
 * background thread.
 */
package com.peldatec.eve.modules.logic.setup;

import com.peldatec.common.AccessRights;
import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ConnectionRowData;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.util.ServerProperties;
import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.logging.FBLogger;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.stereotype.Service;

@Service
public class LogicServerAdministration extends ImplController {

  private final LogicServer logicServer;

  /**
   * Spring supplies the LogicServer through this single constructor, and it provides the session
   * list and the broadcast channel.
   */
  public LogicServerAdministration(LogicServer logicServer) {
    this.logicServer = logicServer;
  }

  public Data getData() {
    List<ConnectionRowData> connectionList = logicServer.getConnectedUsers();
    // Boolean.parseBoolean reads a missing value or any text other than "true" (case ignored) as
    // false.
    boolean singleLogin = Boolean.parseBoolean(ServerProperties.getProperty(PropertyConst.SINGLE_LOGIN));
    int inactivityTimeout;
    try {
      // Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
      // a missing timeout also falls back to 0.
      inactivityTimeout = Integer.parseInt(ServerProperties.getProperty(PropertyConst.TIMEOUT));
    } catch (NumberFormatException e) {
      inactivityTimeout = 0;
    }
    return new Data(connectionList, singleLogin, inactivityTimeout);
  }

  public void saveData(boolean singleLogin, int inactivityTimeout) throws FBException {
    // Zero and negative values are rejected before any property is set, so a failing call leaves
    // the stored settings unchanged.
    if (inactivityTimeout <= 0) {
      throw new FBException("Timeout limit must be greater than zero.");
    }
    ServerProperties.setProperty(PropertyConst.SINGLE_LOGIN, Boolean.toString(singleLogin));
    ServerProperties.setProperty(PropertyConst.TIMEOUT, Integer.toString(inactivityTimeout));
    // Both values are set in memory first, then written out together.
    ServerProperties.saveProperties();
  }

  public void restartServer(int minutes) throws FBException {
    if (!hasAccess(AccessRights.SERVER_ADMINISTRATION_RESTART_SERVER)) {
      throw new FBException("Access denied. Action requires " + AccessRights.SERVER_ADMINISTRATION_RESTART_SERVER.getAccessRight() + " user right.");
    }

    SysUserFpo user = CacheListType.USER.getFbData(getUserID());
    FBLogger.message("Fishbowl Server restart initiated by username: " + user.getUserName());
    ProcessBuilder processBuilder;
    // The launcher is chosen and its executable checked here, before users are notified, so a
    // missing executable throws without any shutdown being announced.
    if (SystemUtils.IS_OS_WINDOWS) {
      processBuilder = restartServerWindows();
    } else if (SystemUtils.IS_OS_MAC) {
      processBuilder = restartServerMac();
    } else {
      processBuilder = restartServerLinux();
    }

    // Notify users that the server is restarting.
    String message = "The server will shutdown in " + minutes + " minutes.";
    FBLogger.message(message);
    logicServer.sendMessage(List.of(), message);

    // Running in a thread lets the call return at once; with minutes = 5 the thread sleeps five
    // minutes. An interrupt ends it without launching or exiting.
    new Thread(() -> {
      try {
        TimeUnit.MINUTES.sleep(minutes);
      } catch (InterruptedException e) {
        return;
      }

      try {
        Process proc = processBuilder.start();
        // Reading the error stream blocks until the launcher closes it. The exit below then runs
        // even if start threw IOException.
        proc.errorReader().lines().forEach(FBLogger::error);
      } catch (IOException e) {
        FBLogger.error(e.getMessage(), e);
      }

      System.exit(0);
    }).start();
  }

  private ProcessBuilder restartServerWindows() throws FBException {
    Path exe = Path.of("Fishbowl Server.exe");
    Path bat = Path.of("eve.bat");
    String executable;
    if (exe.toFile().exists()) {
      // START treats the first quoted argument as the window title, so a title precedes the quoted
      // path.
      executable = "START \"Fishbowl Server\" \"" + exe + "\"";
    } else if (bat.toFile().exists()) {
      executable = "START " + bat;
    } else {
      throw new FBException("Cannot find Fishbowl Server executable.");
    }

    // The 'timeout' command delays the start of the new Fishbowl Server while the current one exits.
    return new ProcessBuilder("cmd.exe", "/c", "timeout 3 & " + executable).inheritIO();
  }

  private ProcessBuilder restartServerMac() throws FBException {
    Path exe = Path.of("./Fishbowl Server.app");
    Path sh = Path.of("./eve.sh");
    String executable;
    if (exe.toFile().exists()) {
      // Each space or backslash is prefixed with a backslash so sh keeps the path as one word; for
      // example, "./a b" becomes "./a\ b".
      executable = "open " + exe.toString().replaceAll("[ \\\\]", "\\\\$0");
    } else if (sh.toFile().exists()) {
      executable = "sh " + sh;
    } else {
      throw new FBException("Cannot find Fishbowl Server executable.");
    }

    // 'nohup' will ensure the new Fishbowl Server is not terminated when the previous Fishbowl Server terminates.
    return new ProcessBuilder("sh", "-c", "nohup sleep 3 && " + executable + " &").inheritIO();
  }

  private ProcessBuilder restartServerLinux() throws FBException {
    Path exe = Path.of("./Fishbowl Server");
    Path sh = Path.of("./eve.sh");
    String executable;
    if (exe.toFile().exists()) {
      executable = "sh " + exe.toString().replaceAll("[ \\\\]", "\\\\$0");
    } else if (sh.toFile().exists()) {
      executable = "sh " + sh;
    } else {
      throw new FBException("Cannot find Fishbowl Server executable.");
    }

    // 'nohup' will ensure the new Fishbowl Server is not terminated when the previous Fishbowl Server terminates.
    return new ProcessBuilder("sh", "-c", "nohup sleep 3 && " + executable + " &").inheritIO();
  }

  @FbTransactional
  public void resetAdminPassword() throws FBException {
    // The account with id 1 is treated as the admin account.
    SysUserFpo adminUser = getSysUserRepository().findById(1);
    if (adminUser == null) {
      throw new FBException("Admin user is missing");
    }

    LogicUser.updatePassword(adminUser, "admin");
    // The MFA secret is cleared and the bypass counter zeroed along with the password, and all
    // three are persisted by the single save below.
    adminUser.setMfaSecret("");
    adminUser.setMfaBypassCounter(0);
    getSysUserRepository().save(adminUser);
    FBLogger.message("Admin Password has been reset");
  }

  public record Data(List<ConnectionRowData> connectionList, boolean singleLogin, int inactivityTimeout) {

  }
}
