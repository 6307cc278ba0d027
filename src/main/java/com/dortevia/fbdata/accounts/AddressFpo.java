/*
 * Maps one address row and keeps each relation in two forms: a stored id column, and a read-only
 * linked object (account, state, country) that is loaded eagerly by that id and left null when no
 * row matches. The setters keep each pair in step: setting an id drops a linked object whose id
 * differs, and setting an object copies its id. State and country ids are nullable and read as 0
 * when absent. Contact entries load eagerly with the address in one subselect. The two toString
 * methods build the text shown for the address.
 */
package com.dortevia.fbdata.accounts;

import com.dortevia.fbdata.FbEntity;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * An address of an account (customer, vendor or company): main office, billing, shipping ...,
 * with its contact entries (phone, email, web ...). The account, state and country are stored as
 * ids; the related records are loaded with the address for the callers that read them.
 */
@Entity
@Table(name = "address")
public class AddressFpo extends FbEntity<AddressFpo> {

    private static final long serialVersionUID = 1L;

    private int accountId;

    /**
     * Because insertable and updatable are false, accountId is the only column that gets written
     * and this object is read only. NotFound IGNORE leaves it null, instead of failing the load,
     * when no account matches. NO_CONSTRAINT keeps schema generation from adding a foreign key.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "accountId", insertable = false, updatable = false,
            foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @NotFound(action = NotFoundAction.IGNORE)
    private AccountFpo account;

    @Column(length = 90)
    private String name;

    @Column(length = 90)
    private String attn;

    @Column(length = 255)
    private String street;

    @Column(length = 60)
    private String city;

    @Column(length = 20)
    private String zip;

    /**
     * Null, not 0, means no state; setStateId and setState store null for any id below 1.
     */
    private Integer stateId;

    /**
     * Works the same way as account, keyed by stateId; a stateId with no matching row loads as
     * null.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "stateId", insertable = false, updatable = false,
            foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @NotFound(action = NotFoundAction.IGNORE)
    private StateFpo state;

    private Integer countryId;

    /**
     * Works the same way, keyed by countryId.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "countryId", insertable = false, updatable = false,
            foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @NotFound(action = NotFoundAction.IGNORE)
    private CountryFpo country;

    /** An AddressTypeConst id. */
    private int typeId;

    private boolean defaultFlag;

    /**
     * Mapped to the column residentialFlag even though the field is named residential.
     */
    @Column(name = "residentialFlag")
    private boolean residential;

    /**
     * Boxed so that null means no location group; unlike state and country, 0 is stored as given.
     */
    private Integer locationGroupId;

    /**
     * The contact entries of this address. They are stored on their own (ContactRepository) with
     * the address id, so saving the address leaves them as they are.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "addressId", insertable = false, updatable = false,
            foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @Fetch(FetchMode.SUBSELECT)
    private List<AddressInformationFpo> addressInformationList = new ArrayList<>();

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
        // Drops a loaded account that no longer matches. For example, with account 5 loaded,
        // setAccountId(7) leaves account null until the address is reloaded; setting the same id
        // keeps it.
        if (account != null && account.getId() != accountId) {
            account = null;
        }
    }

    public AccountFpo getAccountFPO() {
        return account;
    }

    public void setAccountFPO(AccountFpo account) {
        this.account = account;
        // A null account sets accountId to 0, so clearing the object clears the id as well.
        this.accountId = account == null ? 0 : account.getId();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAttn() {
        return attn;
    }

    public void setAttn(String attn) {
        this.attn = attn;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * @return the state id, 0 when the address has none
     */
    public int getStateId() {
        return stateId == null ? 0 : stateId;
    }

    public void setStateId(int stateId) {
        // Ids of 0 or below are stored as null: setStateId(0) leaves stateId null, and getStateId
        // then returns 0.
        this.stateId = stateId > 0 ? stateId : null;
        // Compares against the argument, so setStateId(0) while a state with id 3 is loaded drops
        // that state too.
        if (state != null && state.getId() != stateId) {
            state = null;
        }
    }

    public StateFpo getState() {
        return state;
    }

    public void setState(StateFpo state) {
        this.state = state;
        // A state that is not saved yet (id below 1) is kept as the object but stores no id, so
        // getStateId returns 0 while getState still returns it.
        this.stateId = state == null || state.getId() < 1 ? null : state.getId();
    }

    /**
     * @return the country id, 0 when the address has none
     */
    public int getCountryId() {
        return countryId == null ? 0 : countryId;
    }

    public void setCountryId(int countryId) {
        // Uses the same rule as setStateId: ids of 0 or below are stored as null, and a loaded
        // country with a different id is dropped.
        this.countryId = countryId > 0 ? countryId : null;
        if (country != null && country.getId() != countryId) {
            country = null;
        }
    }

    public CountryFpo getCountry() {
        return country;
    }

    public void setCountry(CountryFpo country) {
        this.country = country;
        // An unsaved country is kept as the object with no id stored, as in setState.
        this.countryId = country == null || country.getId() < 1 ? null : country.getId();
    }

    public AddressTypeConst getType() {
        // Looks the constant up by the stored id, so its result for 0 or an unknown id is whatever
        // AddressTypeConst.getConstant gives.
        return AddressTypeConst.getConstant(typeId);
    }

    public void setType(AddressTypeConst type) {
        // A null type stores 0.
        this.typeId = type == null ? 0 : type.getId();
    }

    public int getTypeID() {
        return typeId;
    }

    public void setTypeID(int typeId) {
        this.typeId = typeId;
    }

    public boolean isDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    public boolean isResidential() {
        return residential;
    }

    public void setResidential(boolean residential) {
        this.residential = residential;
    }

    /**
     * @return the location group this address belongs to, null for none
     */
    public Integer getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(Integer locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public List<AddressInformationFpo> getAddressInformationList() {
        return addressInformationList;
    }

    public void setAddressInformationList(List<AddressInformationFpo> addressInformationList) {
        this.addressInformationList = addressInformationList;
    }

    public void addAddressInformation(AddressInformationFpo addressInformation) {
        if (addressInformationList == null) {
            // Recreates the list if a caller set it to null; the entry is added only to this
            // in-memory list.
            addressInformationList = new ArrayList<>();
        }
        addressInformationList.add(addressInformation);
    }

    /**
     * @return the address on lines: street, then "city, state zip", then the country
     */
    public String toStringAddressFull() {
        StringBuilder text = new StringBuilder(toStringAddressNoCountry());
        // Adds no country line when the country is not loaded or has no name. For example, street
        // 1 Main St, city Springfield, state IL, zip 62701 and country United States give three
        // lines: 1 Main St, then Springfield, IL 62701, then United States. The newline is added
        // even when the address part is empty, so an address with only a country starts with a
        // line break.
        if (country != null && country.getName() != null) {
            text.append('\n').append(country.getName());
        }
        return text.toString();
    }

    /**
     * @return the address on lines: street, then "city, state zip"
     */
    public String toStringAddressNoCountry() {
        StringBuilder text = new StringBuilder();
        if (street != null && !street.isEmpty()) {
            text.append(street);
        }
        StringBuilder cityLine = new StringBuilder();
        if (city != null && !city.isEmpty()) {
            cityLine.append(city);
        }
        // Prefers the state code and falls back to the name when the code is null or empty; a
        // state that is not loaded gives no state text.
        String stateText = state == null ? null : (state.getCode() != null && !state.getCode().isEmpty() ? state.getCode() : state.getName());
        if (stateText != null && !stateText.isEmpty()) {
            // Separators are added only after text already on the line. City Springfield, state IL
            // and zip 62701 give Springfield, IL 62701; with no city the line is IL 62701, and a
            // zip alone gives 62701.
            cityLine.append(cityLine.length() > 0 ? ", " : "").append(stateText);
        }
        if (zip != null && !zip.isEmpty()) {
            cityLine.append(cityLine.length() > 0 ? " " : "").append(zip);
        }
        if (cityLine.length() > 0) {
            // The city line goes on a new line only when a street came first; when every field is
            // empty the result is an empty string with no stray separator.
            text.append(text.length() > 0 ? "\n" : "").append(cityLine);
        }
        return text.toString();
    }
}
