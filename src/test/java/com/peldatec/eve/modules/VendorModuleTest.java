/*
 * Exercises vendor save, details, search, address, currency, part, existence and delete calls,
 * checking replies and the rows in vendor, vendorparts, vendorcostrule, address and account.
 * Shared helpers are statically imported from PurchasingData, and unique gives each run its own
 * names. The first test chains its calls on one saved vendor, so every later call depends on the
 * id and account id returned by the save.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.po.PO;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.VendorCostRule;
import com.dortevia.fbo.impl.part.VendorPartHelper;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.PurchasingData.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Vendors (7.44 VendorModule): save with addresses, parts and cost rules, details, search,
 * currency, addresses, uniqueness and delete.
 */
class VendorModuleTest {


    @Test
    void saveVendorWithAddressesPartsAndCostRules() throws Exception {
        PartFpo part = part(unique("VP"), PartTypeConst.INVENTORY, new Money(2));
        String name = unique("Vendor");
        VendorFpo vendor = new VendorFpo();
        vendor.setName(name);
        vendor.setDefaultShipTermsId(10);
        vendor.setDefaultPaymentTermsId(1);
        ArrayList<AddressFpo> addresses = new ArrayList<>();
        addresses.add(address(name, AddressTypeConst.MAIN_OFFICE, "1 Main St"));
        addresses.add(address(name + " remit", AddressTypeConst.REMIT, "PO Box 9"));
        ArrayList<VendorPartHelper> parts = new ArrayList<>(List.of(vendorPart(part, 3.0, true)));
        ArrayList<VendorCostRule> rules = new ArrayList<>(List.of(costRule("ten or more", part, 10, 2.5)));

        // One save request carries the vendor, its two addresses, its parts and its cost rules
        // together.
        EVEvent reply = ok(call(MethodConst.UPDATE_VENDOR_ITEM, r -> {
            r.addObject(VendorModule.KEY_VENDOR, vendor);
            r.addObject(KeyConst.ADDRESS, addresses);
            r.addObject(VendorModule.KEY_PART_LIST, parts);
            r.addObject(VendorModule.KEY_VENDOR_COST_RULES, rules);
        }));
        VendorFpo saved = reply.getObject(VendorModule.KEY_VENDOR, VendorFpo.class);
        assertTrue(saved.getId() > 0);
        // COUNT is read as a Number and compared as a long, so the exact numeric type the driver
        // returns doesn't matter.
        assertEquals(2L, ((Number) value("SELECT COUNT(*) FROM address WHERE accountId = ?", saved.getAccountId())).longValue());
        // The stored vendor part number is V- followed by the part's number.
        assertEquals("V-" + part.getNum(), value("SELECT vendorPartNumber FROM vendorparts WHERE vendorId = ?", saved.getId()));
        assertEquals("ten or more", value("SELECT name FROM vendorcostrule WHERE vendorId = ?", saved.getId()));

        EVEvent details = ok(call(MethodConst.GET_VENDOR_DETAILS, r -> r.add(VendorModule.KEY_VENDOR_ID, saved.getId())));
        assertEquals(name, details.getObject(VendorModule.KEY_VENDOR, VendorFpo.class).getName());
        // Read as a raw List because only its size is checked.
        List<?> partList = (List<?>) details.getObject(VendorModule.KEY_PART_LIST);
        assertEquals(1, partList.size());
        assertEquals(1, ((List<?>) details.getObject(VendorModule.KEY_VENDOR_COST_RULES)).size());
        // A freshly saved vendor has no orders yet.
        assertFalse(details.getBoolean(KeyConst.HAS_ORDERS));

        EVEvent search = ok(call(MethodConst.GET_VENDOR_LIST, r -> {
            r.add(VendorModule.KEY_VENDOR_NAME, name);
            r.add(KeyConst.RECORD_COUNT, 10);
            r.add(KeyConst.START_INDEX, 0);
        }));
        List<VendorSearch> found = search.getList(KeyConst.SEARCH_RESULTS, VendorSearch.class);
        assertEquals(1, found.size());
        assertEquals(saved.getId(), found.get(0).getId());

        EVEvent addressReply = ok(call(MethodConst.GET_VENDOR_ADDRESSES, r -> r.add(VendorModule.KEY_VENDOR_ID, saved.getId())));
        assertEquals(2, addressReply.getList(KeyConst.ADDRESS, AddressFpo.class).size());

        // LIST_VENDORS returns the whole list packed under FBD_WholeList, hence the unchecked
        // cast.
        @SuppressWarnings("unchecked")
        List<VendorSearch> cached = (List<VendorSearch>) ok(call(MethodConst.LIST_VENDORS, r -> { })).getZip("FBD_WholeList");
        assertTrue(cached.stream().anyMatch(v -> v.getId() == saved.getId() && v.getName().equals(name)));

        // The vendor's part ids come back under POModule.KEY_PO_ID; the single part saved above is
        // the only entry.
        EVEvent partIds = ok(call(MethodConst.GET_VENDOR_PART_IDS, r -> r.add(POModule.KEY_VENDOR_ID, saved.getId())));
        assertEquals(List.of(part.getId()), partIds.getObject(POModule.KEY_PO_ID));

        ok(call(MethodConst.UPDATE_VENDOR_CURRENCY, r -> {
            r.add(VendorModule.KEY_VENDOR_ID, saved.getId());
            r.add(KeyConst.CURRENCY_ID, 1);
            r.add(KeyConst.CURRENCY_RATE, 1.25);
        }));
        // A tolerance of 1e-9 absorbs floating-point rounding of the stored rate.
        assertEquals(1.25, ((Number) value("SELECT currencyRate FROM vendor WHERE id = ?", saved.getId())).doubleValue(), 1e-9);
    }

    @Test
    void duplicateAndBlankNamesAreRefused() throws Exception {
        VendorFpo first = vendor(unique("Dup"));
        // For a name already in use, KEY_UNIQUE is false.
        EVEvent exists = ok(call(MethodConst.VENDOR_EXISTS, r -> r.add(VendorModule.KEY_VENDOR_NAME, first.getName())));
        assertFalse(exists.getBoolean(VendorModule.KEY_UNIQUE));

        VendorFpo copy = new VendorFpo();
        copy.setName(first.getName());
        copy.setDefaultShipTermsId(10);
        // Not wrapped in ok because this save is expected to fail.
        EVEvent reply = call(MethodConst.UPDATE_VENDOR_ITEM, r -> {
            r.addObject(VendorModule.KEY_VENDOR, copy);
            r.addObject(KeyConst.ADDRESS, new ArrayList<AddressFpo>());
        });
        assertTrue(reply.isMessageException());
        assertTrue(reply.getErrorMessage().contains("unique"), reply.getErrorMessage());

        // The same object is reused with an empty name, and the blank check gives its own exact
        // message.
        copy.setName("");
        reply = call(MethodConst.UPDATE_VENDOR_ITEM, r -> {
            r.addObject(VendorModule.KEY_VENDOR, copy);
            r.addObject(KeyConst.ADDRESS, new ArrayList<AddressFpo>());
        });
        assertEquals("Name cannot be blank", reply.getErrorMessage());
    }

    @Test
    void partScreenAddsAVendorPart() throws Exception {
        VendorFpo vendor = vendor(unique("PartV"));
        PartFpo part = part(unique("PV"), PartTypeConst.INVENTORY, Money.ZERO);
        VendorPartHelper vendorPart = new VendorPartHelper(0, vendor.getId(), part.getId());
        vendorPart.setVendorPartNum("VP-1");
        vendorPart.setLastCost(new Money(4.25));
        vendorPart.setUomId(1);
        vendorPart.setQtyMin(new Quantity(6));
        // The part id goes as its own key, while the vendor part travels under
        // VendorModule.KEY_VENDOR.
        ok(call(MethodConst.SAVE_VENDOR_PART, r -> {
            r.add(KeyConst.PART_ID, part.getId());
            r.addObject(VendorModule.KEY_VENDOR, vendorPart);
        }));
        assertEquals("VP-1", value("SELECT vendorPartNumber FROM vendorparts WHERE vendorId = ? AND partId = ?", vendor.getId(), part.getId()));
        // sum reads qtyMin as a number, giving the 6 set above.
        assertEquals(6.0, sum("SELECT qtyMin FROM vendorparts WHERE vendorId = ? AND partId = ?", vendor.getId(), part.getId()));
    }

    @Test
    void vendorWithOrdersIsNotDeleted() throws Exception {
        VendorFpo vendor = vendor(unique("Busy"));
        PO po = newPo(client(), vendor);
        poLine(po, part(unique("BP"), PartTypeConst.INVENTORY, Money.ZERO), 1, 1.0);
        // A saved order with one line is what makes HAS_ORDERS true and blocks the delete.
        PO.save(po, false, null, null, client());

        assertTrue(ok(call(MethodConst.GET_VENDOR_DETAILS, r -> r.add(VendorModule.KEY_VENDOR_ID, vendor.getId()))).getBoolean(KeyConst.HAS_ORDERS));
        EVEvent refused = call(MethodConst.DELETE_VENDOR_ITEM, r -> r.add(VendorModule.KEY_VENDOR_ID, vendor.getId()));
        assertTrue(refused.isMessageException());
        // The refusal carries errorCode 12, and the vendor row stays.
        assertEquals(12, refused.getInt("errorCode"));
        assertNotNull(value("SELECT id FROM vendor WHERE id = ?", vendor.getId()));
    }

    @Test
    void deleteVendorRemovesItsAccount() throws Exception {
        VendorFpo vendor = vendor(unique("Gone"));
        // Deleting a vendor without orders also removes its account and that account's addresses.
        ok(call(MethodConst.DELETE_VENDOR_ITEM, r -> r.add(VendorModule.KEY_VENDOR_ID, vendor.getId())));
        assertNull(value("SELECT id FROM vendor WHERE id = ?", vendor.getId()));
        assertNull(value("SELECT id FROM account WHERE id = ?", vendor.getAccountId()));
        assertNull(value("SELECT id FROM address WHERE accountId = ?", vendor.getAccountId()));
    }
}
