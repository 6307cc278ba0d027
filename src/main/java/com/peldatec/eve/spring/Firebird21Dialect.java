/*
 * Extends the Firebird dialect so that Hibernate builds its sequence SQL with the nested support
 * class, which fetches values through NEXT VALUE FOR and creates and drops sequences with plain
 * CREATE and DROP SEQUENCE statements.
 */
package com.peldatec.eve.spring;

import org.hibernate.community.dialect.FirebirdDialect;
import org.hibernate.dialect.sequence.SequenceSupport;

public class Firebird21Dialect extends FirebirdDialect {

   // methods

   @Override
   public SequenceSupport getSequenceSupport() {
      return new CustomFirebirdSequenceSupport();
   }

   /**
    * Implements {@link SequenceSupport} for generating and dropping database sequences, using
    * {@code NEXT VALUE FOR ... FROM RDB$DATABASE} to fetch the next sequence value.
    */
   private static class CustomFirebirdSequenceSupport implements SequenceSupport {

      // methods

      @Override
      public String getSequenceNextValString(String sequenceName) {
         // A complete statement that reads one value from the single-row RDB$DATABASE table.
         return "SELECT NEXT VALUE FOR " + sequenceName + " FROM RDB$DATABASE";
      }

      @Override
      public String getSelectSequenceNextValString(String sequenceName) {
         // Only the expression is returned, for embedding inside a larger select.
         return "NEXT VALUE FOR " + sequenceName;
      }

      @Override
      public String getCreateSequenceString(String sequenceName) {
         return "CREATE SEQUENCE " + sequenceName;
      }

      @Override
      public String getCreateSequenceString(String sequenceName, int initialValue, int incrementSize) {
         // For example, name ORDER_SEQ with 1 and 50 gives "CREATE SEQUENCE ORDER_SEQ START WITH 1
         // INCREMENT BY 50"; the name is inserted as given, without quoting.
         return getCreateSequenceString(sequenceName) + " START WITH " + initialValue + " INCREMENT BY " + incrementSize;
      }

      @Override
      public String getDropSequenceString(String sequenceName) {
         return "DROP SEQUENCE " + sequenceName;
      }
   }
}
