/*
 * Plain constants with no fields; because requests name them by constant name, renaming a constant
 * changes the request text that is accepted.
 */
package com.dortevia.sdk.constants;

/**
 * The kinds of data that can be imported from an accounting system. Import requests name them by
 * their constant names.
 */
public enum AccountingImportTypes {
    Accounts,
    BillOfMaterials,
    Classes,
    CompanyInformation,
    Currencies,
    Customers,
    InventoryQuantities,
    Invoices,
    Items,
    Jobs,
    PurchaseOrders,
    SalesOrders,
    Vendors
}
