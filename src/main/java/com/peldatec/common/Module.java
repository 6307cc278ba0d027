/*
 * Lists the application's modules, each with a display name that toString returns. getModule maps
 * a name back to its constant. The access-right methods look up rights through the FishbowlModule
 * matched first by constant name, then by display name.
 */
package com.peldatec.common;

import java.util.List;

// NOTE!
// ONLY ONE SHOULD EXIST FOR A GIVEN NAME
// (getModule returns the first module whose name matches)

public enum Module
{
	ACCOUNTING("Accounting Integration"),
	ADDRESS("Address Module"),
	BI_REPORT("BI Report"),
	BI_EDITOR("BI Editor"),
	BOM("Bill of Materials"),
	CALENDAR("Calendar"),
	CARRIER("Carrier"),
	COMPANY("Company"),
	CONSIGNMENT("Consignment"),
	CURRENCY("Currency"),
	CUSTOM_FIELD("Custom Field"),
	CUSTOMER("Customer"),
	DASHBOARD("Dashboard"),
	DASHBOARD_COMPANY("Company Dashboard"),
	DASHBOARD_PRODUCTION_SCHEDULING("Production Scheduling"),
	DASHBOARD_USER("User Dashboard"),
	DATA_EXPORT("Data"),
	DISCOUNT("Discount"),
	DROPBOX("Dropbox"),
	EVE_MEMO("EveMemo"),
	HOME("Home"),
  IMAGE("Image"),
	IMPORT_EXPORT("Import / Export"),
	INTEGRATION("Integration"),
	INVENTORY("Inventory"),
	LOCATION("Location"),
	LOCATION_GROUP("Location Group"),
	MEMO("Memo"),
	MONITOR("Monitor"),
	MO("Manufacture Order"),
	MY_FISHBOWL("My Fishbowl"),
	ORDER_HISTORY("Order History"),
	PART("Part"),
	PAYMENT_GATEWAY("Payment Gateway"),
	PAYMENT_TERMS("Payment Terms"),
	PAYMENT_VIEWER("Payment Viewer"),
	PICK("Picking"),
	PLUGIN("Plugin"),
	PO("Purchase Order"),
	POS("Checkout"),
	PRICING("Pricing Rule"),
	PRODUCT("Product"),
	PROPERTY("Property"),
	QB_CLASS("Class"),
	RECEIVING("Receiving"),
	REPORTS("Reports"),
	REPORT_HELPER("Report Helpers"),
	REQUEST_PROCESSOR("RequestProcessor"),
	RMA("RMA"),
	SCHEDULE("Schedule"),
	SERVER("Server"),
	SERVER_ADMINISTRATION("Server Administration"),
	SETTINGS("Settings"),
	SHIP("Shipping"),
	SHIP_TERMS("Shipping Terms"),
	SO("Sales Order"),
  TAX_RATE("Tax Rate"),
	TRANSFER_ORDER("Transfer Order"),
	UOM("UOM"),
	UPS("UPS Ready"),
	USER("User"),
	USER_GROUP("User Group"),
	UTIL("Util Module"),
	VENDOR("Vendor"),
	WORK_ORDER("Work Order");

   private String name;

   private Module(String name) {
     this.name = name;
   }

   public String getName() {
      return name;
   }

   /**
    * Returns the display name, not the constant name, so SO prints as "Sales Order"; name() still
    * yields "SO", which getFishbowlModule relies on.
    */
   public String toString() {
      return getName();
   }

   /**
    * Scans in declaration order with a case-insensitive comparison, so "sales order" returns SO.
    * The first match wins, and an unknown or null name returns null because equalsIgnoreCase is
    * false for null.
    */
   public static Module getModule(String moduleName) {

      for (Module module : values()) {
         if (module.getName().equalsIgnoreCase(moduleName))
            return module;
      }
      return null;
   }

   public List<AccessRights> getAccessRightList()
   {
      // Both access-right methods pass the possibly null FishbowlModule straight to AccessRights.
      return AccessRights.getModuleRightsList(getFishbowlModule());
   }

   public String[] getAccessRights()
   {
      return AccessRights.getAccessRightsList(getFishbowlModule());
   }

   /**
    * AccessRights keys the rights by FishbowlModule: the one of the same constant name, else of the
    * same display name. Null when there is none, which gives no rights.
    */
   private FishbowlModule getFishbowlModule()
   {
      for (FishbowlModule module : FishbowlModule.values())
      {
         // Exact, case-sensitive match on the constant name.
         if (module.name().equals(name()))
            return module;
      }
      // Reached only when no constant name matches; the lookup then uses the display name.
      return FishbowlModule.getModule(getName());
   }
}
