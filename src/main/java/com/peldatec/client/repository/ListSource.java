/*
 * Decodes raw list data before storing it: setData accepts only byte arrays, base64-decodes them
 * with the shared static encoder and passes the result, or null, to the superclass. A full source
 * then serves that data as an ArrayList, cached until the next setData.
 */
package com.peldatec.client.repository;

import com.peldatec.util.EncoderDecoderBase;

import java.util.ArrayList;

public class ListSource extends ObjectSource
{
   private boolean full;
   private ArrayList list;

   public ListSource(int listID, int recordID, String moduleName, String handlerName, boolean fullList) {
      super(listID, recordID, moduleName, handlerName);
      full = fullList;
   }

   private static EncoderDecoderBase encoder = null;

   public static void setEncoder(EncoderDecoderBase encoder)
   {
      ListSource.encoder = encoder;
   }

   @Override
   public void setData(Object data)
   {
      // Drops the cached list so that getData re-reads the newly set data.
      list = null;
      if (data instanceof byte[])
      {
         try
         {
            data = encoder.decodeBase64((byte[]) data);
         }
         catch (Exception ignore)
         {
            // Any decode failure, including no encoder having been set, stores null.
            data = null;
         }
      }
      else
         data = null;

      super.setData(data);
   }

   @Override
   public Object getData()
   {
      if (full)
      {
         if (this.list == null)
         {
            // The decoded data must be an ArrayList or null here, or the cast throws.
            ArrayList sl = (ArrayList) super.getData();
            this.list = sl == null ? null : sl;
         }
         return this.list;
      }
      else
         return super.getData();
   }
}
