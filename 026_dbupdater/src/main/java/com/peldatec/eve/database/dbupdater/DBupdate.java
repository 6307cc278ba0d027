/*
 * Brings a database up to the current schema version. updateDatabase may first ask for
 * confirmation and copy the database file to a timestamped backup. It then picks a target: the
 * source itself for Firebird, or otherwise a new Firebird database built from the schema file.
 * update loads the IVersionUpdate classes listed in dbupdate.properties, keys each by the version
 * it starts from, and runs them as a chain from currentVersion, writing each new version into the
 * target. On failure the backup is copied back and the process either exits or returns 0, which
 * also means cancel.
 */
package com.peldatec.eve.database.dbupdater;

import com.peldatec.eve.ServerProperties;
import com.peldatec.eve.database.control.DBStartupFactory;
import com.peldatec.eve.database.control.DatabaseBase;
import com.peldatec.eve.database.control.Firebird;
import com.peldatec.eve.database.dbselecttool.DBSelectionIO;
import com.peldatec.eve.database.dbselecttool.DatabaseSettings;
import com.peldatec.eve.database.util.DBImportExport;
import com.peldatec.eve.database.util.DBUtil;
import com.peldatec.jdbm.DBManager;
import com.peldatec.security.Encryptor;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.util.PropertyConst;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.commons.io.CopyUtils;

/**
 * Updates a database to the current schema version by running each version update in turn. Old 4.x versions are included.
 *
 */
public class DBupdate {
	/**
	 * Starting key for the update chain; if no loaded update starts from this version, nothing
	 * runs and this value is returned unchanged.
	 */
	private int currentVersion = 0;
	private Encryptor encryptor = null;
	/**
	 * Base database name, read once at construction and reused for backup file names and, with
	 * ".fdb" added, for the new Firebird database.
	 */
	private String dbName = null;
	/**
	 * Schema definition file: its parent directory is handed to each version update, and the file
	 * itself drives database creation and the final dbGenUpdate.
	 */
	private File schemaFile = null;
	private Logger logger = Logger.getLogger(getClass().getName());
	private DBSelectionIO dbSelectionIO = null;

	/**
	 * Property values are copied into fields here, so later ServerProperties changes, such as
	 * those made by setupNewDatabase, do not change dbName or schemaFile.
	 */
	public DBupdate(int currentVersion) {
		encryptor = Encryptor.getInstance(24, 11);
		dbName = ServerProperties.getProperty(PropertyConst.DB_NAME);
		schemaFile = new File(ServerProperties.getProperty(PropertyConst.DB_SCHEMA));
		this.currentVersion = currentVersion;
		// Backups and temporary SQL exports all go into this directory, so it is created if
		// absent; the result of mkdir is not checked.
		File oldDir = new File(DatabaseBase.DATA_LOCATION + DatabaseBase.TEMP_DB_DIR);
		if (!oldDir.exists()) {
			try {
				oldDir.mkdir();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		dbSelectionIO = new DBSelectionIO();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private int update(DBManager sourceDB, DBManager targetDB) {
		try {
			// Keyed by the version an update starts from, so the loop below can follow each
			// update's new version to the next one.
			Map<Integer, IVersionUpdate> updateFiles = new HashMap<Integer, IVersionUpdate>();
			Properties props = new Properties();
			String packge = VersionUpdate.class.getPackage().getName();
			// The resource sits beside the update classes; each property value is a class name
			// relative to this package, and the property keys are not used.
			String path = "/" + packge.replace('.', '/') + "/dbupdate.properties";
			props.load(getClass().getResourceAsStream(path));
			Enumeration elements = props.elements();
			while (elements.hasMoreElements()) {
				String className = packge + "." + elements.nextElement();
				Class<?> loadedClass = getClass().getClassLoader().loadClass(className);
				IVersionUpdate vu = (IVersionUpdate) loadedClass.newInstance();
				Integer fromVersion = vu.getOldVersion();
				// Two updates from the same version would make the chain ambiguous; the exception
				// reaches the outer catch and the method returns 0.
				if (updateFiles.containsKey(fromVersion)) {
					throw new Exception("Update from " + fromVersion.toString() + " already exist.");
				}
				updateFiles.put(fromVersion, vu);
				// for 4.x, properties file needs to have unique entries, and we
				// add the second part here
				if (fromVersion.intValue() == 4) {
					// A database at version 5 therefore runs the same update object as one at
					// version 4.
					fromVersion = 5;
					updateFiles.put(fromVersion, vu);
				}
			}
			// A Firebird source is also the target, and its current connection is closed before
			// any update runs.
			if (sourceDB.getDBType().equals("firebird"))
				sourceDB.getConnection().close();
			targetDB.reindexAll();
			String preStr = "\n\n\n****************************************************\nUpdating Fishbowl Inventory to Database Version ";
			String postStr = "\n****************************************************\n";
			// Trace: with currentVersion 44 and updates keyed 44→45 and 45→46, both run, start
			// becomes 46, no key 46 exists, and 46 is returned.
			Integer start = currentVersion;
			while (updateFiles.containsKey(start)) {
				IVersionUpdate vu = updateFiles.get(start);
				logger.info(preStr + (start.intValue() + 1) + postStr);
				vu.init(sourceDB, targetDB, dbName);
				// A nonzero result stops the chain before this step's version is written, so the
				// target keeps the last version recorded.
				if (vu.update(schemaFile.getParent()) != 0) {
					// something bad happened.
					return 0; // assume failure.
				}
				try {
					DBUtil.updateDBVersion(targetDB, vu.getNewVersion(), vu.getFBVersion());
				} catch (SQLException e) {
					// A failed version write gets one retry after an attempt to add the
					// dateUpdated column; a second SQLException reaches the outer catch and the
					// method returns 0.
					try {
						DBUtil.addColumn(targetDB, "DatabaseVersion", "dateUpdated", "TIMESTAMP DEFAULT null");
					} catch (Exception e2) {
						// ignore, maybe the column already exists
					}
					DBUtil.updateDBVersion(targetDB, vu.getNewVersion(), vu.getFBVersion());
				}
				start = vu.getNewVersion();
			}
			targetDB.reindexAll();

			return start; // return the new version number
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0; // assume failure
	}

	/**
	 * If path + fileName exist, rename it to path + fileName + ".old"
	 * 
	 * @param path
	 * @param fileName
	 */
	private void existingBackupChecks(String path, String fileName) {
		try {
			File f = new File(path + fileName);
			if (f.exists()) {
				File old = new File(path + fileName + ".old");
				// An existing .old file is never overwritten; in that case the file stays under
				// its own name, and a failed rename is ignored.
				if (!old.exists())
					f.renameTo(old);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 
	 * @param urlStr
	 * @return the database file path
	 * 
	 *         <pre>
	 * example:
	 * 
	 * IN:  jdbc:firebirdsql://localhost:3050//home/fb/databases/fishbowl.fdb
	 * OUT: /home/fb/databases/fishbowl.fdb
	 *         </pre>
	 */
	private String getDBFilenameFromURL(String urlStr) {
		// Trace with the javadoc URL: the 17-character prefix plus 2 for "//" leaves
		// "localhost:3050//home/fb/databases/fishbowl.fdb"; its first '/' is at index 14, so
		// substring(15) keeps "/home/fb/databases/fishbowl.fdb".
		int offset = "jdbc:firebirdsql:".length();
		offset += 2;
		String filename = urlStr.substring(offset); // <= skip the host section
		// look for the first '/', then the first '\'
		int id = filename.indexOf('/');
		// An index of 0 or -1 falls back to a backslash; if that is also missing, id is -1 and the
		// whole remainder is returned.
		if (id <= 0)
			id = filename.indexOf('\\');
		filename = filename.substring(id + 1);
		return filename;
	}

	/**
	 * Converts a database version to the current version
	 * 
	 * @param sourceDB
	 * @param autoUpdate
	 * @return version number
	 */
	public int updateDatabase(DBManager sourceDB, boolean autoUpdate) {
		String updateMessage;
		String updateTitle;
		int choice;
		// With autoUpdate no dialog appears, and because copyFiles then receives false, neither
		// the file backup nor any later restore copy happens.
		if (!autoUpdate) {
			updateMessage = "Fishbowl Inventory is about to perform an update of your database. \n";
			updateMessage += "This process may last anywhere from several minutes to several hours\n";
			updateMessage += "depending upon the size of your database. \n\n";
			updateMessage += "WARNING: Do not terminate or exit the server process during the \n";
			updateMessage += "database update or your database will be left in an indeterminate state. \n\n";
			updateMessage += "The update will begin when this dialog box is closed. \n\n";

			updateTitle = "Fishbowl Inventory Database Update";
			choice = JOptionPane.showConfirmDialog(UtilGui.getParentFrame(), updateMessage, updateTitle,
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		} else {
			choice = JOptionPane.OK_OPTION;
		}
		// Cancelling or closing the dialog returns 0, the same value callers get on failure.
		if (choice != JOptionPane.OK_OPTION) {
			return 0; // assume Cancel
		}
		boolean databaseChange = false;
		System.out.println("Backing up current working database...");
		existingBackupChecks(DatabaseBase.DATA_LOCATION + DatabaseBase.TEMP_DB_DIR, dbName + "2.sql");
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");

		// The original file path is parsed from the source URL, so this relies on the Firebird URL
		// layout that getDBFilenameFromURL handles.
		String orgDBFileName = getDBFilenameFromURL(sourceDB.getUrl());
		// The name follows dbName.yyyy.MM.dd.HH.mm.ss.fdb, so runs started in different seconds
		// get separate backup files.
		String backupDBFileName = DatabaseBase.DATA_LOCATION + DatabaseBase.TEMP_DB_DIR + dbName + "."
				+ sdf.format(now) + ".fdb";
		copyFiles(orgDBFileName, backupDBFileName, !autoUpdate);

		boolean makeSQLBackup = false;
		if (makeSQLBackup) {
			if (DBImportExport.exportDB(sourceDB, schemaFile.getAbsolutePath(),
					DatabaseBase.DATA_LOCATION + DatabaseBase.TEMP_DB_DIR + dbName + ".sql" + "." + sdf.format(now))) {
				logger.info("(OK)");
			} else {
				logger.severe("ERROR backing up current database.  Restoring original database.");
				copyFiles(backupDBFileName, orgDBFileName, !autoUpdate);
				System.exit(1);
			}
		}
		// Startup helper for the source's database type; it is passed on only to changeDatabase.
		DatabaseBase db = DBStartupFactory.getDBStartup(sourceDB.getDBType());

		// non-Firebird databases get a new Firebird database that is created and updated;
		// for Firebird, the source database itself is updated to the latest version
		DBManager targetDB = null;
		try {
			// A non-Firebird source gets a new Firebird database named dbName + ".fdb", built from
			// the schema file before update runs against both databases.
			if (!sourceDB.getDBType().equals("firebird")) {
				System.out.println("Creating Updated Databsae...");
				databaseChange = true;
				Firebird fb = (Firebird) Firebird.getInstance();
				targetDB = fb.createDatabase(dbName + ".fdb");
				// If creating or building the new database fails, the backup is restored and the
				// process exits with status 1.
				if (targetDB == null) {
					copyFiles(backupDBFileName, orgDBFileName, !autoUpdate);
					System.exit(1);
				}
				if (DBImportExport.dbCreate(targetDB, schemaFile)) {
					logger.info("(OK)");
				} else {
					logger.severe("ERROR creating a temporary database");
					targetDB.close();
					sourceDB.close();
					copyFiles(backupDBFileName, orgDBFileName, !autoUpdate);
					System.exit(1);
				}
			} else {
				targetDB = sourceDB;
			}

			System.out.println("Converting database...");
			int ret = update(sourceDB, targetDB);
			// A result of 0 means a version update failed or threw; the connections are closed,
			// the backup is restored and the process exits.
			if (ret == 0) {
				logger.severe("ERROR converting database");
				targetDB.close();
				sourceDB.close();
				copyFiles(backupDBFileName, orgDBFileName, !autoUpdate);
				System.exit(1);
			}
			logger.info("(OK)");

			// databaseChange is set only on the non-Firebird path, where the old engine is stopped
			// and the server settings are switched to the new database.
			if (databaseChange == false && sourceDB != targetDB) {
				changeDatabase(sourceDB, targetDB, db);
			} else {
				if (sourceDB != targetDB) {
					System.out.println("Shutting down old database...");
					// A separate startup helper for the source type is obtained just to stop the
					// old engine and remove its hook.
					DatabaseBase oldDB = DBStartupFactory.getDBStartup(sourceDB.getDBType());
					if (oldDB == null) {
						logger.warning("ERROR in database shutdown");
					} else {
						oldDB.stopDatabase();
						oldDB.removeHook();
						logger.info("(OK)");
					}
					if (databaseChange) {
						setupNewDatabase(targetDB);
					}
				}
			}
			// dbGenUpdate runs after the whole chain, against whichever database is the target.
			DBImportExport.dbGenUpdate(targetDB, schemaFile);
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			copyFiles(backupDBFileName, orgDBFileName, !autoUpdate);
			return 0;
		}

	}

	/**
	 * When doCopy is false this does nothing, which is how autoUpdate runs skip both backup and
	 * restore; any copy error logs and ends the process with status 1.
	 */
	private void copyFiles(String srcFilename, String dstFilename, boolean doCopy) {
		if (!doCopy)
			return;
		System.out.println("Copying " + srcFilename + " to " + dstFilename);
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(srcFilename);
			fos = new FileOutputStream(dstFilename);
			CopyUtils.copy(fis, fos);
		} catch (Exception e) {
			logger.severe("ERROR copying the database file: " + e.getMessage());
			System.exit(1);
		} finally {
			try {
				if (fis != null)
					fis.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Export, delete, recreate and import run in that order: the target is exported to
	 * tempData.sql before the temporary and original databases are deleted, then the original is
	 * recreated empty from the schema and the SQL is imported. A failed delete only logs a
	 * warning, but any other failure exits the process.
	 */
	private void changeDatabase(DBManager sourceDB, DBManager targetDB, DatabaseBase db) {
		// reimport old data
		System.out.println("Reimporting data back into original database...");
		if (!DBImportExport.exportDB(targetDB, schemaFile.getAbsolutePath(),
				DatabaseBase.DATA_LOCATION + DatabaseBase.TEMP_DB_DIR + "tempData" + ".sql")) {
			logger.severe("ERROR exporting temporary database");
			System.exit(1);
		}
		if (!db.deleteTempDatabase(targetDB)) {
			logger.warning("Error removing temporary database.");
		}
		logger.info("temp database deleted");
		if (!db.deleteDatabase(sourceDB, dbName)) {
			logger.warning("ERROR removing main database");
		}
		logger.info("main database deleted");

		if (!DBImportExport.noInsertDBCreate(sourceDB, ServerProperties.getProperty(PropertyConst.DB_SCHEMA))) {
			logger.severe("ERROR recreating empty current database");
			System.exit(1);
		}
		if (!DBImportExport.importDB(sourceDB,
				DatabaseBase.DATA_LOCATION + DatabaseBase.TEMP_DB_DIR + "tempData" + ".sql")) {
			logger.severe("ERROR importing updated data");
			System.exit(1);
		}
		logger.info("(OK)");
	}

	/**
	 * for non-firebird DB, setup the new database for server and update dbsettings.xml
	 * @param targetDB
	 * @throws Exception
	 */
	private void setupNewDatabase(DBManager targetDB) throws Exception {
		// The current alias must have an entry in dbsettings.xml, since its settings object is
		// changed in place. Each value goes both into ServerProperties and into that entry. The
		// password is stored encrypted, the port comes from the update port, and the file is
		// written back at the end.
		Map databases = dbSelectionIO.readXML("dbsettings.xml");
		String current = dbSelectionIO.getCurrentDBAlias();
		DatabaseSettings dbSetting = (DatabaseSettings) databases.get(current);
		ServerProperties.setProperty(PropertyConst.DB_DRIVER, targetDB.getDriver());
		dbSetting.setDriver(targetDB.getDriver());
		ServerProperties.setProperty(PropertyConst.DB_ENGINE, targetDB.getDBType());
		dbSetting.setDbtype(targetDB.getDBType());
		ServerProperties.setProperty(PropertyConst.DB_NAME, dbName + ".fdb");
		dbSetting.setInternalDBName(dbName + ".fdb");
		String updatePort = ServerProperties.getProperty(PropertyConst.UPDATE_PORT);
		ServerProperties.setProperty(PropertyConst.DB_PORT, updatePort);
		dbSetting.setPort(updatePort);
		ServerProperties.setProperty(PropertyConst.DB_URL, targetDB.getUrl());
		dbSetting.setUrl(targetDB.getUrl());
		ServerProperties.setProperty(PropertyConst.DB_USER, targetDB.getUserName());
		dbSetting.setUsername(targetDB.getUserName());
		ServerProperties.setProperty(PropertyConst.DB_PASSWORD, encryptor.encrypt(targetDB.getPassword()));
		dbSetting.setPassword(encryptor.encrypt(targetDB.getPassword()));
		ServerProperties.setProperty(PropertyConst.DB_MANAGER, targetDB.getManagerName());
		ServerProperties.setProperty(PropertyConst.DB_INTERNAL, true);
		dbSetting.setDbManager(targetDB.getManagerName());
		dbSelectionIO.writeXML("dbsettings.xml");
	}

}
