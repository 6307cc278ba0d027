/*
 * Shared string key constants for system-property data: a single key and value, property and
 * property-name lists, and readable and writable flags.
 */
package com.peldatec.common.data.sysproperties;

public interface SysPropertiesModuleConsts
{

   /* ================ Keys =============== */
   public static final String KEY_KEY = "key";
   public static final String KEY_VALUE = "value";
   public static final String KEY_PROPERTY_LIST = "propertyList";
   public static final String KEY_PROPERTY_NAME_LIST = "propertyNameList";
   public static final String KEY_READABLE = "readable";
   public static final String KEY_WRITABLE = "writable";
}
