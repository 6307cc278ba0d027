/*
 * Adds the two values that belong only to an XML entry, its alias and the internal flag, to the
 * inherited settings of one database.
 */
package com.peldatec.eve.database.dbselecttool;

/**
 * <p>
 * One &lt;dbsettings&gt; entry of dbsettings.xml as {@link DBSelectionIO} reads and writes it: the
 * alias the database is listed under, its url, the file name of an internal database and whether
 * the database is internal (the "internal" attribute).
 * </p>
 * <p>
 * It is a {@link DatabaseSettings}, so code that takes an entry from the map the reader returns
 * can record the rest of the database settings on it.
 * </p>
 */
public class DatabaseXmlSettings extends DatabaseSettings
{
   private String alias;
   /**
    * false unless set, so an entry counts as not internal by default.
    */
   private boolean existing;

   public String getAlias()
   {
      return alias;
   }

   public void setAlias(String alias)
   {
      this.alias = alias;
   }

   /**
    * @return true when the entry is an internal database, written as the "internal" attribute
    */
   public boolean isExisting()
   {
      return existing;
   }

   public void setExisting(boolean existing)
   {
      this.existing = existing;
   }
}
