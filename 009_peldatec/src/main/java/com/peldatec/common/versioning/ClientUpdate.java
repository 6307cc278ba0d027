package com.peldatec.common.versioning;

import com.peldatec.client.common.EVEManager;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.util.KeyConst;
import com.peldatec.util.LockMutex;
import com.dortevia.util.logging.FBLogger;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class ClientUpdate
{
   /** Root directory for all the updated files. */
   public static final String ROOT_DIR = ".." + File.separator + "..";

   /** Folder name in which all the updated files are stored */
   public static final String TEMP_UPDATE_DIR = ROOT_DIR + File.separator + "clientUpdateTemp";

   /** Error message returned in exception if it cannot find the file in server. */
   public static final String ERROR_FILE = "Could not retrieve the file";

   /** Reference to the EVEManager passed from calling client */
   private EVEManager eveManager;

   /**
    * List of the files whose path is relative to the root folder.
    * The root folder is computed before by finding last instance of "..\.." path.
    */
   private List<String> serverFileList;

   /** Progress Window, used to update the user about the finishing status of the update. */
   private DlgClientUpdate dlgClientUpdate;

   /** String specifying the client type */
   private String clientType;

   /**
    * Constructor. Sets the class members with their corresponding values.
    * 
    * @param owner  the application frame.
    * @param eveManager  EVEManager reference of the caller client.
    * @param serverFileList  List of all the server files to update.
    */
   public ClientUpdate(Frame owner, EVEManager eveManager, List<String> serverFileList, String type)
   {
      this.eveManager = eveManager;
      this.serverFileList = serverFileList;
      clientType = type;
      dlgClientUpdate = new DlgClientUpdate(owner);
   }

   /**
    * Initiates the update of the client in a new Thread.
    */
   public void update()
   {
      // Put this procedure in a new Thread so it won't freeze rest of the client
      Thread t = new Thread(() ->
      {
         // The lock file keeps two clients from updating at once; once this client holds it, the
         // finally block removes it even after failure.
         LockMutex updateLock = null;
         boolean locked = false;

         try
         {
            // Ensure only one update runs at one time
            updateLock = new LockMutex("update.lck");
            if (!updateLock.lock())
            {
               throw new InterruptedException("There is currently another update running. Please finish the update from the other open client.");
            }
            locked = true;

            // Create Temp Directory after a short delay
            TimeUnit.SECONDS.sleep(1);
            dlgClientUpdate.addProgressData("Creating temporary directories ...");
            createDirs();

            // Copy over files from Server
            List<String> filesToUpdate = getFilesToUpdate();
            dlgClientUpdate.setProgressMax(filesToUpdate.size());
            dlgClientUpdate.addProgressData("Copying files (" + filesToUpdate.size() + ") ...");

            for (String filePath : filesToUpdate)
            {
               getFileFromServer(filePath);
               dlgClientUpdate.addProgressCount();
            }

            // Disable cancelling and write the list of files to keep
            dlgClientUpdate.setCanCancel(false);
            dlgClientUpdate.addProgressData("Preparing update ...");

            createKeepFileList();

            // Unlocking again in the finally block must be tolerated by LockMutex.
            updateLock.unlock();

            dlgClientUpdate.addProgressData("Done!");
            dlgClientUpdate.setFinishable();
         }
         catch (Throwable e)
         {
            // Any failure, including cancellation raised as InterruptedException, ends in
            // dlgClientUpdate.cancel with the cause.
            FBLogger.error(e.getMessage(), e);
            dlgClientUpdate.cancel(e);
         }
         finally
         {
            if (updateLock != null)
            {
               updateLock.unlock();
            }

            File lockFile = new File("update.lck");

            // If the lock file cannot be deleted now, it is removed when the JVM exits so the next
            // update is not blocked.
            if (locked && lockFile.exists() && !lockFile.delete())
            {
               lockFile.deleteOnExit();
            }
         }
      }, "clientUpdate");

      // Launch Progress Window and start new thread.
      t.start();
      // The dialog is shown after the thread starts, so progress calls may arrive before it is
      // visible.
      dlgClientUpdate.setVisible(true);
   }

   /**
    * Gets the list of files to copy. If files in server don't exist
    * in client, are marked for copy. If the file is part of fb-updater
    * jar, it is also marked to copy
    *
    * @return list of file paths to download from server.
    * @throws  InterruptedException  When it cannot find update directories.
    */
   private List<String> getFilesToUpdate() throws InterruptedException
   {
      List<String> fileToUpdateList = new ArrayList<String>();
      List<String> clientFileList = getClientFiles();

      for (String serverFilePath : serverFileList)
      {
         String clientPath = getClientFilePath(serverFilePath, ROOT_DIR);

         // Copy if the file is missing in the client or is part of fb-updater jar
         if (serverFilePath.contains("fb-updater-x") || !clientFileList.contains(clientPath))
         {
            fileToUpdateList.add(serverFilePath);
         }
      }

      return fileToUpdateList;
   }

   /**
    * Gets the list of names of the files currently
    * in client. The search is done in "lib" and "plugins" directory.
    *
    * @return List of the paths relative to root folder.
    * @throws InterruptedException  When it cannot find update directories.
    */
   private List<String> getClientFiles() throws InterruptedException
   {
      List<String> clientFileList = new ArrayList<String>();
      clientFileList.addAll(getClientFiles("lib"));
      clientFileList.addAll(getClientFiles("plugins"));
      return clientFileList;
   }

   /**
    * Gets the list of all the files in the given directory.
    * The files paths are compared to ROOT_DIR to get the
    * relative path.
    *
    * @param   directory  the directory
    *
    * @return  List of the paths relative to ROOT_DIR
    *
    * @throws  InterruptedException  When ROOT_DIR/directory does not exist.
    */
   private List<String> getClientFiles(String directory) throws InterruptedException
   {
      String rootDir = ROOT_DIR + File.separator;
      File libDir = new File(rootDir + directory);

      // Make sure the directory exists.
      if (libDir.exists() && libDir.isDirectory())
      {
         List<String> clientFileList = new ArrayList<String>();

         // listFiles is not recursive, so only top-level entries are compared.
         for (File file : libDir.listFiles())
         {
            String absolutePath = file.getAbsolutePath();
            clientFileList.add(getClientFilePath(absolutePath, ROOT_DIR));
         }

         return clientFileList;
      }

      // A missing lib or plugins directory aborts the whole update.
      throw new InterruptedException("Unable to find the " + directory + " directory.");
   }

   /**
    * Creates all the neccessary directories to hold the files from the server.
    * Deletes all existing contents of the temporary update directory.
    *
    * @throws  IOException  When it cannot delete an existing file or create a new directory
    */
   private void createDirs() throws IOException
   {
      // Only the top temporary directory is emptied first; the subfolders are then recreated
      // inside it.
      createDir(TEMP_UPDATE_DIR, true);
      createDir(TEMP_UPDATE_DIR + File.separator + "lib", false);
      createDir(TEMP_UPDATE_DIR + File.separator + "plugins", false);
      createDir(ROOT_DIR + File.separator + "plugins", false);
   }

   /**
    * Creates a directory in given path. If it already exists and clearContents
    * is set, delete all the contents of the directory.
    *
    * @param  path  Path to the directory to create.
    * @param clearContents  Whether or not existing contents should be deleted.
    * @throws  IOException  if an existing file cannot be deleted or the directory cannot be created.
    */
   private void createDir(String path, boolean clearContents) throws IOException
   {
      File tempDir = new File(path);

      // If it exists, delete all the contents.
      if (clearContents && tempDir.exists() && tempDir.list().length > 0)
      {
         FileUtils.deleteDirectory(tempDir);
      }

      // mkdir creates just one level, so parents must exist; createDirs orders the calls to ensure
      // that.
      if (!tempDir.exists() && !tempDir.mkdir())
      {
         throw new IOException("Unable to create Directory " + tempDir.getAbsolutePath());
      }
   }

   /**
    * Requests the file from server. Once the file is obtained, the method
    * saves the file in a temporary directory with exactly the same file
    * structure.
    *
    * @param   filePath  the file path
    *
    * @throws  InterruptedException  if the procedure has been canceled or could not get the
    * file for some reason.
    */
   private void getFileFromServer(String filePath) throws InterruptedException
   {
      if (dlgClientUpdate.isCanceled())
      {
         throw new InterruptedException();
      }

      // Create update request and send it to the server.
      EVEvent request = new EVEventImpl(eveManager.getSourceLocation("moduleCommander", "requestUpdateFile"),
         eveManager.getDestLocation("moduleCommander", "requestUpdateFile"), 105, 1);
      request.add(KeyConst.CLIENT_TYPE, clientType);
      request.add("requestUpdateFile", filePath);

      if (!eveManager.send(request))
      {
         throw new InterruptedException(ERROR_FILE + " " + filePath + " from the server.");
      }

      // Wait for the server's reply
      EVEvent reply = eveManager.waitForReply("requestUpdateFile");

      if (reply == null)
      {
         throw new InterruptedException(ERROR_FILE + " " + filePath + " from the server.");
      }

      // Check for exception
      if (reply.isMessageException())
      {
         throw new InterruptedException(ERROR_FILE + " " + filePath + " from the server.\n" + reply.getString("errorMessage"));
      }

      // Get reply event and save the file
      String newFileName = getClientFilePath(filePath, TEMP_UPDATE_DIR);
      File newFile = new File(newFileName);

      // Rejects server paths that resolve outside the temporary directory after normalization, for
      // example one holding extra "..", and the directory itself.
      if (!isInsideDir(newFile, new File(TEMP_UPDATE_DIR)))
      {
         throw new InterruptedException(ERROR_FILE + " " + filePath + " from the server.");
      }

      byte[] byteArray = reply.getObject("requestUpdateFile", byte[].class);

      try (FileOutputStream fos = new FileOutputStream(newFile))
      {
         fos.write(byteArray);
      }
      catch (IOException e)
      {
         FBLogger.error(e.getMessage(), e);
         throw new InterruptedException(ERROR_FILE + " " + filePath + " from the server.\n" + e.getMessage());
      }
   }

   /**
    * Checks whether the given file lies below the given directory.
    *
    * @param   file  the file to check
    * @param   dir   the directory that must contain the file
    *
    * @return  true if the normalized file path is inside the directory.
    */
   private static boolean isInsideDir(File file, File dir)
   {
      Path base = dir.getAbsoluteFile().toPath().normalize();
      Path target = file.getAbsoluteFile().toPath().normalize();
      // startsWith on Path compares whole name elements, so "clientUpdateTempX" is not inside
      // "clientUpdateTemp".
      return target.startsWith(base) && !target.equals(base);
   }

   /**
    * Gets the file path of the given file relative to the given root path.
    * Relative path is computed by finding last repitition of "..\.."  and
    * taking substring from that point to end of the string. All the "\" are
    * converted to File.saparatorChar.
    *
    * @param   filePath        Absolute path of the file to be processed
    * @param   rootDir         The root path of the file.
    *
    * @return  relative path of the filePath in the given root.
    */
   private String getClientFilePath(String filePath, String rootDir)
   {
      // Uses the last "..\.." or "../.." marker; 5 is the marker length. Example:
      // "C:\a\..\..\lib\x.jar" becomes rootDir + "\lib\x.jar". With no marker, startIndex becomes
      // -1 + 5 = 4 and the first four characters are dropped.
      int startIndex = filePath.lastIndexOf("..\\..");

      if (startIndex < 0)
      {
         startIndex = filePath.lastIndexOf("../..");
      }

      startIndex += 5;
      String fileName = filePath.substring(startIndex, filePath.length());
      fileName = fileName.replace('\\', File.separatorChar); //Replace windows sep by current sep
      fileName = fileName.replace('/', File.separatorChar); //Replace unix-linx sep by current sep
      return rootDir + fileName;
   }

   /**
    * Creates a file (FileList.txt) in the temporary update directory
    * containing the canonical client paths of all the server files.
    *
    * @throws  InterruptedException  if unable to create the file or writing to file.
    */
   private void createKeepFileList() throws InterruptedException
   {
      // Lists every server file by its resolved client path, not only the downloaded ones, so
      // files not named here can be told apart from ones to keep.
      File fileList = new File(TEMP_UPDATE_DIR + File.separator + "FileList.txt");

      try (FileOutputStream fos = new FileOutputStream(fileList))
      {
         List<String> unchangedClientFileList = convertToClientPath();

         for (String filePath : unchangedClientFileList)
         {
            File newFile = new File(filePath);
            // Uses the platform default charset with "\n" line endings.
            fos.write((newFile.getCanonicalPath() + "\n").getBytes());
         }
      }
      catch (IOException e)
      {
         FBLogger.error(e.getMessage(), e);
         throw new InterruptedException(e.getMessage());
      }
   }

   /**
    * Converts the server's file path to client file paths
    * by finding the rootDir using getClientFilePath() method.
    *
    * @return List of the converted file paths.
    */
   private List<String> convertToClientPath()
   {
      List<String> clientFileList = new ArrayList<String>();

      for (String serverFilePath : serverFileList)
      {
         clientFileList.add(getClientFilePath(serverFilePath, ROOT_DIR));
      }

      return clientFileList;
   }

   /**
    * Moves the given file to new location by recreating the file
    * in the new location and deleting the old file.
    *
    * @param   oldFile         File to be moved
    * @param   newFile         Location of the new file
    *
    * @throws  IOException  if it could not read the old file or write to the new file
    */
   private void moveFile(File oldFile, File newFile) throws IOException
   {

      byte[] bytes = getBytesFromFile(oldFile);

      try (FileOutputStream fos = new FileOutputStream(newFile))
      {
         fos.write(bytes);
      }

      // If moved successfully, then remove old contents
      if (!oldFile.delete())
      {
         oldFile.deleteOnExit();
      }
   }

   /**
    * Returns a byte array containing the contents of the given file.
    *
    * @param   file the file
    *
    * @return  a byte array containing the contents of the input file
    * @throws  IOException  When the file contents contain errors.
    */
   public static byte[] getBytesFromFile(File file) throws IOException
   {

      // Get the size of the file
      long length = file.length();

      // Create the byte array to hold the data
      byte[] bytes = new byte[(int)length];

      try (InputStream is = new FileInputStream(file))
      {
         int offset = 0;
         int numRead = 0;

         // read may return fewer bytes than asked, so it loops until the array is full or the
         // stream ends; a shorter file leaves trailing zeros.
         while ((offset < bytes.length) && ((numRead = is.read(bytes, offset, bytes.length - offset)) >= 0))
         {
            offset += numRead;
         }
      }

      return bytes;
   }
}
