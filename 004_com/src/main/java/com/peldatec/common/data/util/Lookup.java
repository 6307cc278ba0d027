package com.peldatec.common.data.util;

import com.peldatec.common.tables.carrier.CarrierManager;
import com.peldatec.common.tables.carrier.CarrierRecord;
import com.peldatec.common.tables.paymentterms.PaymentTermsManager;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;
import com.peldatec.common.tables.qbclass.QBClassManager;
import com.peldatec.common.tables.qbclass.QBClassRecord;
import com.peldatec.eve.modules.EVETransactionManager;
import com.dortevia.fbdata.accounts.Country;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.repo.RepositoryAccounts;

import java.sql.SQLException;
import java.util.logging.Logger;

import org.springframework.context.ApplicationContext;

/**
 *  This class is intended to lookup various values and translate them into EVE
 */


public class Lookup {
    /**
     *  Category for logging
     */
    private Logger cat = null;
    /**
     * Returned by getFullQBClassName when the id is not positive, the record is missing or the
     * query fails.
     */
    public static final String QBCLASS_DEFAULT = "None";


    /**
     * These are static yet reassigned by every constructor, so the most recently built Lookup
     * decides what all instances use.
     */
    private static PaymentTermsManager paymentTermsManager = null;
    private static CarrierManager carrierManager = null;
    private static QBClassManager qbClassManager = null;


    private static RepositoryAccounts accountsRepo = null;


    public Lookup(ApplicationContext context){
        cat = Logger.getLogger(getClass().getName());
        // One DB manager is fetched from the context for each manager; all three read the same
        // EVETransactionManager bean.
        paymentTermsManager = new PaymentTermsManager(context.getBean(EVETransactionManager.class).getDBManager());
        carrierManager = new CarrierManager(context.getBean(EVETransactionManager.class).getDBManager());
        qbClassManager = new QBClassManager(context.getBean(EVETransactionManager.class).getDBManager());

        accountsRepo = context.getBean(RepositoryAccounts.class);
    }

    /**
     * Returns state for a given stateID.
     *
     * @param id the state id
     * @return the state name, or an empty string if not found
     */
    public String getState(int id) {
        // Ids of zero or below are never looked up and yield an empty string.
        if (id <= 0) {
            return "";
        }

        try {


            State state = accountsRepo.getState(id);

            if(state == null) {
                return "";
            }

            return state.getName();

        } catch (Exception e) {
            // Any failure, not only a missing row, comes back as an empty string, so callers
            // cannot tell errors from an unknown id.
            return "";
        }
    }




    /**
     * Returns state for a given stateID.
     *
     * @param id the state id as a string
     * @return the state name, or an empty string if not found
     */
    public String getState(String id) {
        int newID;
        try {
            // A null string also raises NumberFormatException here and takes the logged
            // empty-string path.
            newID = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            cat.severe("Trying to ask for a StateRecord with an invalid int string: id = " + id);
            return "";
        }
        return getState(newID);
    }


    /**
     * Returns state code for a given stateID.
     *
     * @param id the state id
     * @return the state code, or an empty string if not found
     */
    public String getStateCode(int id) {
        if (id <= 0) {
            return "";
        }

        // Unlike getState, this call has no try block, so repository exceptions reach the caller.
        State state = accountsRepo.getState(id);

        if (state != null) {
            return state.getCode();
        }

        return "";
    }


    /**
     * Returns country for a given countryID.
     *
     * @param id the country id
     * @return the country name ("USA" for United States), or an empty string if not found
     */
    public String getCountry(int id) {
        if (id <= 0) {
            return "";
        }

        Country country = accountsRepo.getCountry(id);

        if(country != null) {

            // Only the full name "United States", in any case, is shortened; other countries keep
            // their stored name.
            if (country.getName().equalsIgnoreCase("UNITED STATES")) {
                return "USA";
            } else {


                return country.getName();


            }
        }

        return "";
    }

    /**
     * Returns Country for a given CountryID.
     *
     * @param id the country id as a string
     * @return the country name, or an empty string if not found
     */
    public String getCountry(String id) {
        int newID;
        try {
            newID = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            cat.severe("Trying to ask for a CountryRecord with an invalid int string: id = " + id);
            return "";
        }
        return getCountry(newID);
    }

    public int getCountryID(String countryString) {
        Country country;

        // Name is tried before code, so a string matching one country's name and another's code
        // resolves to the name match.
        country = accountsRepo.getCountryByName(countryString);

        if (country == null) {
            // try looking up by country code
            country = accountsRepo.getCountryByCode(countryString);
        }

        if (country != null) {
            return country.getId();
        }
        // fall back to id 1 when no country matches
        return 1;
    }

    /**
     * Returns PaymentTerms for a given paymentTermsID.
     *
     * @param id the payment terms id
     * @return the payment terms name, or an empty string if not found
     */
    public String getPaymentTerms(int id) {
        if (id <= 0) {
            return "";
        }

        try {
            PaymentTermsRecord rec = paymentTermsManager.findByID(id);

            if (rec == null) {
                return "";
            } else {
                return rec.getName();
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns PaymentTerms for a given paymentTermsID.
     *
     * @param id the payment terms id as a string
     * @return the payment terms name, or an empty string if not found
     */
    public String getPaymentTerms(String id) {
        int newID;
        try {
            newID = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            cat.severe("Trying to ask for a PaymentTermsRecord with an invalid int string: id = " + id);
            return "";
        }
        return getPaymentTerms(newID);
    }

    /**
     * Returns PaymentTerms for a given paymentTermsID.
     *
     * @param id the payment terms id
     * @return the payment terms record, or null on a database error
     */
    public PaymentTermsRecord getPaymentTermsRecord(int id) {

        try {
            // There is no id check here, so zero or negative ids go to the database; only
            // SQLException is caught.
            return paymentTermsManager.findByID(id);
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Returns PaymentTerms for a given paymentTermsID.
     *
     * @param id the payment terms id as a string
     * @return the payment terms record, or null if the id is invalid
     */
    public PaymentTermsRecord getPaymentTermsRecord(String id) {
        int newID;
        try {
            newID = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            cat.severe("Trying to ask for a PaymentTermsRecord with an invalid int string: id = " + id);
            return null;
        }
        return getPaymentTermsRecord(newID);
    }

    /**
     * Returns state id for a given stateCode (e.g. MD for Maryland) or state name.
     *
     * @param stateString,  the state's short code or name
     * @return the state id, or -1 if not found
     */
    public int getStateID(String stateString) {
        // Code is tried first, then name, so "MD" and "Maryland" both resolve; no match gives -1,
        // unlike getCountryID's fallback of 1.
        State state = accountsRepo.getStateByCode(stateString);

        if (state == null) {
            state = accountsRepo.getStateByName(stateString);
        }

        if(state != null) {
            return state.getId();
        } else {
            return -1;
        }
    }


    /**
     * Returns Carrier for a given CarrierID.
     *
     * @param id the carrier id
     * @return the carrier name, or an empty string if not found
     */
    public String getCarrier(int id) {
        if (id <= 0) {
            return "";
        }

        try {
            CarrierRecord rec = carrierManager.findByID(id);

            if (rec == null) {
                return "";
            } else {
                return rec.getName();
            }
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Returns QBClass for a given QBCLassID.
     *
     * @param id the class id
     * @return the full class name including parents, separated by ':'
     */
    public String getFullQBClassName(int id) {
        if (id <= 0) {
            return QBCLASS_DEFAULT;
        }

        try {
            QBClassRecord qbClassRecord = qbClassManager.findByID(id);

            if (qbClassRecord == null) {
                return QBCLASS_DEFAULT;

            } else {

                // A parent id of 1 or below ends the chain, so the top-level name is printed
                // without a prefix; for a class with parent A, itself at the top, the result is
                // "A:Child".
                if (qbClassRecord.getParentID() <= 1) {
                    return qbClassRecord.getName();
                } else {
                    int parentID = qbClassRecord.getParentID();
                    // Recursion has no cycle guard, so a parent chain that loops back never ends;
                    // a missing parent puts "None" at the front of the path.
                    return getFullQBClassName(parentID) + ":" + qbClassRecord.getName();
                }

            }
        } catch (SQLException e) {
            return QBCLASS_DEFAULT;
        }
    }

}
