/*
 * Declares the read side of an accounting driver. One call fills a company record, its default
 * address, company info and contacts. Other calls return vendors, customers, users, classes, item
 * kinds, ship methods, sales tax rates and payment terms as collections. Most lists come back
 * wrapped in OneToManyWrapper objects, while discount items, carriers and payment terms use the
 * application's record types directly.
 */
package com.peldatec.eve.modules.acctdriver;

import com.peldatec.common.data.accounting.OneToManyWrapper;
import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.carrier.CarrierRecord;
import com.peldatec.common.tables.company.CompanyRecord;
import com.peldatec.common.tables.contact.ContactRecord;
import com.peldatec.common.tables.itemadjust.ItemAdjustRecord;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;

import java.util.ArrayList;
import java.util.Collection;

public interface IAccountingImportDriver {
    public boolean getCompanyInfo(CompanyRecord cr,
                                         AddressRecord defaultAddress,
                                         CompanyInfo ci,
                                         Collection<ContactRecord> contacts);

    public ArrayList<OneToManyWrapper> getVendors();

    /**
     * initGetItems sits beside two has-more checks, hasMoreItems and hasMoreIter; the interface
     * itself fixes no call order among them.
     */
    public void initGetItems();

    public boolean hasMoreItems();

    public boolean hasMoreIter();

    public ArrayList<OneToManyWrapper> getCustomers(boolean showInactiveItems);

    public ArrayList<OneToManyWrapper> getUsers();

    public ArrayList<OneToManyWrapper> getClasses();

    public ArrayList<OneToManyWrapper> getInventory(boolean showInactiveItems);

    public Collection<OneToManyWrapper> getNonInventory();

    public Collection<OneToManyWrapper> getServiceItems();

    public Collection<OneToManyWrapper> getOtherChargeItems();

    public Collection<ItemAdjustRecord> getDiscountItems();

    public Collection<OneToManyWrapper> getInventoryAssemblies();

    public Collection getInventoryGroups();

    public Collection<CarrierRecord> getShipMethods();

    public Collection getSalesTaxRates();

    public ArrayList<PaymentTermsRecord> getPaymentTerms();


}
