/*
 * Static helpers shared by the CSV import and export routines: they turn a parsed StringRowData
 * row into accounts, addresses and contact entries, part-tracking values, serial-number boxes,
 * units of measure and custom-field maps, and write stored custom fields back into row columns.
 * Column names are built by joining a prefix constant with a tracking or custom-field name, so
 * getHeaderWithTracking, testRequiredData and getCommonTracking all work on the same "Tracking-"
 * column set. Account imports save or load the account first, fill one address from the row, clear
 * competing default flags, attach contact entries and save through LogicAddress. The list helpers
 * find annotated import or export classes by reflection, map display names to class names, and
 * convert between list positions and those names. The only shared state is the date formatter that
 * decides when hidden entries are listed.
 */
package com.dortevia.importexport.impl;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.BaseModule;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.entity.accounts.AddressRepository;
import com.dortevia.entity.accounts.CountryRepository;
import com.dortevia.entity.accounts.StateRepository;
import com.dortevia.entity.setup.UomRepository;
import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.accounts.AccountFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.shipping.FobPointFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.impl.tracking.SerialBoxImpl;
import com.dortevia.fbo.impl.tracking.SerialNumImpl;
import com.dortevia.fbo.impl.tracking.TrackingImpl;
import com.dortevia.fbo.impl.tracking.TrackingItemImpl;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.sdk.constants.CustomFieldTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.jdc.components.DefaultListItem;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;

import org.apache.commons.lang3.time.FastDateFormat;
import org.reflections.Reflections;

public class IEUtil {
    /**
     * Column prefix for custom fields when the caller passes none; a field named Color is read and
     * written as column "CF-Color" by getCustomFields and exportCustomFields.
     */
    public static final String CUSTOM_FIELD_PREFIX = "CF-";
    /**
     * Further column prefixes of the same kind; callers can pass either as columnPrefix or
     * cfPrefix to keep product and item custom fields in separate columns.
     */
    public static final String PRODUCT_CUSTOM_FIELD_PREFIX = "CFP-";
    public static final String ITEM_CUSTOM_FIELD_PREFIX = "CFI-";
    public static final String TRACKS_PREFIX = "Tracks-";
    /**
     * Prefix for part-tracking columns; a tracking named Lot becomes column "Tracking-Lot" in the
     * header builder, the required-data check and the value parser, so all three must keep using
     * this constant.
     */
    public static final String TRACKING_PREFIX = "Tracking-";
    public static final String KEY_TYPE = "Import Type";
    public static final String KEY_ROW_DATA = "Import Row Data";
    public static final String KEY_DATE = "Import Date";
    public static final String KEY_NOTE = "Import Note";
    public static final String KEY_LOCATIONID = "Import LocationID";

    public static final String KEY_PRICING_IMPORT_UPDATE = "Import Pricing Update";
    /**
     * Eight-digit month, day, four-digit year pattern with no separators, compared against the
     * FB_DATA property in getIEBeanList; FastDateFormat is thread-safe, so one static instance
     * serves every call.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance( "MMddyyyy" );

    /**
     * Saves a new account of the given type, builds its one address from the row, copies name and
     * attention from a customer or vendor object, adds one contact entry per filled contact column
     * and saves the address under the account ID. A blank AddressType means main office and a
     * blank IsDefault means not default; a non-numeric AddressType throws NumberFormatException
     * from parseInt.
     */
    public static AccountFpo createAccountAndAddress( BaseModule eveModule, LogicAddress addressLogic, Object fpoObject, int typeID,
                                                      StringRowData row ) throws FBException {
        // create base account
        AccountFpo accountFpo = new AccountFpo();
        accountFpo.setTypeId( typeID );
        // The saved instance is kept because its generated ID is needed by the address lookups and
        // the final saveAddress call.
        accountFpo = eveModule.getAccountRepository().save( accountFpo );

        // Create Address
        AddressFpo address = new AddressFpo();
        address.setAccountFPO( accountFpo );
        String aType = CSVUtil.unwrap( row.get( "AddressType" ) );
        if ( Util.isEmpty( aType ) ) {
            address.setType( AddressTypeConst.MAIN_OFFICE );
        } else {
            address.setType( AddressTypeConst.getConstant( Integer.parseInt( aType ) ) );
        }
        String isDef = CSVUtil.unwrap( row.get( "IsDefault" ) );
        if ( Util.isEmpty( isDef ) ) {
            address.setDefaultFlag( false );
        } else {
            address.setDefaultFlag( row.getBoolean( "IsDefault" ) );
        }
        // Before this address is saved as default, any existing default of the same type on the
        // account is unset and saved, so at most one default per type remains.
        if ( address.isDefaultFlag() ) {
            Collection<AddressFpo> addresses = eveModule.getAddressRepository().findAllByAccountId( accountFpo.getId() );
            for ( AddressFpo holder : addresses ) {
                if ( holder.isDefaultFlag() && holder.getType() == address.getType() ) {
                    holder.setDefaultFlag( false );
                    addressLogic.saveAddress( holder, accountFpo.getId() );
                }
            }
        }
        // The raw street is kept here because setAddressContents turns a blank into "None"; the
        // parent-address check below still needs to see the blank.
        String street = CSVUtil.unwrap( row.get( "Address" ) );
        setAddressContents( eveModule, row, address, street );
        // Customer and vendor objects both supply name and attention from their own name; any
        // other object leaves both unset, which also leaves contactName null.
        if ( fpoObject instanceof CustomerFpo ) {
            CustomerFpo customerFpo = (CustomerFpo) fpoObject;
            address.setName( customerFpo.getName() );
            address.setAttn( customerFpo.getName() );
            // Default address of customer will be the address of the default address for Partent customer, if none is default it will be the first one
            CustomerFpo parentCustomerFpo = eveModule.getCustomerRepository()
                    .findById( customerFpo.getParentId() );
            // Only a customer with a parent and no street of its own inherits the parent's
            // main-office address: the default one if any, otherwise the first found; when the
            // parent has no main-office address, the "None" street stays.
            if ( parentCustomerFpo != null && Util.isEmpty( street ) ) {
                List<AddressFpo> parentMainAddressList = eveModule.getAddressRepository()
                        .findAllByAccountIdAndType( parentCustomerFpo.getAccountId(), AddressTypeConst.MAIN_OFFICE );
                AddressFpo defaultParentMainAddress = parentMainAddressList.stream().filter( AddressFpo::isDefaultFlag )
                        .findFirst().orElse( parentMainAddressList.stream().findFirst().orElse( null ) );
                if ( defaultParentMainAddress != null ) {
                    address.setStreet( defaultParentMainAddress.getStreet() );
                    address.setCity( defaultParentMainAddress.getCity() );
                    address.setZip( defaultParentMainAddress.getZip() );
                    address.setResidential( defaultParentMainAddress.isResidential() );
                    address.setState( defaultParentMainAddress.getState() );
                    address.setCountry( defaultParentMainAddress.getCountry() );
                }
            }
        } else if ( fpoObject instanceof VendorFpo ) {
            VendorFpo vendorFpo = (VendorFpo) fpoObject;
            address.setName( vendorFpo.getName() );
            address.setAttn( vendorFpo.getName() );
        }
        // Contact entries are named with the attention text cut to 30 characters; a 45-character
        // name keeps characters 0 through 29, and a null name passes through as null.
        String contactName = address.getAttn();
        if ( contactName != null && contactName.length() > 30 ) {
            contactName = contactName.substring( 0, 30 );
        }
        // Each call adds an entry only when its column has a value, so blank contact columns
        // create no entries.
        createContact( "Main", AddressInformationTypeConst.MAIN, contactName, row, address );
        createContact( "Home", AddressInformationTypeConst.HOME, contactName, row, address );
        createContact( "Work", AddressInformationTypeConst.WORK, contactName, row, address );
        createContact( "Mobile", AddressInformationTypeConst.MOBILE, contactName, row, address );
        createContact( "Fax", AddressInformationTypeConst.FAX, contactName, row, address );
        createContact( "Email", AddressInformationTypeConst.EMAIL, contactName, row, address );
        createContact( "Pager", AddressInformationTypeConst.PAGER, contactName, row, address );
        createContact( "Web", AddressInformationTypeConst.WEB, contactName, row, address );
        createContact( "Other", AddressInformationTypeConst.OTHER, contactName, row, address );
        // Address and its contact entries are saved in one call after all fields are set.
        addressLogic.saveAddress( address, accountFpo.getId() );
        return accountFpo;
    }

    /**
     * Fills street, city, zip, residential flag, country and state from the row. The country is
     * matched by code or name; when one is found, the state is looked up within it and a non-blank
     * state with no match throws, while with no country the state is searched across all countries
     * and may end up null without error.
     */
    private static void setAddressContents( BaseModule eveModule, StringRowData row, AddressFpo address, String street )
            throws FBException {
        if ( Util.isEmpty( street ) ) {
            street = "None";
        }
        address.setStreet( street );
        address.setCity( CSVUtil.unwrap( row.get( "City" ) ) );
        address.setZip( CSVUtil.unwrap( row.get( "Zip" ) ) );
        address.setResidential( row.getBoolean( "Residential" ) );
        CountryFpo country = eveModule.getCountryRepository().findByCodeOrName( row.get( "Country" ) );
        StateFpo state;
        if ( country != null ) {
            address.setCountry( country );
            state = eveModule.getStateRepository().findByCodeOrName( row.get( "State" ), country.getId() );
            if ( state == null && !Util.isEmpty( row.get( "State" ) ) ) {
                throw new FBException( "Unknown state: " + row.get( "State" ) + " For country: " + row.get( "Country" ) + "." );
            }
        } else {
            state = eveModule.getStateRepository().findByCodeOrName( row.get( "State" ) );
        }
        address.setState( state );
    }

    // helper method for account imports
    private static void createContact( String columnName, AddressInformationTypeConst type, String name, StringRowData row,
                                       AddressFpo address ) {
        // Reads the given contact column; an empty value returns at once, otherwise one entry of
        // the given type is appended to the address, named after the contact and holding the
        // column text.
        String value = CSVUtil.unwrap( row.get( columnName ) );
        if (Util.isEmpty( value )) {
        	return;
        }
        
        AddressInformationFpo information = new AddressInformationFpo();
        information.setName( name );
        information.setData( value );
        information.setType( type );
        // Every entry created here is default, so a row yields at most one default entry per
        // contact type.
        information.setDefaultFlag( true );

        address.addAddressInformation( information );
    }

    /**
     * This is helper method for account imports.
     *
     * @param accountId     can be less than 1 in which case the method will create a new account. Otherwise update the given account id.
     * @return AccountFpo accountFpo.
     * @throws FBException on failure
     */
    public static AccountFpo updateAccountAndContact( BaseModule eveModule, LogicAddress addressLogic, String addressName,
                                                      StringRowData row, int accountId ) throws FBException {
        // Unlike createAccountAndAddress, this looks up the address by account ID and name and
        // updates it in place, so reimporting a row with the same address name rewrites that
        // address instead of adding another.
        AccountFpo accountFpo;
        if (accountId < 1) {
            // create base account
            accountFpo = new AccountFpo();
            // New accounts here always get type ID 10; the ID of the saved copy replaces accountId
            // for every later lookup and save.
            accountFpo.setTypeId( 10 );
            accountFpo = eveModule.getAccountRepository().save( accountFpo );
            accountId = accountFpo.getId();
        } else {
            accountFpo = eveModule.getAccountRepository().findById( accountId );
        }
        // Create Address
        AddressFpo address = eveModule.getAddressRepository().findByAccountIdAndName( accountId, addressName );
        // A missing address of that name is created fresh; the getId() < 0 check further down
        // treats it as new and saves it before contacts are attached.
        if ( address == null ) {
            address = new AddressFpo();
        }
        address.setAccountFPO( accountFpo );
        address.setName( addressName );
        String aType = CSVUtil.unwrap( row.get( "AddressType" ) );
        if ( Util.isEmpty( aType ) ) {
            address.setType( AddressTypeConst.MAIN_OFFICE );
        } else {
            address.setType( AddressTypeConst.getConstant( Integer.parseInt( aType ) ) );
        }
        String isDef = CSVUtil.unwrap( row.get( "IsDefault" ) );
        if ( Util.isEmpty( isDef ) ) {
            address.setDefaultFlag( false );
        } else {
            address.setDefaultFlag( row.getBoolean( "IsDefault" ) );
        }
        // Other defaults of the same type are cleared, but this address is skipped by ID so
        // updating an existing default does not unset itself.
        if ( address.isDefaultFlag() ) {
            Collection<AddressFpo> addresses = eveModule.getAddressRepository()
                    .findAllByAccountIdAndType( address.getAccountFPO().getId(), address.getType() );
            for ( AddressFpo holder : addresses ) {
                if ( holder.isDefaultFlag() && address.getId() != holder.getId() ) {
                    holder.setDefaultFlag( false );
                    addressLogic.saveAddress( holder, address.getAccountFPO().getId() );
                }
            }
        }
        // Attention comes from the AddressContact column with return characters removed, and it
        // also supplies the contact name used below.
        address.setAttn( Util.removeReturnChars( CSVUtil.unwrap( row.get( "AddressContact" ) ) ) );
        String street = CSVUtil.unwrap( row.get( "Address" ) );
        if ( Util.isEmpty( street ) ) {
            street = "None";
        }
        address.setStreet( street );
        address.setCity( Util.removeReturnChars( CSVUtil.unwrap( row.get( "City" ) ) ) );
        address.setZip( Util.removeReturnChars( CSVUtil.unwrap( row.get( "Zip" ) ) ) );
        // Residential is set only when the column exists, so an update file without that column
        // leaves the stored flag as it was.
        if ( row.containsColumn( "Residential" ) ) {
            address.setResidential( row.getBoolean( "Residential" ) );
        }
        // Same country and state rule as setAddressContents: an unmatched non-blank state throws
        // only when a country was found.
        CountryFpo country = eveModule.getCountryRepository().findByCodeOrName( row.get( "Country" ) );
        StateFpo state;
        if ( country != null ) {
            address.setCountry( country );
            state = eveModule.getStateRepository().findByCodeOrName( row.get( "State" ), country.getId() );
            if ( state == null && !Util.isEmpty( row.get( "State" ) ) ) {
                throw new FBException( "Unknown state: " + row.get( "State" ) + " For country: " + row.get( "Country" ) + "." );
            }
        } else {
            state = eveModule.getStateRepository().findByCodeOrName( row.get( "State" ) );
        }
        address.setState( state );
        String contactName = address.getAttn();
        // Contact names are capped at 30 characters, as in createAccountAndAddress, so lookups by
        // name in updateContact use the shortened text.
        if ( contactName != null && contactName.length() > 30 ) {
            contactName = contactName.substring( 0, 30 );
        }

        if (address.getId()<0) {
        	// It is an new address, and we need to at least save it before we can save addressInformation
        	addressLogic.saveAddress( address, accountId );
        }
        // The list is edited in place by updateContact and set back on the address before the
        // final save, which writes the address and its contact entries together.
        List<AddressInformationFpo> infoList = address.getAddressInformationList();
        // Each call is skipped for a blank column; a filled one updates the matching entry or
        // appends a new one, and a blank contact name makes it throw.
        updateContact( accountFpo, CSVUtil.unwrap( row.get( "Main" ) ), AddressInformationTypeConst.MAIN, contactName, infoList );
        updateContact( accountFpo, CSVUtil.unwrap( row.get( "Home" ) ), AddressInformationTypeConst.HOME, contactName, infoList );
        updateContact( accountFpo, CSVUtil.unwrap( row.get( "Work" ) ), AddressInformationTypeConst.WORK, contactName, infoList );
        updateContact( accountFpo, CSVUtil.unwrap( row.get( "Mobile" ) ), AddressInformationTypeConst.MOBILE, contactName,
                       infoList );
        updateContact( accountFpo, CSVUtil.unwrap( row.get( "Fax" ) ), AddressInformationTypeConst.FAX, contactName, infoList );
        updateContact( accountFpo, CSVUtil.unwrap( row.get( "Email" ) ), AddressInformationTypeConst.EMAIL, contactName,
                       infoList );
        updateContact( accountFpo, CSVUtil.unwrap( row.get( "Pager" ) ), AddressInformationTypeConst.PAGER, contactName,
                       infoList );
        updateContact( accountFpo, CSVUtil.unwrap( row.get( "Web" ) ), AddressInformationTypeConst.WEB, contactName, infoList );
        updateContact( accountFpo, CSVUtil.unwrap( row.get( "Other" ) ), AddressInformationTypeConst.OTHER, contactName,
                       infoList );

        address.setAddressInformationList( infoList );
        addressLogic.saveAddress( address, accountId );
        return accountFpo;
    }

    /**
     * Helper method for updating account.  Account should be found and
     * Address should be found prior to calling this method.
     */
    protected static void updateContact( AccountFpo accountFpo, String value, AddressInformationTypeConst contactType,
                                         String name, List<AddressInformationFpo> infoList ) {
        // A blank value leaves the list untouched, so a blank column never deletes or clears an
        // existing contact.
        if ( Util.isEmpty( value ) ) {
            return;
        }

        // A value with no contact name throws, because entries are matched by name and type; with
        // a blank AddressContact column, any filled contact column fails here.
        if ( Util.isEmpty( name ) ) {
            throw new ExceptionMainFree( CodeObjectConst.ADDRESS_CONTACT, CodeErrorConst.MISSING_INFORMATION );
        }
        AddressInformationFpo addressInfo = null;

        // Search for the first that match the default flag
        for ( AddressInformationFpo info : infoList ) {
            if (info.getName().equals( name ) && info.getType() == contactType && info.isDefaultFlag()) {
                addressInfo = info;
                break;
            }
        }
        // Search for the first that match the name and type
        if ( addressInfo == null ) {
            for ( AddressInformationFpo info : infoList ) {
                if (info.getName().equals( name ) && info.getType() == contactType) {
                    addressInfo = info;
                    break;
                }
            }
        }
        // None were found so create a new one
        if ( addressInfo == null ) {
            // A new entry is default-flagged and appended to the caller's list, so the caller must
            // pass the same list it later saves.
            addressInfo = new AddressInformationFpo();
            addressInfo.setDefaultFlag( true );
            infoList.add( addressInfo );
        }

        // Account, name, data and type are written on found and new entries alike, so a matched
        // entry simply takes the new value.
        addressInfo.setAccountFPO( accountFpo );
        addressInfo.setName( name );
        addressInfo.setData( value );
        addressInfo.setType( contactType );
    }

    /**
     * Loads every address of the account and asks UtilAddress for a default main-office address;
     * the result is true only when one is returned.
     */
    public static Boolean checkMainDefaultExists( AddressRepository addressRepository, int accountID ) {
        AddressFpo mainDefault = UtilAddress
                .getDefaultAddressesByType( addressRepository.findAllByAccountId( accountID ), AddressTypeConst.MAIN_OFFICE,
                                            AddressTypeConst.MAIN_OFFICE );
        if ( mainDefault != null ) {
            return true;
        }
        return false;
    }

    /**
     * Resolves a UOM by code first, then by name, throwing when neither matches. Weight and length
     * lookups also require the found UOM to be of that type, so a weight UOM passed with LENGTH
     * throws as not a valid size UOM.
     */
    public static UomFpo findUOMFromImportStr( UomRepository uomRepository, String uomStr, UOMTypeConst uomType )
            throws FBException {
        UomFpo uomFPO = null;
        switch ( uomType ) {
            case WEIGHT:
                uomFPO = uomRepository.findByCode( uomStr );
                if ( uomFPO == null ) {
                    uomFPO = uomRepository.findByName( uomStr );
                    if ( uomFPO == null ) {
                        throw new FBException( "Unknown UOM: " + uomStr );
                    }
                }
                if ( uomFPO.getUomType() != UOMTypeConst.WEIGHT.getId() ) {
                    throw new FBException( "UOM " + uomStr + " is not a Valid Weight UOM." );
                }
                break;
            case LENGTH:
                uomFPO = uomRepository.findByCode( uomStr );
                if ( uomFPO == null ) {
                    uomFPO = uomRepository.findByName( uomStr );
                    if ( uomFPO == null ) {
                        throw new FBException( "Unknown UOM: " + uomStr );
                    }
                }
                if ( uomFPO.getUomType() != UOMTypeConst.LENGTH.getId() ) {
                    throw new FBException( "UOM " + uomStr + " is not a Valid Size UOM." );
                }
                break;
            default:
                // For every other type, null, "Each" and "ea" in any case skip the code and name
                // search and take the UOM with ID 1; no type check is made on any result in this
                // branch.
                if ( uomStr == null || "Each".equalsIgnoreCase( uomStr ) || "ea".equalsIgnoreCase( uomStr ) ) {
                    uomFPO = uomRepository.findById(
                            1 ); // Default to eaches on each, needs to be generic, can use the loaded or a search("qty_ea")
                } else {
                    uomFPO = uomRepository.findByCode( uomStr );
                    if ( uomFPO == null ) {
                        uomFPO = uomRepository.findByName( uomStr );
                        if ( uomFPO == null ) {
                            throw new FBException( "Unknown UOM: " + uomStr );
                        }
                    }
                }
        }
        return uomFPO;
    }

    /**
     * Checks that each non-serial tracking of the part has a non-empty "Tracking-" column in the
     * row; the first missing one throws with lineNum in the message. Serial numbers are skipped
     * here because getSerialNums reads them as separate rows.
     */
    public static void testRequiredData( StringRowData row, List<PartTracking> partTrackingList, int lineNum )
            throws FBException {
        for ( PartTracking partTracking : partTrackingList ) {
            if (partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
                continue;
            }
            String value = row.getString( IEUtil.TRACKING_PREFIX + partTracking.getName() );

            if ( Util.isEmpty( value ) ) {
                throw new FBException( "The part referenced on line " + lineNum + " tracks " + partTracking.getName()
                                               + " and one was not provided." );
            }
        }
    }

    // This adds the columns for the partTracking info to the header
    public static StringRowData getHeaderWithTracking( ObjectManager objectManager, String[] header ) {
        // Trackings are appended after the given header columns, in the order getPartTrackingList
        // returns them, with serial-number trackings left out.
        StringRowData headerData = new StringRowData( header );

        // Add additional columns for part tracking
        List<PartTracking> fullPartTrackingList = objectManager.getPartTrackingList();
        for ( PartTracking partTracking : fullPartTrackingList ) {
            if (partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
                continue;
            }
            headerData.append( IEUtil.TRACKING_PREFIX + partTracking.getName() );
        }

        return headerData;
    }

    /**
     * Builds one TrackingItem per non-serial tracking, reading its "Tracking-" column with the
     * getter that matches its type: boolean, integer, date, money, quantity or raw text. Whenever
     * the getter returns null, or the type is not listed so nothing is set, it throws
     * ExceptionMainFree naming the tracking type.
     */
    public static Tracking getCommonTracking( StringRowData row, List<PartTracking> partTrackingList ) {
        Tracking tracking = new TrackingImpl();

        for ( PartTracking partTracking : partTrackingList ) {
            TrackingItem trackingItem = new TrackingItemImpl();
            trackingItem.setPartTracking( partTracking );

            switch ( partTracking.getTrackingType() ) {
                case CHECK_BOX:
                    trackingItem.setTracking( row.getBoolean( IEUtil.TRACKING_PREFIX + partTracking.getName() ) );
                    break;
                case COUNT:
                    trackingItem.setTracking( row.getInteger( IEUtil.TRACKING_PREFIX + partTracking.getName() ) );
                    break;
                case DATE:
                case DATE_EXPIRE:
                    trackingItem.setTracking( row.getDate( IEUtil.TRACKING_PREFIX + partTracking.getName() ) );
                    break;
                case MONEY:
                    trackingItem.setTracking( row.getMoney( IEUtil.TRACKING_PREFIX + partTracking.getName() ) );
                    break;
                case QUANTITY:
                    trackingItem.setTracking( row.getQuantity( IEUtil.TRACKING_PREFIX + partTracking.getName() ) );
                    break;
                // continue skips both the null check and the add, so serial-number trackings leave
                // no item here.
                case SERIAL_NUM:
                    continue;
                case TEXT:
                    trackingItem.setTracking( row.get( IEUtil.TRACKING_PREFIX + partTracking.getName() ) );
                    break;
            }
            if (trackingItem.getTracking() == null) {
                throw new ExceptionMainFree( CodeObjectConst.PART_TRACKING, CodeErrorConst.MISSING_INFORMATION, "",
                                             partTracking.getTrackingType().getName() );
            }

            tracking.addTrackingItem( trackingItem );
        }
        return tracking;
    }

    /**
     * Looks up a state within the given country and throws with errorMsg followed by the input
     * text when none matches; country must not be null since its ID is read first.
     */
    public static StateFpo getState( StateRepository stateRepository, String stateString, CountryFpo country, String errorMsg )
            throws FBException {
        StateFpo state = stateRepository.findByCodeOrName( stateString, country.getId() );
        if ( state == null ) {
            throw new FBException( errorMsg + stateString);
        }
        return state;
    }

    /**
     * Country-free lookup that returns whatever the repository gives, null included, without
     * throwing.
     */
    public static StateFpo getState( StateRepository stateRepository, String stateString ) {
        return stateRepository.findByCodeOrName( stateString );
    }

    /**
     * Country lookup by code or name that returns the repository result as is, null included.
     */
    public static CountryFpo getCountry( CountryRepository countryRepository, String countryString ) {
        return countryRepository.findByCodeOrName( countryString );
    }

    /**
     * @return Number of lines read.
     * @throws FBException on failure.
     */
    public static int getSerialNums( Iterator<StringRowData> iter, Quantity qty, int lineNum,
                                     List<PartTracking> snTrackingList, Tracking tracking )
            throws FBException {
        // qty is the number of serial boxes to read; zero or less is rejected before any row is
        // consumed.
        if (qty.lessThanOrEqualTo( 0 )) {
            throw new IllegalArgumentException( "qty must be 1 or greater." );
        }
        List<SerialBox> serialNums = new ArrayList<>();
        Set<SerialNum> duplicateSet = new HashSet<>();
        StringRowData row;
        int linesRead = 0;

        StringRowData header = null;
        // Rows are read until qty boxes are built or the iterator runs out; running out early
        // leaves fewer boxes than qty with no error here. A header row does not count toward qty
        // but does count in linesRead.
        while ( qty.greaterThan( serialNums.size() ) && iter.hasNext() ) {
            row = iter.next();
            linesRead++;
            if (row.getNumOfColumnsWithValues() != snTrackingList.size()) {
                throw new FBException( "The wrong number of serial numbers was found on line:" + (lineNum + linesRead) );
            }

            // Only the first row can be a header: it is one when its first cell names a serial
            // tracking, ignoring case. Otherwise a part with one serial tracking gets a one-column
            // header of that tracking's name, while several values without a header throw.
            if ( linesRead == 1 ) {
                String snType = row.get( 0 );

                if ( snTrackingList
                        .stream()
                        .anyMatch( partTracking1 -> partTracking1.getName().equalsIgnoreCase( snType ) ) ) {
                    header = row;
                    continue;
                } else {
                    if (row.getNumOfColumnsWithValues() > 1) {
                        throw new FBException( "A serial number header is required when tracking more than one serial number " +
                                                       "type on a part. Line:" + (lineNum + linesRead) );
                    } else {
                        header = new StringRowData( new String[]{ snTrackingList.get( 0 ).getName() } );
                    }
                }
            }
            // Column names come from the header so each value is read by tracking name in the loop
            // below.
            row.setColumnNames( header );
            SerialBox serialBox = new SerialBoxImpl();
            ArrayList<SerialNum> serialNumList = new ArrayList<>();
            for ( PartTracking partTracking : snTrackingList ) {
                SerialNum serialNum = new SerialNumImpl();
                serialNum.setPartTracking( partTracking );
                String serialStr = row.get( partTracking.getName() );
                if (Util.isEmpty( serialStr )) {
                    throw new FBException( "An empty serial number was found in the list.  Line:" + (lineNum + linesRead) );
                }
                serialStr = serialStr.trim();
                serialNum.setSerialNum( serialStr );
                // duplicateSet spans every row read in this call, so a serial repeated on a later
                // line throws; when two SerialNum objects count as equal is decided by
                // SerialNumImpl.
                if (!duplicateSet.add( serialNum )) {
                    throw new FBException( "Duplicate serial number ' " + serialStr + "' found. Line: " + (lineNum + linesRead) );
                }

                serialNumList.add( serialNum );
            }

            serialBox.setSerialList( serialNumList );
            serialBox.setCommitted( false );
            serialNums.add( serialBox );
        }
        // All boxes go into one TrackingItem tied to the first serial tracking, together with qty,
        // and that item is added to the caller's tracking object.
        TrackingItem trackingItem = new TrackingItemImpl();
        trackingItem.setPartTracking( snTrackingList.get( 0 ) );
        trackingItem.setSerialList( qty, serialNums );
        tracking.addTrackingItem( trackingItem );

        // The caller can add this count to its own line counter to account for the rows consumed
        // here.
        return linesRead;
    }

    /**
     * Returns the position of beanName in either a DefaultListModel of strings or a List of
     * DefaultListItem compared by value, taking the first match, or -1 when absent; dataMap must
     * be one of those two kinds.
     */
    public static int getIETypeIDByBeanName( String beanName, Object dataMap ) {
        if (dataMap instanceof DefaultListModel) {
            DefaultListModel defaultListModel = (DefaultListModel) dataMap;
            for ( int i = 0; i < defaultListModel.getSize(); i++ ) {
                String bName = (String) defaultListModel.get( i );
                if (beanName.equals( bName )) {
                    return i;
                }
            }
        } else {
            List dataList = (List) dataMap;
            for ( int i = 0; i < dataList.size(); i++ ) {
                DefaultListItem item = (DefaultListItem) dataList.get( i );
                if (beanName.equals( item.getValue() )) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Reverse of getIETypeIDByBeanName over the same two kinds of list: returns the name at
     * position id, or an empty string when id is at or past the end.
     */
    public static String getIEBeanNameByTypeID( int id, Object dataMap ) {
        if (dataMap instanceof DefaultListModel) {
            DefaultListModel defaultListModel = (DefaultListModel) dataMap;
            if (id < defaultListModel.size()) {
                return (String) defaultListModel.get( id );
            }
        } else {
            List dataList = (List) dataMap;
            if (id < dataList.size()) {
                DefaultListItem item = (DefaultListItem) dataList.get( id );
                return (String) item.getValue();
            }
        }
        return "";
    }

    /**
     * Numbers the names from 0 in the key order of the HashMap from getIEBeanList, without sorting
     * and with the raw annotation names, since neither prefix removal nor spacing is asked for.
     */
    public static List<DefaultListItem> getIEList( String prefix ) {
        Map<String, String> beanList = getIEBeanList( prefix, false, false );
        List<String> beanNameList = new ArrayList<>( beanList.keySet() );

        int count = 0;
        List<DefaultListItem> ieList = new ArrayList<>();
        for ( String beanName : beanNameList ) {
            ieList.add( new DefaultListItem( count++, beanName ) );
        }
        return ieList;
    }

    public static DefaultListModel<String> getImportExportList( String prefix, boolean deletePrefix, boolean addSpaces ) {
        // Names are sorted in natural String order and placed at positions 0, 1, 2 in turn, so a
        // name's position here is what getIETypeIDByBeanName returns for this model.
        Map<String, String> beanList = getIEBeanList( prefix, deletePrefix, addSpaces );
        List<String> beanNameList = new ArrayList<>( beanList.keySet() );
        beanNameList.sort( null );

        int count = 0;
        DefaultListModel<String> defaultListModel = new DefaultListModel<>();
        for ( String beanName : beanNameList ) {
            defaultListModel.add( count++, beanName );
        }
        return defaultListModel;
    }

    /**
     * Scans the impl package with Reflections for classes annotated as imports or exports, chosen
     * by prefix "Import" or "Export", and maps each display name to the class's fully qualified
     * name. Because the map is keyed by display name, two classes with the same name leave only
     * the one seen last.
     */
    public static Map<String, String> getIEBeanList( String prefix, boolean deletePrefix, boolean addSpaces ) {
        Reflections reflections = new Reflections( "com.dortevia.importexport.impl" );
        Set<Class<?>> ieClassSet = null;
        if ( "Import".equals( prefix ) ) {
            ieClassSet = reflections.getTypesAnnotatedWith( FishbowlImport.class );
        } else if ( "Export".equals( prefix ) ) {
            ieClassSet = reflections.getTypesAnnotatedWith( FishbowlExport.class );
        }

        Map<String, String> beanNameList = new HashMap<>();
        for ( Class<?> ieBean : ieClassSet ) {
            String beanName = "";
            if ( "Import".equals( prefix ) ) {
                FishbowlImport annotation = ieBean.getAnnotation( FishbowlImport.class );

                // Hidden entries are only listed when the FB_DATA property matches today's date
                if ( !annotation.hidden() || SystemPropertyConst.FB_DATA.getString()
                        .equals( DATE_FORMAT.format( new Date() ) ) ) {
                    beanName = annotation.name();
                } else {
                    continue;
                }
            } else if ( "Export".equals( prefix ) ) {
                FishbowlExport annotation = ieBean.getAnnotation( FishbowlExport.class );

                if ( !annotation.hidden() || SystemPropertyConst.FB_DATA.getString()
                        .equals( DATE_FORMAT.format( new Date() ) ) ) {
                    beanName = annotation.name();
                } else {
                    continue;
                }
            }

            // deletePrefix drops as many leading characters as the prefix has, so "ImportCustomer"
            // with prefix "Import" becomes "Customer"; addSpaces then splits the camel-case result
            // into words.
            if ( deletePrefix ) {
                beanName = beanName.substring( prefix.length() );
            }
            if ( addSpaces ) {
                beanName = Util.addSpacesToCamelBackStr( beanName );
            }

            beanNameList.put( beanName, ieBean.getName() );
        }
        return beanNameList;
    }

    /**
     * Appends a default-flagged contact entry named after the address when data is non-empty; the
     * address name is copied at this moment, so it must already be set.
     */
    public static void addAddressInfo( AddressFpo address, String data, AddressInformationTypeConst type ) {
        if ( !Util.isEmpty( data ) ) {
            AddressInformationFpo fax = new AddressInformationFpo();
            fax.setType( type );
            fax.setName( address.getName() );
            fax.setData( data );
            fax.setDefaultFlag( true );
            address.addAddressInformation( fax );
        }
    }

    /**
     * Turns a country ID into its name through the cached country list; zero, negative or uncached
     * IDs all give an empty string.
     */
    public static String getCountry( LogicAddress addressLogic, int id ) {
        if ( id <= 0 ) {
            return "";
        }

        CountryFpo country = CacheListType.COUNTRY.getFbData( id );
        if ( country != null ) {
            return country.getName();
        }
        return "";
    }

    /**
     * Turns a state ID into its code, not its name, through the cached state list; zero, negative
     * or uncached IDs give an empty string.
     */
    public static String getStateCode( LogicAddress addressLogic, int id ) {
        if ( id <= 0 ) {
            return "";
        }

        StateFpo state = CacheListType.STATE.getFbData( id );
        if ( state != null ) {
            return state.getCode();
        }
        return "";
    }

    /**
     * Turns a carrier ID into its name through the carrier cache, or an empty string when nothing
     * is cached; no separate check on zero or negative IDs is made before the cache call.
     */
    public static String getCarrier( int id ) {
        CarrierSearch rec = CacheListType.CARRIER.getFbData( id );
        if ( rec != null ) {
            return rec.getName();
        }
        return "";
    }

    /**
     * Turns a FOB point ID into its name through the FOB cache, or an empty string when nothing is
     * cached.
     */
    public static String getFOB( int fobPointId ) {
        FobPointFpo fobPointFpo = CacheListType.FOB_POINT.getFbData( fobPointId );
        if ( fobPointFpo != null ) {
            return fobPointFpo.getName();
        }
        return "";
    }

    /**
     * Reads custom fields with the default "CF-" prefix and the required check on.
     */
    public static Map<Integer, JsonCustomField> getCustomFields( List<CustomFieldFpo> customFieldFpoList, StringRowData row,
                                                                 Map<Integer, JsonCustomField> originalCustomFieldMap )
            throws FBException {
        return getCustomFields( CUSTOM_FIELD_PREFIX, customFieldFpoList, row, originalCustomFieldMap );
    }

    /**
     * Reads custom fields with a caller-chosen prefix and the required check still on.
     */
    public static Map<Integer, JsonCustomField> getCustomFields( String columnPrefix,
                                                                 List<CustomFieldFpo> customFieldFpoList, StringRowData row,
                                                                 Map<Integer, JsonCustomField> originalCustomFieldMap )
            throws FBException {
        return getCustomFields( columnPrefix, false, customFieldFpoList, row, originalCustomFieldMap );
    }

    /**
     * Builds a map keyed by custom field ID with one entry per field definition. A field whose
     * column is present gets the sanitized cell value; a field whose column is absent keeps its
     * entry from originalCustomFieldMap, so an import that omits a column leaves that field as it
     * was. A required field with a blank or missing column throws unless skipRequiredCheck is set.
     */
    public static Map<Integer, JsonCustomField> getCustomFields( String columnPrefix, boolean skipRequiredCheck,
                                                                 List<CustomFieldFpo> customFieldFpoList, StringRowData row,
                                                                 Map<Integer, JsonCustomField> originalCustomFieldMap )
            throws FBException {
        Map<Integer, JsonCustomField> customFieldMap = new HashMap<>();
        for ( CustomFieldFpo customFieldFpo : customFieldFpoList ) {
            String columnName = columnPrefix + customFieldFpo.getName();
            String customFieldInfo = row.getString( columnName );
            if (!skipRequiredCheck && customFieldFpo.isRequired() && Util.isEmpty( customFieldInfo )) {
                throw new FBException( "Column: " + columnName + " - " + "Please specify a value for all required custom" +
                                               " field(s)." );
            }

            int key = customFieldFpo.getId();
            // Presence of the column, not a filled cell, picks the branch: an empty cell in a
            // present column is stored as given and replaces the old value.
            if ( row.containsColumn( columnName ) ) {
                CustomFieldTypeConst cfType = CustomFieldTypeConst.getConstant( customFieldFpo.getCustomFieldTypeId() );
                customFieldInfo = getCustomFieldDataSanitized( customFieldFpo, columnName, customFieldInfo, cfType );
                JsonCustomField jsonCustomField =
                        new JsonCustomField( customFieldFpo.getName(), customFieldInfo, cfType.getName() );
                customFieldMap.put( key, jsonCustomField );
            } else {
                customFieldMap.put( key, originalCustomFieldMap.get( key ) );
            }
        }
        return customFieldMap;
    }

    /**
     * Normalizes a non-empty value to the stored form for its type and throws when it does not
     * fit; empty values and types not listed here pass through unchanged.
     */
    public static String getCustomFieldDataSanitized( CustomFieldFpo customFieldFpo, String columnName,
                                                      String customFieldInfo, CustomFieldTypeConst cfType )
            throws FBException {
        if (!Util.isEmpty( customFieldInfo )) {
            switch ( cfType ) {
                // The text is parsed with Util's general parser and reformatted in Util style 4;
                // if that fails but it parses in style 4 itself, the input is kept as typed, and
                // otherwise it throws.
                case DATE:
                    try {
                        Date date = Util.parse( customFieldInfo );
                        customFieldInfo = Util.format( date, 4 );
                    } catch ( ParseException e ) {
                        try {
                            Util.parse( customFieldInfo, 4 );
                        } catch ( ParseException ex ) {
                            throw new FBException( "Invalid date format for custom field " + columnName );
                        }
                    }
                    break;
                case MONEY:
                    // Money and quantity values are rewritten in the no-symbol, no-grouping string
                    // form their classes produce, so the stored text does not depend on how the
                    // cell was typed.
                    customFieldInfo = new Money( customFieldInfo ).toFullStringNoSymbolNoGroupingDotIsDecimal();
                    break;
                case QUANTITY:
                    customFieldInfo = new Quantity( customFieldInfo ).toStringNoGrouping();
                    break;
                case COUNT:
                    try {
                        // The parseInt round trip drops leading zeros and a plus sign, so "007" is
                        // stored as "7", while "1.5" or "abc" throws.
                        customFieldInfo = Integer.toString( Integer.parseInt( customFieldInfo ) );
                    } catch ( NumberFormatException e ) {
                        throw new FBException( "Invalid number format for custom field " + columnName );
                    }
                    break;
                case CHECKBOX:
                    // Only "1" and "true" in any case become "true"; every other text, "yes"
                    // included, becomes "false".
                    if ( customFieldInfo.equals( "1" ) ) {
                        customFieldInfo = "true";
                    } else {
                        customFieldInfo = Boolean.toString( Boolean.parseBoolean( customFieldInfo ) );
                    }
                    break;
                case LIST:
                    // The value must match an item name of the field's cached list, ignoring case;
                    // the text as typed is stored, not the list's spelling. The copy into info is
                    // needed because the lambda can only capture an effectively final variable.
                    String info = customFieldInfo;
                    if ( CacheListType.CUSTOM_FIELD_LIST.getFbData(
                            customFieldFpo.getListId() ).getItemList()
                               .stream()
                               .noneMatch( item -> item.getName().equalsIgnoreCase( info ) ) ) {
                        throw new FBException( "Invalid value for custom field " + columnName );
                    }
                    break;
            }
        }
        return customFieldInfo;
    }

    /**
     * Writes custom fields into the row using the default "CF-" prefix.
     */
    public static void exportCustomFields( StringRowData row, Map<Integer, JsonCustomField> customFieldsMap ) {
        exportCustomFields( CUSTOM_FIELD_PREFIX, row, customFieldsMap );
    }

    public static void exportCustomFields( String cfPrefix, StringRowData row,
                                           Map<Integer, JsonCustomField> customFieldsMap ) {
        // Only fields whose prefixed column already exists in the row are written, so the row's
        // columns decide which custom fields are exported.
        for ( JsonCustomField customField : customFieldsMap.values() ) {
            String columnName = cfPrefix + customField.getName();
            if ( row.containsColumn( columnName ) ) {
                // Date values are parsed from Util style 4, the form the import step stores, and
                // written in Util's default format; other types are written as stored.
                if ( CustomFieldTypeConst.DATE.getName().equalsIgnoreCase( customField.getType() ) ) {
                    try {
                        Date date = Util.parse( customField.getValue(), 4 );
                        row.set( columnName, Util.format( date ) );
                    } catch ( ParseException e ) {
                        // do nothing, use original input
                    }
                } else {
                    row.set( columnName, customField.getValue() );
                }
            }
        }
    }
}
