/*
 * Finds account addresses by account, type, name, location group and default flag, with JPQL run
 * through BaseRepository. Several lookups sort defaults first and then by id, so a list starts
 * with the preferred address and findFirst picks it. The company lookups join CompanyFpo to turn a
 * company id into its accountId.
 */
package com.dortevia.entity.accounts;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the addresses (address) of the accounts. The addresses of the company's location groups
 * carry the location group's id.
 */
@Repository
public class AddressRepository extends BaseRepository<AddressFpo> {

    public AddressRepository() {
        super(AddressFpo.class);
    }

    public List<AddressFpo> findAllByAccountId(int accountId) {
        return find("SELECT a FROM AddressFpo a WHERE a.accountId = ?1 ORDER BY a.id", accountId);
    }

    public List<AddressFpo> findAllByAccountIdAndType(int accountId, AddressTypeConst type) {
        // defaultFlag DESC puts the default addresses (true) before the rest; ties fall back to
        // id.
        return find("SELECT a FROM AddressFpo a WHERE a.accountId = ?1 AND a.typeId = ?2 ORDER BY a.defaultFlag DESC, a.id",
                accountId, type.getId());
    }

    public List<AddressFpo> findAllByLocationGroupId(int locationGroupId) {
        return find("SELECT a FROM AddressFpo a WHERE a.locationGroupId = ?1 ORDER BY a.id", locationGroupId);
    }

    /**
     * @return the addresses that belong to a location group
     */
    public List<AddressFpo> findAllWithLocationGroups() {
        // Addresses with a null locationGroupId are left out. The rest come grouped by location
        // group, then by id.
        return find("SELECT a FROM AddressFpo a WHERE a.locationGroupId IS NOT NULL ORDER BY a.locationGroupId, a.id");
    }

    public List<AddressFpo> findByAccountIdAndLocationGroupId(int accountId, int locationGroupId) {
        return find("SELECT a FROM AddressFpo a WHERE a.accountId = ?1 AND a.locationGroupId = ?2 ORDER BY a.defaultFlag DESC, a.id",
                accountId, locationGroupId);
    }

    /**
     * @return the account's address with the name (ignoring case), or null
     */
    public AddressFpo findByAccountIdAndName(int accountId, String name) {
        // A null name returns null without a query. Otherwise both sides are lowered before they
        // are compared.
        if (name == null) {
            return null;
        }
        return findFirst("SELECT a FROM AddressFpo a WHERE a.accountId = ?1 AND LOWER(a.name) = ?2 ORDER BY a.id",
                accountId, name.toLowerCase());
    }

    /**
     * @return the account's default address of the AddressTypeConst id, or null
     */
    public AddressFpo findDefaultByTypeAndAccountId(int accountId, int typeId) {
        return findFirst("SELECT a FROM AddressFpo a WHERE a.accountId = ?1 AND a.typeId = ?2 AND a.defaultFlag = true ORDER BY a.id",
                accountId, typeId);
    }

    /**
     * @return the account's address that stands for it: its default main office address, else
     *         another default address, else its first address; null when it has none
     */
    public AddressFpo getDefaultForAccountId(int accountId) {
        // Sorts by default flag, then main office before other types, then id. A default address
        // of another type beats a main office address that is not default. With no default at all,
        // a main office address comes first.
        return findFirst("SELECT a FROM AddressFpo a WHERE a.accountId = ?1"
                + " ORDER BY a.defaultFlag DESC, CASE WHEN a.typeId = ?2 THEN 0 ELSE 1 END, a.id",
                accountId, AddressTypeConst.MAIN_OFFICE.getId());
    }

    /**
     * @return the company's default address of the AddressTypeConst id in the location group, or
     *         null
     */
    public AddressFpo findFirstDefaultAddressByLocationGroupAndAddressTypeId(int addressTypeId, int locationGroupId, int companyId) {
        // The company row only supplies accountId. ?1 to ?3 take companyId, locationGroupId and
        // addressTypeId, an order different from the method's parameters.
        return findFirst("SELECT a FROM AddressFpo a, CompanyFpo c WHERE c.id = ?1 AND a.accountId = c.accountId"
                + " AND a.locationGroupId = ?2 AND a.typeId = ?3 AND a.defaultFlag = true ORDER BY a.id",
                companyId, locationGroupId, addressTypeId);
    }

    /**
     * @return the company's default main office address, or null
     */
    public AddressFpo findMainDefaultAddressByAccount(int companyId) {
        // Same join as above but without the location group, so a default main office address in
        // any location group can match; the lowest id wins.
        return findFirst("SELECT a FROM AddressFpo a, CompanyFpo c WHERE c.id = ?1 AND a.accountId = c.accountId"
                + " AND a.typeId = ?2 AND a.defaultFlag = true ORDER BY a.id", companyId, AddressTypeConst.MAIN_OFFICE.getId());
    }
}
