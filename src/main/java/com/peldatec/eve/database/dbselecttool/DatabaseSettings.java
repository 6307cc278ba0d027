/*
 * Plain holder for one database's settings as read from or written to the old selection file.
 * Every setter stores what it is given, null included, with no checks or conversion. The password
 * is never decrypted here, and the port stays the text the file held.
 */
package com.peldatec.eve.database.dbselecttool;

/**
 * <p>
 * One database of the old database selection file (dbsettings.xml): the driver, engine, address
 * and login the server used to reach it. The legacy database updater records a converted database
 * here; the current list of databases is kept by {@link com.peldatec.eve.database.DatabaseSettings}.
 * </p>
 */
public class DatabaseSettings
{
   /**
    * Each field is null until its setter is called.
    */
   private String driver;
   private String dbtype;
   private String url;
   private String internalDBName;
   /**
    * Kept as text, so whatever the file held, even an empty value, passes through unchanged.
    */
   private String port;
   private String username;
   private String password;
   private String dbManager;

   public String getDriver()
   {
      return driver;
   }

   public void setDriver(String driver)
   {
      this.driver = driver;
   }

   public String getDbtype()
   {
      return dbtype;
   }

   public void setDbtype(String dbtype)
   {
      this.dbtype = dbtype;
   }

   public String getUrl()
   {
      return url;
   }

   public void setUrl(String url)
   {
      this.url = url;
   }

   /**
    * @return the file name of an internal (embedded) database
    */
   public String getInternalDBName()
   {
      return internalDBName;
   }

   public void setInternalDBName(String internalDBName)
   {
      this.internalDBName = internalDBName;
   }

   /**
    * @return the port as the settings file holds it (text)
    */
   public String getPort()
   {
      return port;
   }

   public void setPort(String port)
   {
      this.port = port;
   }

   public String getUsername()
   {
      return username;
   }

   public void setUsername(String username)
   {
      this.username = username;
   }

   /**
    * @return the password in its encrypted, stored form
    */
   public String getPassword()
   {
      return password;
   }

   /**
    * @param password the password in its encrypted, stored form
    */
   public void setPassword(String password)
   {
      this.password = password;
   }

   public String getDbManager()
   {
      return dbManager;
   }

   public void setDbManager(String dbManager)
   {
      this.dbManager = dbManager;
   }
}
