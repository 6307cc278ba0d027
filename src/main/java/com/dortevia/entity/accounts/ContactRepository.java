/*
 * Reads and deletes contact entries stored as AddressInformationFpo. Each entry is tied to an
 * address by addressId and to an account by accountId, and has a typeId from
 * AddressInformationTypeConst, a name and data. Lookups by account ignore the address, so an entry
 * on any of the account's addresses can match. The two compareAgainstCompanyAddress overloads
 * return lists that a caller tests for an existing matching entry.
 */
package com.dortevia.entity.accounts;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the contact entries of the addresses (contact): phone and fax numbers, email and web
 * addresses.
 */
@Repository
public class ContactRepository extends BaseRepository<AddressInformationFpo> {

    public ContactRepository() {
        super(AddressInformationFpo.class);
    }

    public List<AddressInformationFpo> findAllByAddressId(int addressId) {
        return find("SELECT c FROM AddressInformationFpo c WHERE c.addressId = ?1 ORDER BY c.id", addressId);
    }

    /**
     * @return the address's default entries, one per type
     */
    public List<AddressInformationFpo> findAllByAddressIdAndDefault(int addressId) {
        // Sorted by typeId and then id, so the defaults of one type sit together.
        return find("SELECT c FROM AddressInformationFpo c WHERE c.addressId = ?1 AND c.defaultFlag = true ORDER BY c.typeId, c.id",
                addressId);
    }

    /**
     * @return the account's entries of the type, defaults first
     */
    public List<AddressInformationFpo> findAllByAccountAndType(int accountId, AddressInformationTypeConst type) {
        return find("SELECT c FROM AddressInformationFpo c WHERE c.accountId = ?1 AND c.typeId = ?2 ORDER BY c.defaultFlag DESC, c.id",
                accountId, type.getId());
    }

    /**
     * @return the entries of the address with the type id and name, to match an entry against
     */
    public List<AddressInformationFpo> compareAgainstCompanyAddress(int typeId, String name, int addressId) {
        // The name is compared exactly, with case. An empty list means the address has no such
        // entry.
        return find("SELECT c FROM AddressInformationFpo c WHERE c.addressId = ?1 AND c.typeId = ?2 AND c.name = ?3 ORDER BY c.id",
                addressId, typeId, name);
    }

    /**
     * @return the entries of the default company's account with the type id, name and data, to
     *         tell whether the company already has such an entry
     */
    public List<AddressInformationFpo> compareAgainstCompanyAddress(int typeId, String name, String data) {
        // Joins CompanyFpo to reach the account of the company whose defaultFlag is set. Type,
        // name and data must all match exactly.
        return find("SELECT c FROM AddressInformationFpo c, CompanyFpo o WHERE o.defaultFlag = true AND c.accountId = o.accountId"
                + " AND c.typeId = ?1 AND c.name = ?2 AND c.data = ?3 ORDER BY c.id", typeId, name, data);
    }

    /**
     * @return the account's entry of the type id with the name, or null
     */
    public AddressInformationFpo findByAccountTypeName(int accountId, int typeId, String name) {
        // Looks across all of the account's addresses; the lowest id wins when several entries
        // match.
        return findFirst("SELECT c FROM AddressInformationFpo c WHERE c.accountId = ?1 AND c.typeId = ?2 AND c.name = ?3 ORDER BY c.id",
                accountId, typeId, name);
    }

    /**
     * @return the account's default entry of the type, or null
     */
    public AddressInformationFpo findDefaultByType(int accountId, AddressInformationTypeConst type) {
        // If the account has default entries of the type on several addresses, the one with the
        // lowest id is returned.
        return findFirst("SELECT c FROM AddressInformationFpo c WHERE c.accountId = ?1 AND c.typeId = ?2 AND c.defaultFlag = true"
                + " ORDER BY c.id", accountId, type.getId());
    }

    @Transactional
    public void deleteByAddressId(int addressId) {
        // Removes the address's entries only; the address row stays.
        execute("DELETE FROM AddressInformationFpo c WHERE c.addressId = ?1", addressId);
    }
}
