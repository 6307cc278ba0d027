/*
 * Downloads missing client files from a server into a temporary directory and then writes a list
 * of files to keep, reporting progress to a dialog. update() starts a worker thread that takes a
 * lock file and creates the directories. It compares the server's file list with the files under
 * lib, lib/dyn and plugins, fetches each missing file through the EVE manager and finally writes
 * FileList.txt. Server and client paths are both reduced to a form rooted at ROOT_DIR so they can
 * be compared as plain strings. Any failure is logged and passed to the dialog's cancel, and a
 * lock once held is released in the finally block.
 */
package com.peldatec.common.versioning;

import com.peldatec.client.common.EVEManager;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.util.KeyConst;
import com.peldatec.util.LockMutex;
import com.dortevia.util.logging.FBLogger;
import com.peldatec.eve.event.MesgConst;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class ClientUpdate
{
   /**
    * Two levels above the process working directory; every client path is built from this root.
    */
   public final static String ROOT_DIR = ".." + File.separator + "..";
   /**
    * Wiped and recreated at the start of each update; downloaded files and FileList.txt are
    * written here.
    */
   public final static String TEMP_UPDATE_DIR = ROOT_DIR + File.separator + "clientUpdateTemp";

   public final static String ERROR_FILE = "Could not retrieve the file";

   private EVEManager eveManager;
   /**
    * getClientFilePath expects each entry to contain a ../.. or ..\.. segment, with the
    * root-relative part following it.
    */
   private List<String> serverFileList;

   private DlgClientUpdate dlgClientUpdate;
   private String clientType;

   /**
    * Only stores its arguments and builds the dialog; nothing runs until update() is called.
    */
   public ClientUpdate(Frame owner, EVEManager eveManager, List<String> serverFileList, String type)
   {
      this.eveManager = eveManager;
      this.serverFileList = serverFileList;
      this.clientType = type;
      dlgClientUpdate = new DlgClientUpdate(owner);
   }

   /**
    * Runs the whole update on a thread named clientUpdate, then shows the dialog; the worker is
    * interrupted only if the dialog reports a cancel once setVisible returns.
    */
   public void update()
   {
      final Thread t = new Thread(() -> {
          LockMutex updateLock = null;
          try
          {
              updateLock = new LockMutex("update.lck");
              if( !updateLock.lock() )
              {
                  // Cleared so the finally block neither unlocks nor deletes a lock that this
                  // thread does not hold.
                  updateLock = null;
                  throw new InterruptedException("There is currently another update running. Please finish the update from the other open client.");
              }
              /*
               * waiting for one second in case there are several threads trying to get
               * the lock. Because the locking and unlocking is pretty fast there would never be a chance
               * for non locking threads to gain access to the lock
               * if the locking thread could just lock and unlock without any breaks.
               */
              TimeUnit.SECONDS.sleep(1);

              dlgClientUpdate.addProgressData("Creating temporary directories ...");
              // Must come before getFilesToUpdate, which throws if ROOT_DIR/plugins or
              // ROOT_DIR/lib/dyn is missing; createDirs creates both.
              createDirs();

              List<String> filesToUpdate = getFilesToUpdate();
              dlgClientUpdate.setProgressMax(filesToUpdate.size());
              dlgClientUpdate.addProgressData("Copying files (" + filesToUpdate.size() + ") ...");
              for (String filePath : filesToUpdate)
              {
                  getFileFromServer(filePath);
                  dlgClientUpdate.addProgressCount();
              }

              // Cancel is switched off once every file has been fetched, leaving only the file
              // list to write.
              dlgClientUpdate.setCanCancel(false);
              dlgClientUpdate.addProgressData("Preparing update ...");
              createKeepFileList();
              updateLock.unlock();
              dlgClientUpdate.addProgressData("Done!");
              dlgClientUpdate.setFinishable();
          }
          catch (Throwable e)
          {
            // Catches every failure, including the InterruptedException this class uses to carry
            // readable error messages, and hands it to the dialog.
            FBLogger.error(e.getMessage(), e);
            dlgClientUpdate.cancel(e);
          }
          finally
          {
              /*
              * make sure to unlock the lock
              */
              if( updateLock != null )
              {
            	  updateLock.unlock();
                  final File lockFile = new File( "update.lck");
                  /*
                   * the lock file may remain - delete it
                   */
                  if ( lockFile.exists() && !lockFile.delete() )
                  {
                	  // If the file cannot be removed now, the JVM is asked to delete it at exit.
                	  lockFile.deleteOnExit();
                  }
              }
          }
      }, "clientUpdate");

      t.start();
      dlgClientUpdate.setVisible(true);
      if (dlgClientUpdate.isCanceled())
        t.interrupt();
   }

   /**
    * Selects server files whose root-relative path is not among the client's files, so a file
    * present under the same name is not fetched again, except the updater, which always is.
    * Example on Unix: x/../../lib/a.jar becomes ../../lib/a.jar, matching a client file
    * /opt/c/bin/y/../../lib/a.jar reduced the same way.
    */
   private List<String> getFilesToUpdate() throws InterruptedException
   {
      List<String> fileToUpdateList = new ArrayList<String>();
      // Get list of client files to compare to files on the server
      List<String> clientFileList = getClientFiles();

      for (String serverFilePath : serverFileList)
      {
         String clientPath = getClientFilePath(serverFilePath, ROOT_DIR);

         // The updater itself is always fetched
         if (serverFilePath.contains("fb-updater-x") || !clientFileList.contains(clientPath))
         {
            fileToUpdateList.add(serverFilePath);
         }
      }
      return fileToUpdateList;
   }

   /**
    * Lists only the direct entries of each directory, without descending, so lib/dyn needs its own
    * call.
    */
   private List<String> getClientFiles() throws InterruptedException
   {
      List<String> clientFileList = new ArrayList<String>();
      clientFileList.addAll(getClientFiles("lib"));
      clientFileList.addAll(getClientFiles("lib" + File.separator + "dyn"));
      clientFileList.addAll(getClientFiles("plugins"));
      return clientFileList;
   }

   private List<String> getClientFiles(String directory) throws InterruptedException
   {
      String rootDir = ClientUpdate.ROOT_DIR + File.separator;
      File libDir = new File(rootDir + directory);
      // A missing directory aborts the whole update through this exception, whose message reaches
      // the dialog.
      if (libDir.exists() && libDir.isDirectory())
      {
         List<String> clientFileList = new ArrayList<String>();
         for (File file : libDir.listFiles())
         {
            String absolutePath = file.getAbsolutePath();
            // The absolute path still contains the ../.. from ROOT_DIR, which getClientFilePath
            // uses to cut it back to root-relative form.
            clientFileList.add(getClientFilePath(absolutePath, ROOT_DIR));
         }
         return clientFileList;
      }
      else
      {
         throw new InterruptedException("Unable to find the " + directory + " directory.");
      }
   }

   private void createDirs() throws IOException
   {
      createDir(ClientUpdate.TEMP_UPDATE_DIR, true);
      createDir(ClientUpdate.TEMP_UPDATE_DIR + File.separator + "lib", false);
      createDir(ClientUpdate.TEMP_UPDATE_DIR + File.separator + "lib" + File.separator + "dyn", false);
      createDir(ClientUpdate.TEMP_UPDATE_DIR + File.separator + "plugins", false);
      createDir(ClientUpdate.ROOT_DIR + File.separator + "plugins", false);
      createDir(ClientUpdate.ROOT_DIR + File.separator + "lib" + File.separator + "dyn", false);

   }

   /**
    * Uses mkdir rather than mkdirs, so the parent must already exist; that is why createDirs makes
    * the temp root before its children. With clearContents set, a non-empty directory is deleted
    * entirely and then recreated empty.
    */
   private void createDir(String path, boolean clearContents) throws IOException
   {
      File tempDir = new File(path);
      if (clearContents && tempDir.exists() && tempDir.list().length > 0)
         FileUtils.deleteDirectory(tempDir);

      if (!tempDir.exists())
      {
         if (!tempDir.mkdir())
            throw new IOException("Unable to create Directory " + tempDir.getAbsolutePath());
      }
   }

   private void getFileFromServer(String filePath) throws InterruptedException
   {
      // Checked before every file, so a cancel takes effect between downloads.
      if (dlgClientUpdate.isCanceled())
      {
         throw new InterruptedException();
      }
      EVEvent request = new EVEventImpl(eveManager.getSourceLocation("moduleCommander", "requestUpdateFile"), eveManager.getDestLocation("moduleCommander", "requestUpdateFile"),
              MesgConst.MSG_COMMAND, MesgConst.NORMAL);
      request.add(KeyConst.CLIENT_TYPE, this.clientType);
      request.add("requestUpdateFile", filePath);

      // A failed send, an exception reply, a null reply or an unusable payload all surface as
      // InterruptedException carrying ERROR_FILE and the path.
      if (!eveManager.send(request))
      {
         throw new InterruptedException(ClientUpdate.ERROR_FILE + " " + filePath + " from the server.");
      }

      EVEvent reply = eveManager.waitForReply("requestUpdateFile");
      if (reply != null)
      {
         if (reply.isMessageException())
         {
             throw new InterruptedException(ClientUpdate.ERROR_FILE + " " + filePath + " from the server.\n" + reply.getString("errorMessage"));
         }
         String newFileName = getClientFilePath(filePath, ClientUpdate.TEMP_UPDATE_DIR);
         File newFile = new File(newFileName);
         try {
             // Compares canonical paths, so a server path whose remainder climbs out of
             // TEMP_UPDATE_DIR, for instance through further .. segments, is refused before
             // anything is written.
             Path baseDir = new File(ClientUpdate.TEMP_UPDATE_DIR).getCanonicalFile().toPath();
             if (!newFile.getCanonicalFile().toPath().startsWith(baseDir))
             {
                 throw new InterruptedException(ClientUpdate.ERROR_FILE + " " + filePath + " from the server.");
             }
             // The reply carries either a path to an already downloaded file or the raw bytes
             if (reply.contains("requestRawUpdateFile"))
             {
                 // The payload is an already stored file, which is moved into place and replaces
                 // any earlier copy.
                 Path path = (Path)reply.getOddObject("requestRawUpdateFile");
                 Files.move(path, newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
             } else if(reply.contains("requestUpdateFile")) {
                 // Otherwise the bytes arrive inside the reply and are written out in a single
                 // call.
                 byte[] byteArray = reply.getObject("requestUpdateFile", byte[].class);
                 if(byteArray!=null){
                     try (FileOutputStream fos = new FileOutputStream(newFile)) {
                         fos.write(byteArray);
                     }
                 } else {
                     throw new InterruptedException(ClientUpdate.ERROR_FILE + " " + filePath + " from the server.");
                 }
             } else {
                 throw new InterruptedException(ClientUpdate.ERROR_FILE + " " + filePath + " from the server.");
             }
         } catch (IOException e) {
             // I/O errors are logged, then rethrown with the path so that update's single handler
             // reports them.
             FBLogger.error(e.getMessage(), e);
             throw new InterruptedException(ClientUpdate.ERROR_FILE + " " + filePath + " from the server.\n" + e.getMessage());
         }
      }
      else
      {
         throw new InterruptedException(ClientUpdate.ERROR_FILE + " " + filePath + " from the server.");
      }
   }

   /**
    * Keeps what follows the last ..\.. or ../.. marker and prefixes rootDir, turning both slash
    * kinds into the local separator. Example on Windows: C:\s\..\..\lib\a.jar with ROOT_DIR gives
    * ..\..\lib\a.jar.
    */
   private String getClientFilePath(String filePath, String rootDir)
   {
      // The backslash marker is tried first; the forward-slash one is used only when it is absent.
      int startIndex = filePath.lastIndexOf("..\\..");
      if (startIndex < 0)
      {
         startIndex = filePath.lastIndexOf("../..");
      }
      // Skips the five marker characters, leaving the leading separator that joins the rest to
      // rootDir.
      startIndex += 5;
      String fileName = filePath.substring(startIndex, filePath.length());

      // Use correct separator chars to be more compatible with different Operating Systems
      fileName = fileName.replace('\\', File.separatorChar);
      fileName = fileName.replace('/', File.separatorChar);

      return rootDir + fileName;
   }

   /**
    * Writes the canonical path of every server file, whether downloaded or already present, one
    * per line to FileList.txt in the temp directory, encoded with the platform default charset.
    */
   private void createKeepFileList() throws InterruptedException
   {
      File fileList = new File(ClientUpdate.TEMP_UPDATE_DIR + File.separator + "FileList.txt");
      try
      {
         try( FileOutputStream fos = new FileOutputStream(fileList) )
         {
             List<String> unchangedClientFileList = convertToClientPath();

             for (String filePath : unchangedClientFileList)
             {
                 File newFile = new File(filePath);

                 fos.write( (newFile.getCanonicalPath() + "\n").getBytes() );
             }
         }
      }
      catch (IOException e)
      {
          FBLogger.error(e.getMessage(), e);
         throw new InterruptedException(e.getMessage());
      }
   }

   /**
    * Maps all server paths, not only the fetched ones, to their ROOT_DIR form.
    */
   private List<String> convertToClientPath()
   {
      List<String> clientFileList = new ArrayList<String>();
      for (String serverFilePath : serverFileList)
      {
         clientFileList.add(getClientFilePath(serverFilePath, ClientUpdate.ROOT_DIR));
      }
      return clientFileList;
   }

   /**
    * Copies the whole file through memory, then deletes the source or, if that fails, schedules
    * its deletion at exit.
    */
   private void moveFile(File oldFile, File newFile) throws IOException
   {
      byte[] bytes = getBytesFromFile(oldFile);

      try( FileOutputStream fos = new FileOutputStream(newFile) )
      {
         fos.write(bytes);
      }

      // Delete the old File
      if (!oldFile.delete())
         oldFile.deleteOnExit();
   }

   /**
    * Reads the whole file into an array sized from its length at the time of the call.
    */
   public static byte[] getBytesFromFile(File file) throws IOException
   {
      long length = file.length();
      // The length is cast to int; files larger than Integer.MAX_VALUE are not supported.
      byte[] bytes = new byte[(int) length];
      try( InputStream is = new FileInputStream(file) )
      {
         // Read in the bytes
         int offset = 0;
         int numRead = 0;
         // read may return fewer bytes than requested, so the loop advances the offset until the
         // array is full or read returns -1 at end of stream.
         while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
         {
            offset += numRead;
         }
      }

      return bytes;
   }
}
