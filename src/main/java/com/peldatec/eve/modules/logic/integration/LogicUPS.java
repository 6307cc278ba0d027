package com.peldatec.eve.modules.logic.integration;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.security.Encryptor;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.integration.ShipUpsCartonDetailsFpo;
import com.dortevia.fbdata.integration.ShipUpsDetailsFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbdata.shipping.UpsAccountFpo;
import com.dortevia.fbo.shipping.Carton;
import com.dortevia.fbo.shipping.Shipment;
import com.dortevia.integration.ups.AccessLicenseRequest;
import com.dortevia.integration.ups.CreditCard;
import com.dortevia.integration.ups.ManageAccountRequest;
import com.dortevia.integration.ups.RatedShipment;
import com.dortevia.integration.ups.RegisterRequest;
import com.dortevia.integration.ups.ShipmentAcceptResponse;
import com.dortevia.integration.ups.ShipmentConfirmResponse;
import com.dortevia.integration.ups.Shipper;
import com.dortevia.integration.ups.UpsAddress;
import com.dortevia.integration.ups.UpsConnection;
import com.dortevia.integration.ups.UpsShipment;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The company's UPS integration: its acceptance of the UPS access license, its UPS user, its UPS
 * shipper accounts (one of them the default), the customer classification that UPS rates by, and
 * the UPS details kept with shipments and cartons. Rates, shipping labels and voids are asked of
 * UPS through the UPS connection.
 * <p>
 * The license number, the user and its password (encrypted) and the classification are kept as
 * system properties.
 */
@Service
public class LogicUPS extends ImplController {

    public static final String PROPERTY_ACCESS_LICENSE_NUMBER = "UPS Access License Number";
    public static final String PROPERTY_USER_ID = "UPS User Id";
    public static final String PROPERTY_PASSWORD = "UPS Password";
    public static final String PROPERTY_CUSTOMER_CLASSIFICATION = "UPS Customer Classification";

    /**
     * The digest of each shipment's last confirmation, by ship id, until the shipment is accepted.
     */
    private final Map<Integer, String> confirmedShipments = new ConcurrentHashMap<>();

    @Autowired
    private LogicSysProperties logicSysProperties;

    @Autowired
    private LogicLocationGroup logicLocationGroup;

    /**
     * The length of a carton as UPS measures it: its longest side. With the girth (twice the sum
     * of the two other sides) it gives the carton's size.
     */
    public static Quantity getLength(Quantity length, Quantity height, Quantity width) {
        Quantity longest = length;
        if (height.greaterThan(longest)) {
            longest = height;
        }
        if (width.greaterThan(longest)) {
            longest = width;
        }
        return longest;
    }

    /* Integration */

    /**
     * Whether the company is integrated with UPS: it has accepted the access license and has a
     * UPS account. Shipping with UPS also needs a default account.
     *
     * @param inShipping true when asked for shipping
     */
    @FbReadOnlyTransactional
    public boolean isIntegrated(boolean inShipping) {
        if (Util.isEmpty(logicSysProperties.getPropertyValue(PROPERTY_ACCESS_LICENSE_NUMBER))) {
            return false;
        }
        List<UpsAccountFpo> accounts = getUpsAccountRepository().findAll();
        if (inShipping) {
            return accounts.stream().anyMatch(UpsAccountFpo::isDefaultFlag);
        }
        return !accounts.isEmpty();
    }

    /**
     * @return the text of the UPS access license agreement, as UPS gives it
     */
    public String getAccessLicenseAgreement() {
        return getConnection().getAccessLicenseAgreement();
    }

    /**
     * Sends the company's acceptance of the access license agreement and keeps the access license
     * number that UPS gives for it.
     */
    @FbTransactional
    public void getUpsLicenseRequest(AccessLicenseRequest accessLicenseRequest) {
        String accessLicenseNumber = getConnection().requestAccessLicense(accessLicenseRequest);
        if (Util.isEmpty(accessLicenseNumber)) {
            throw new ExceptionMainFree(CodeObjectConst.SHIP, CodeErrorConst.FREE_MESSAGE, "UPS gave no access license number.");
        }
        logicSysProperties.setProperty(PROPERTY_ACCESS_LICENSE_NUMBER, accessLicenseNumber);
    }

    /**
     * Registers the company's UPS user and keeps its sign-in. The shipper account given with the
     * registration becomes a UPS account of the company.
     */
    @FbTransactional
    public void registerWithUps(RegisterRequest registerRequest) {
        if (Util.isEmpty(registerRequest.getUserName()) || Util.isEmpty(registerRequest.getPassword())) {
            throw new ExceptionMainFree(CodeObjectConst.SHIP, CodeErrorConst.FREE_MESSAGE, "A UPS user name and password are required.");
        }
        getConnection().register(registerRequest);
        logicSysProperties.setProperty(PROPERTY_USER_ID, registerRequest.getUserName());
        logicSysProperties.setProperty(PROPERTY_PASSWORD, Encryptor.getInstance().encrypt(registerRequest.getPassword()));
        if (!Util.isEmpty(registerRequest.getShipperAccountNumber())) {
            addUpsAccount(registerRequest.getShipperAccountNumber());
        }
    }

    /**
     * Ends the integration: forgets the license, the user and all UPS accounts.
     */
    @FbTransactional
    public void unregisterWithUps() {
        getUpsAccountRepository().deleteAll();
        logicSysProperties.deleteSysProperty(PROPERTY_ACCESS_LICENSE_NUMBER);
        logicSysProperties.deleteSysProperty(PROPERTY_USER_ID);
        logicSysProperties.deleteSysProperty(PROPERTY_PASSWORD);
        confirmedShipments.clear();
    }

    /* Accounts */

    /**
     * Adds a shipper account to the company's UPS user and keeps it as a UPS account of the
     * company.
     *
     * @throws FBException when the account number is missing or the company already has it
     */
    @FbTransactional
    public void manageUpsAccount(ManageAccountRequest manageAccountRequest) throws FBException {
        String accountNumber = manageAccountRequest.getAccountNumber();
        if (Util.isEmpty(accountNumber)) {
            throw new FBException("A UPS account number is required.");
        }
        boolean known = getUpsAccountRepository().findAll().stream()
                .anyMatch(account -> accountNumber.equalsIgnoreCase(account.getAccountNumber()));
        if (known) {
            throw new FBException("The UPS account " + accountNumber + " has already been added.");
        }
        getConnection().manageAccount(manageAccountRequest);
        addUpsAccount(accountNumber);
    }

    /**
     * Keeps a UPS account; the company's first account becomes its default.
     */
    private UpsAccountFpo addUpsAccount(String accountNumber) {
        UpsAccountFpo account = new UpsAccountFpo();
        account.setAccountNumber(accountNumber);
        account.setDefaultFlag(getUpsAccountRepository().findAll().stream().noneMatch(UpsAccountFpo::isDefaultFlag));
        return getUpsAccountRepository().save(account);
    }

    /**
     * Removes a UPS account. When it was the default, the oldest remaining account becomes the
     * default.
     */
    @FbTransactional
    public void removeUpsAccount(int upsAccountId) {
        UpsAccountFpo account = getUpsAccountRepository().findById(upsAccountId);
        if (account == null) {
            return;
        }
        getUpsAccountRepository().delete(account);
        if (account.isDefaultFlag()) {
            getUpsAccountRepository().findAll().stream()
                    .min(Comparator.comparingInt(UpsAccountFpo::getId))
                    .ifPresent(oldest -> {
                        oldest.setDefaultFlag(true);
                        getUpsAccountRepository().save(oldest);
                    });
        }
    }

    /**
     * Makes the account the default one and every other account not.
     */
    @FbTransactional
    public void setUpsDefaultAccount(int upsAccountId) {
        if (getUpsAccountRepository().findById(upsAccountId) == null) {
            throw new ExceptionMainFree(CodeObjectConst.SHIP, CodeErrorConst.FREE_MESSAGE, "The UPS account was not found.");
        }
        for (UpsAccountFpo account : getUpsAccountRepository().findAll()) {
            boolean isDefault = account.getId() == upsAccountId;
            if (account.isDefaultFlag() != isDefault) {
                account.setDefaultFlag(isDefault);
                getUpsAccountRepository().save(account);
            }
        }
    }

    /**
     * @return the account added last, or null when there is none
     */
    @FbReadOnlyTransactional
    public UpsAccountFpo getLastUpsAccount() {
        return getUpsAccountRepository().findAll().stream()
                .max(Comparator.comparingInt(UpsAccountFpo::getId))
                .orElse(null);
    }

    @FbReadOnlyTransactional
    public List<UpsAccountFpo> getUpsAccounts() {
        return getUpsAccountRepository().findAll();
    }

    /**
     * @return the default account, or null when there is none
     */
    private UpsAccountFpo getDefaultUpsAccount() {
        return getUpsAccountRepository().findAll().stream()
                .filter(UpsAccountFpo::isDefaultFlag)
                .findFirst()
                .orElse(null);
    }

    /* Customer classification */

    /**
     * @return the UPS customer classification (the code UPS picks the company's rates by), or null
     *         when none is set
     */
    @FbReadOnlyTransactional
    public String getCustomerClassificationCode() {
        return logicSysProperties.getPropertyValue(PROPERTY_CUSTOMER_CLASSIFICATION);
    }

    /**
     * Keeps the classification; an empty code removes it.
     */
    @FbTransactional
    public void saveCustomerClassificationCode(String code) {
        if (Util.isEmpty(code)) {
            logicSysProperties.deleteSysProperty(PROPERTY_CUSTOMER_CLASSIFICATION);
        } else {
            logicSysProperties.setProperty(PROPERTY_CUSTOMER_CLASSIFICATION, code);
        }
    }

    /* Shipper */

    /**
     * @return the company's shipping address for the location group, or its main office address
     *         when the location group has none
     */
    @FbReadOnlyTransactional
    public AddressFpo getShipFromAddress(LocationGroupFpo locationGroup) {
        CompanyFpo company = getCompanyRepository().getDefaultCompany();
        AddressFpo address = null;
        if (locationGroup != null) {
            address = getAddressRepository().findFirstDefaultAddressByLocationGroupAndAddressTypeId(
                    AddressTypeConst.SHIPPING.getId(), locationGroup.getId(), company.getId());
        }
        if (address == null) {
            address = getAddressRepository().findMainDefaultAddressByAccount(company.getId());
        }
        return address;
    }

    /**
     * The company as the shipper of shipments from the location group: its name, its default UPS
     * account and the location group's ship-from address.
     */
    @FbReadOnlyTransactional
    public Shipper getShipper(LocationGroupFpo locationGroup) {
        CompanyFpo company = getCompanyRepository().getDefaultCompany();
        Shipper shipper = new Shipper();
        shipper.setName(company.getName());
        UpsAccountFpo account = getDefaultUpsAccount();
        if (account != null) {
            shipper.setShipperNumber(account.getAccountNumber());
        }
        AddressFpo address = getShipFromAddress(locationGroup);
        UpsAddress upsAddress = toUpsAddress(address);
        if (upsAddress.getName() == null) {
            upsAddress.setName(company.getName());
        }
        shipper.setAttentionName(upsAddress.getAttentionName());
        shipper.setAddress(upsAddress);
        return shipper;
    }

    private static UpsAddress toUpsAddress(AddressFpo address) {
        UpsAddress upsAddress = new UpsAddress();
        if (address == null) {
            return upsAddress;
        }
        upsAddress.setName(address.getName());
        upsAddress.setAttentionName(address.getAttn());
        upsAddress.setAddressLines(address.getStreet());
        upsAddress.setCity(address.getCity());
        if (address.getState() != null) {
            upsAddress.setStateProvinceCode(address.getState().getCode());
        }
        upsAddress.setPostalCode(address.getZip());
        if (address.getCountry() != null) {
            upsAddress.setCountryCode(address.getCountry().getCode());
        }
        return upsAddress;
    }

    /* Rates and shipping */

    /**
     * Asks UPS for the rates of the shipment, shipped from the order's location group to the
     * order's ship-to address unless the shipment names another.
     */
    @FbReadOnlyTransactional
    public List<RatedShipment> getRates(SO salesOrder, UpsShipment upsShipment) {
        LocationGroupFpo locationGroup = getLocationGroupRepository().findById(salesOrder.getSoFpo().getLocationGroupId());
        if (upsShipment.getShipTo() == null) {
            upsShipment.setShipTo(toUpsAddress(salesOrder.getShipTo()));
        }
        List<RatedShipment> rates = getConnection().rate(getShipper(locationGroup), upsShipment);
        return rates == null ? new ArrayList<>() : rates;
    }

    /**
     * Confirms the shipment with UPS, billed to the company's default account or to the card, and
     * keeps the UPS details of the shipment. The confirmation is kept until the shipment is
     * accepted.
     */
    @FbTransactional
    public ShipmentConfirmResponse sendShipConfirm(Shipment shipment, ShipUpsDetailsFpo shipUpsDetails, CreditCard creditCard) {
        if (shipUpsDetails != null) {
            shipUpsDetails.setShipId(shipment.getID());
            saveShipUpsDetails(shipUpsDetails);
        }
        LocationGroupFpo locationGroup = logicLocationGroup.getLocationGroup(shipment.getLocGroupName());
        ShipmentConfirmResponse response = getConnection().shipConfirm(getShipper(locationGroup), toUpsShipment(shipment), creditCard);
        confirmedShipments.put(shipment.getID(), response.getShipmentDigest());
        return response;
    }

    /**
     * Accepts the shipment's last confirmation with UPS: the shipment gets UPS's shipment id and
     * each carton its tracking number, in order.
     *
     * @return the updated shipment ({@link KeyConst#SHIPMENT}) and UPS's answer
     *         ({@link KeyConst#UPS_RESPONSE})
     */
    public Map<KeyConst, Object> sendShipAccept(Shipment shipment) {
        String digest = confirmedShipments.get(shipment.getID());
        if (Util.isEmpty(digest)) {
            throw new ExceptionMainFree(CodeObjectConst.SHIP, CodeErrorConst.FREE_MESSAGE,
                    "Shipment " + shipment.getShipNumber() + " has not been confirmed with UPS.");
        }
        ShipmentAcceptResponse response = getConnection().shipAccept(digest);
        confirmedShipments.remove(shipment.getID());

        shipment.setShipmentIdentificationNumber(response.getShipmentIdentificationNumber());
        List<Carton> cartons = shipment.getCartons();
        List<ShipmentAcceptResponse.PackageResult> packages = response.getPackageResults();
        for (int i = 0; cartons != null && packages != null && i < cartons.size() && i < packages.size(); i++) {
            cartons.get(i).setTrackingNum(packages.get(i).getTrackingNumber());
        }

        Map<KeyConst, Object> result = new HashMap<>();
        result.put(KeyConst.SHIPMENT, shipment);
        result.put(KeyConst.UPS_RESPONSE, response);
        return result;
    }

    /**
     * Voids the shipment's UPS shipment.
     */
    public void sendVoid(Shipment shipment) {
        if (Util.isEmpty(shipment.getShipmentIdentificationNumber())) {
            throw new ExceptionMainFree(CodeObjectConst.SHIP, CodeErrorConst.FREE_MESSAGE,
                    "Shipment " + shipment.getShipNumber() + " has no UPS shipment to void.");
        }
        getConnection().voidShipment(shipment.getShipmentIdentificationNumber());
        confirmedShipments.remove(shipment.getID());
    }

    /**
     * Ships a return of the shipment with the UPS return service: it is confirmed and accepted
     * at once, shipped back to the location group the shipment left from.
     *
     * @return UPS's answer to the accept, with the return's tracking numbers and labels
     */
    @FbReadOnlyTransactional
    public ShipmentAcceptResponse sendReturnShipment(UpsShipment upsShipment, Shipment shipment) {
        if (Util.isEmpty(upsShipment.getReturnServiceCode())) {
            throw new ExceptionMainFree(CodeObjectConst.SHIP, CodeErrorConst.FREE_MESSAGE, "A UPS return service is required.");
        }
        if (upsShipment.getCartons() == null) {
            upsShipment.setCartons(shipment.getCartons());
        }
        LocationGroupFpo locationGroup = logicLocationGroup.getLocationGroup(shipment.getLocGroupName());
        Shipper shipper = getShipper(locationGroup);
        if (upsShipment.getShipTo() == null) {
            upsShipment.setShipTo(shipper.getAddress());
        }
        ShipmentConfirmResponse confirmResponse = getConnection().shipConfirm(shipper, upsShipment, null);
        return getConnection().shipAccept(confirmResponse.getShipmentDigest());
    }

    private UpsShipment toUpsShipment(Shipment shipment) {
        UpsShipment upsShipment = new UpsShipment();
        upsShipment.setShipTo(toUpsAddress(shipment.getShipTo()));
        if (Util.isEmpty(upsShipment.getShipTo().getName())) {
            upsShipment.getShipTo().setName(shipment.getShipToName());
        }
        upsShipment.getShipTo().setPhone(shipment.getPhone());
        CarrierServiceFpo service = shipment.getCarrierServiceId() > 0
                ? getCarrierServiceRepository().findById(shipment.getCarrierServiceId())
                : null;
        if (service != null) {
            upsShipment.setServiceCode(service.getCode());
            upsShipment.setServiceDescription(service.getName());
        } else {
            upsShipment.setServiceDescription(shipment.getCarrierService());
        }
        upsShipment.setCartons(shipment.getCartons());
        upsShipment.setDescription(shipment.getOrderType() + " " + shipment.getOrderNumber());
        return upsShipment;
    }

    /* UPS details of shipments and cartons */

    /**
     * @return the UPS details of the shipment, or null when it has none
     */
    @FbReadOnlyTransactional
    public ShipUpsDetailsFpo getShipUpsDetails(int shipId) {
        return getShipUPSDetailsRepository().findAll().stream()
                .filter(details -> details.getShipId() == shipId)
                .findFirst()
                .orElse(null);
    }

    @FbTransactional
    public ShipUpsDetailsFpo saveShipUpsDetails(ShipUpsDetailsFpo shipUpsDetails) {
        return getShipUPSDetailsRepository().save(shipUpsDetails);
    }

    @FbTransactional
    public ShipUpsCartonDetailsFpo saveShipUpsCartonDetails(ShipUpsCartonDetailsFpo shipUpsCartonDetails) {
        return getShipUPSCartonDetailsRepository().save(shipUpsCartonDetails);
    }

    /**
     * The connection signed in with the company's access license and UPS user.
     */
    private UpsConnection getConnection() {
        String password = logicSysProperties.getPropertyValue(PROPERTY_PASSWORD);
        return new UpsConnection(
                logicSysProperties.getPropertyValue(PROPERTY_ACCESS_LICENSE_NUMBER),
                logicSysProperties.getPropertyValue(PROPERTY_USER_ID),
                Util.isEmpty(password) ? password : Encryptor.getInstance().decrypt(password));
    }
}
