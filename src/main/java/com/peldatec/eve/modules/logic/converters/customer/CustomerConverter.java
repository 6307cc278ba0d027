/*
 * Builds a stored CustomerFpo from an API Customer. An ID above zero loads the existing row, so
 * fields left unset here keep their stored values; otherwise a new row starts from its defaults.
 * Named references (payment terms, ship terms, status, tax rate, carrier, carrier service,
 * salesperson, class, currency) are resolved to IDs through the ImplController repositories.
 * Payment terms, ship terms, status and currency names must exist or an exception is thrown, while
 * the other names are skipped when they don't match. Currency is handled only in multi-currency
 * mode, by setCustomerCurrency, which reads the currency ID already on the row.
 */
package com.peldatec.eve.modules.logic.converters.customer;

import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.shipping.CarrierFpo;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbo.Customer;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class CustomerConverter extends ImplController {

    /**
     * Set the FPO fields using the API customer object values.
     * 
     * @param customer
     *            API customer object
     * @return The customer FPO
     * @throws FbiException
     */
    public CustomerFpo toFPO(Customer customer) throws FbiException {
        // Trimming writes back into the passed-in customer, so the caller's object also holds the
        // shortened name, and that value is what gets stored further down.
        customer.setName(Util.trimString(customer.getName(), 41));
        CustomerFpo customerFpo;
        if (customer.getCustomerID() > 0) {
            customerFpo = getCustomerRepository().findById(customer.getCustomerID());
        } else {
            customerFpo = new CustomerFpo();
            customerFpo.setDefaultValues();
        }

        // An empty number leaves the row's number as loaded or defaulted, and the duplicate check
        // runs only when a number is given.
        if (!Util.isEmpty(customer.getNumber())) {
            // Check for duplicates before setting the number
            CustomerFpo existingCustomerFpo = getCustomerRepository().findByNumber(customer.getNumber());
            // IDs are compared so that re-saving a customer under its own number passes; for
            // example, updating customer 7 with a number held by customer 7 succeeds, but a number
            // held by customer 9 throws DUPLICATE_NUM.
            if (existingCustomerFpo != null && existingCustomerFpo.getId() != customerFpo.getId()) {
                throw new ExceptionMainFree(CodeObjectConst.CUSTOMER, CodeErrorConst.DUPLICATE_NUM);
            }
            customerFpo.setNumber(customer.getNumber());
        }

        customerFpo.setActiveFlag(customer.getActiveFlag());
        customerFpo.setCreditLimit(customer.getCreditLimit());
        // The date is stamped only when none is stored, so updates keep the original creation
        // date.
        if (customerFpo.getDateCreated() == null) {
            customerFpo.setDateCreated(new Date());
        }

        // payment terms
        if (customer.getDefaultPaymentTerms() == null) {
            // Find the default
            PaymentTermsFpo paymentTerm = null;
            // The first active term marked as default in findAll order wins; if none qualifies,
            // the term ID keeps its loaded or default value.
            for (PaymentTermsFpo paymentTermsFpo : getPaymentTermsRepository().findAll()) {
                if (paymentTermsFpo.isActiveFlag() && paymentTermsFpo.isDefaultTerm()) {
                    paymentTerm = paymentTermsFpo;
                    break;
                }
            }
            if (paymentTerm != null) {
                customerFpo.setDefaultPaymentTermsId(Integer.valueOf(paymentTerm.getId()));
            }
        } else {
            // Check if valid
            PaymentTermsFpo paymentTermsFpo = getPaymentTermsRepository().findByName(customer.getDefaultPaymentTerms());
            // A term name that is given but unknown is an error, unlike a missing name, which
            // falls back to the default.
            if (paymentTermsFpo == null) {
                throw new ExceptionMainFree(CodeObjectConst.PAYMENT_TERM, CodeErrorConst.NOT_FOUND);
            }

            // OK to set
            customerFpo.setDefaultPaymentTermsId(paymentTermsFpo.getId());
        }

        // default shipping terms
        if (customer.getDefaultShipTerms() != null) {
            // An unknown ship-terms name is rejected with a not-found error, as for payment terms.
            if (getShipTermRepository().findByName(customer.getDefaultShipTerms()) == null) {
                throw new FbiException(FbiMessage.GENERAL,
                        "The ship terms could not be found: " + customer.getDefaultShipTerms());
            }
            // The same name is looked up again; the check above guarantees a non-null result here.
            customerFpo.setDefaultShipTermsId(getShipTermRepository()
                    .findByName(customer.getDefaultShipTerms()).getId());
        } else {
            // With no ship terms given, the fixed ID 10 is written even when updating, which
            // overwrites any stored choice.
            customerFpo.setDefaultShipTermsId(10);
        }

        customerFpo.setLastChangedUser(customer.getLastChangeUser());
        customerFpo.setName(customer.getName());
        // Parent and job depth are copied only for a positive parent ID, so zero leaves any stored
        // parent link in place.
        if (customer.getParentID() > 0) {
            customerFpo.setParentId(customer.getParentID());
            customerFpo.setJobDepth(customer.getJobDepth());
        }

        customerFpo.setNote(customer.getNote());

        // status
        if (customer.getStatus() != null) {
            if (getCustomerStatusRepository().findByName(customer.getStatus()) == null) {
                throw new FbiException(FbiMessage.GENERAL,
                        "The customer status could not be found: " + customer.getStatus());
            }
            customerFpo.setStatusId(getCustomerStatusRepository()
                    .findByName(customer.getStatus()).getId());
        } else {
            // As with ship terms, a missing status writes the fixed ID 10 on every call.
            customerFpo.setStatusId(10);
        }

        customerFpo.setTaxExempt(customer.getTaxExempt());
        customerFpo.setTaxExemptNumber(customer.getTaxExemptNumber());

        // taxRate stays null both when no name is given and when the name matches nothing, so both
        // cases fall through to the default lookup below.
        TaxRateFpo taxRate = null;
        if (customer.getTaxRate() != null) {
            taxRate = getTaxRateRepository().findByName(customer.getTaxRate());
            if (taxRate != null) {
                customerFpo.setTaxRateId(taxRate.getId());
            }
        }

        if (taxRate == null) {
            // The first default tax rate in the returned list is used; an empty list stores 0.
            List<TaxRateFpo> taxes = getTaxRateRepository().findDefaultTaxRates();
            if (!taxes.isEmpty()) {
                TaxRateFpo taxRateFpo = taxes.get(0);
                customerFpo.setTaxRateId(taxRateFpo.getId());
            } else {
                customerFpo.setTaxRateId(0);
            }
        }

        // The carrier is resolved first because the service lookup below is scoped to the
        // carrier's ID.
        CarrierFpo carrier = null;
        if (customer.getDefaultCarrier() != null) {
            carrier = getCarrierRepository().findByName(customer.getDefaultCarrier());
            if (carrier != null) {
                customerFpo.setDefaultCarrierId(carrier.getId());
            }
        }

        if (customer.getCarrierService() != null) {
            // A service given without a matched carrier stores 0, while an unmatched service under
            // a valid carrier leaves the stored service ID alone.
            if (carrier == null) {
                customerFpo.setCarrierServiceId(0);
            } else {
                CarrierServiceFpo carrierService =
                        getCarrierServiceRepository().findByName(carrier.getId(), customer.getCarrierService());
                if (carrierService != null) {
                    customerFpo.setCarrierServiceId(carrierService.getId());
                }
            }
        }

        // An unknown username is ignored silently and keeps the loaded salesperson.
        if (customer.getDefaultSalesperson() != null) {
            SysUserFpo sysUserFpo = getSysUserRepository().findByUsername(customer.getDefaultSalesperson());
            if (sysUserFpo != null) {
                customerFpo.setDefaultSalesmanId(sysUserFpo.getId());
            }
        }

        // MC: set the currency
        if (UtilCurrency.isMultiCurrency()) {
            // In single-currency mode the currency fields are not touched at all.
            setCustomerCurrency(customer, customerFpo);
        }

        if (!Util.isEmpty(customer.getQuickBooksClassName())) {
            QbClassFpo qbClassFpo = getQbClassRepository().findByName(customer.getQuickBooksClassName());
            if (qbClassFpo != null) {
                customerFpo.setQbClassId(qbClassFpo.getId());
            }
        }
        // The custom field map is rebuilt from the request on every call, keyed to the CUSTOMER
        // record type.
        customerFpo.setCustomFieldMap(LogicCustomField.getCustomFieldMap(customer.getCustomFields(), RecordTypeConst.CUSTOMER.getId()));
        return customerFpo;
    }

    /**
     * Set the customer currency information
     * 
     * @param customer
     * @param customerFpo
     * @throws FbiException
     */
    protected void setCustomerCurrency(Customer customer, CustomerFpo customerFpo) throws FbiException {
        // Validate currency details
        CurrencyFpo currency = getCurrencyRepository().findByName(customer.getCurrencyName());
        // Passing neither a rate nor a currency name makes this method return without changing
        // anything.
        boolean emptyPassedInRate = customer.getCurrencyRate() == null;
        boolean noCurrencySet = customer.getCurrencyName() == null;

        // A null or negative rate counts as invalid and is stored as zero below; for example, -1.5
        // stores Quantity.ZERO, while 1.25 stores a Quantity of 1.25.
        boolean rateInvalid = emptyPassedInRate || customer.getCurrencyRate() < 0D;

        // Make sure the value was passed in
        if (emptyPassedInRate && noCurrencySet) {
            return;
        }

        // Make sure the value is valid
        if (currency == null && !noCurrencySet) {
            // A name that is given but unknown is rejected before any fallback to the stored
            // currency.
            throw new FbiException(FbiMessage.GENERAL,
                    "The currency could not be found: " + customer.getCurrencyName());
        }

        // OK to set
        boolean updatingExisting = (currency != null && customerFpo.getCurrencyId() == currency.getId());

        // currency can be null here only when a rate came without a name; the row must then
        // already hold a currency ID above 0, which is reloaded and paired with the new rate.
        if (currency == null) {
            if (customerFpo.getCurrencyId() <= 0) {
                throw new FbiException(FbiMessage.GENERAL, "A valid currency name is required");
            } else {
                // Keep the customer's existing currency and use the rate from args
                currency = getCurrencyRepository().findById(customerFpo.getCurrencyId());
                updatingExisting = true;
            }
        }

        // An inactive currency is refused only when it would be newly assigned, not when it is
        // kept.
        if (!currency.isActiveFlag() && !updatingExisting) {
            throw new FbiException(FbiMessage.GENERAL, "The selected currency is not active."
                    + customer.getCurrencyName());
        }

        customerFpo.setCurrencyId(currency.getId());

        if (rateInvalid) {
            customerFpo.setCurrencyRate(Quantity.ZERO);
        } else {
            customerFpo.setCurrencyRate(new Quantity(customer.getCurrencyRate().doubleValue()));
        }
    }
}
