/*
 * Validates, stores, deletes and lists tax rates. Single-rate reads go through an object manager
 * created from the module by SapiFactory. Writes, deletes and list queries go through the
 * transaction manager and a TaxRateManager built from its DB manager. updateTaxRate runs
 * updateLogic first, clears the default flag on other default rates, saves and commits, then
 * reloads the rate by name. List queries are built with SelectHelper and map each row into a
 * search or list-item object. setModuleForSAPI must be called before any method that uses the
 * module, because the field starts out null.
 */
package com.peldatec.eve.modules.logicImpl.accounting;

import com.peldatec.common.data.taxrate.TaxRateListItem;
import com.peldatec.common.tables.taxrate.TaxRateManager;
import com.peldatec.common.tables.taxrate.TaxRateManagerInterface;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.eve.modules.logic.accounting.LogicTaxRate;
import com.peldatec.fb.util.DBUtil;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.TaxRateSearchImpl;
import com.dortevia.fbo.TaxRate;
import com.dortevia.qb.QBType;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sapi.SapiManager;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

//======================================================================
//Logic impl. for TaxRates
//======================================================================
public class LogicTaxRateImpl implements LogicTaxRate {
    /**
     * Accepts a comma-separated list of column identifiers, each optionally followed by asc or
     * desc in any case, with spaces around them. An identifier may hold letters, digits,
     * underscores and dots, but must not start with a digit or a dot. For example "TaxRate.name
     * DESC, code" matches, but any text with parentheses, semicolons or quotes fails the match.
     */
    private static final Pattern ORDER_BY_PATTERN = Pattern.compile(
            "\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?(\\s*,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?)*\\s*");

    private EVETransactionManager eveTransactionManager;
    private TaxRateManager taxRateManager;
    private EVEModule module;

    public LogicTaxRateImpl(EVETransactionManager eveTransactionManager) {
        this.eveTransactionManager = eveTransactionManager;
        // Built once from the transaction manager's DB manager. The records it returns are later
        // saved or deleted through eveTransactionManager.
        taxRateManager = new TaxRateManager(eveTransactionManager.getDBManager());
    }

    /**
     * The module is used to create SAPI object managers, and deleteTaxRate also uses its
     * broadcaster to fire the delete trigger.
     */
    public void setModuleForSAPI(EVEModule module) {
        this.module = module;
    }

    public TaxRate getTaxRate(Integer id) {
        ObjectManager objectManager;
        try {
            // A new object manager is created on every call. A SapiException from creating it or
            // from the lookup is rethrown as DB_UNABLE_TO_FIND.
            objectManager = SapiFactory.createSapiCreator(module).createObjectManager();
            return objectManager.getTaxRate(id);
        } catch (SapiException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_UNABLE_TO_FIND, e);
        }
    }

    public TaxRate updateTaxRate(TaxRate taxRate) {
        // Validation runs before anything is written, so a name clash, a rename of an in-use rate
        // or a missing Australian tax code throws with the database untouched.
        updateLogic(taxRate, taxRateManager);

        if (taxRate.isDefault()) {
            Collection taxRates = null;
            try {
                taxRates = taxRateManager.findDefaultTaxRates();
            } catch (SQLException e) {
                e.printStackTrace();
                throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_UNABLE_TO_FIND, e);
            }
            // Only default records whose ID differs from this rate are cleared, so after the
            // commit the saved rate is the only default among those found.
            for (Object obj : taxRates) {
                TaxRateRecord record = (TaxRateRecord) obj;
                if (record.getID() != taxRate.getID()) {
                    record.setDefaultFlag(false);
                    try {
                        eveTransactionManager.save(record);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        // The rollback discards every flag change made earlier in this loop, so
                        // defaults are never left half-cleared.
                        eveTransactionManager.rollback();
                        throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_SAVE, e);
                    }
                }
            }
        }

        try {
            // The cleared defaults and this record are committed together in a single commit.
            eveTransactionManager.save(getTaxRateRecord(taxRate));
            eveTransactionManager.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            eveTransactionManager.rollback();
            throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_SAVE, e);
        }

        ObjectManager objectManager;
        try {
            objectManager = SapiFactory.createSapiCreator(module).createObjectManager();
            // The rate is reloaded by name rather than by ID. For a new rate, the passed object
            // still carries its non-positive ID, while updateLogic has already made the name
            // unique.
            taxRate = objectManager.getTaxRate(taxRate.getName());
            return taxRate;
        } catch (SapiException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_UNABLE_TO_FIND, e);
        }
    }

    /**
     * Looks up the rate by name and returns its ID. If no rate has that name and create is true,
     * it inserts one with the given name and rate, commits, and returns the new ID. Otherwise it
     * returns -1.
     */
    public Integer getTaxRateID(Boolean create, String name, Float rate) {
    TaxRateRecord taxRate = taxRateManager.findByName(name);
        if (taxRate != null)
            return taxRate.getID();
        else if (create) {
            taxRate = taxRateManager.getNewRecord();
            taxRate.setName(name);
            taxRate.setRate(rate);
            try {
                eveTransactionManager.save(taxRate);
            } catch (SQLException e) {
                e.printStackTrace();
                eveTransactionManager.rollback();
                throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_SAVE, e);
            }
            // The commit is reached only after a successful save; a failed save rolls back and
            // throws instead.
            eveTransactionManager.commit();
            return taxRate.getID();
        } else {
            return -1;
        }
    }

    public List<TaxRateSearch> getTaxRateList() {
        ArrayList<TaxRateSearch> list = new ArrayList<TaxRateSearch>();
        // Passing 0 for both the active filter and the type adds neither filter, and count 0 turns
        // off paging. The result is every tax rate, ordered by name.
        getTaxList("", 0, 0, "TaxRate.name", 0, 0, list);
        return list;
    }

    public SearchResults<TaxRateSearch> getTaxRateList(String name, Integer activeFlagFilter, Integer typeID, String orderBy, Integer start, Integer count) {
        ArrayList<TaxRateSearch> list = new ArrayList<TaxRateSearch>();
        // The total returned with the page comes from getTaxList. It can exceed the page size when
        // the page is full or starts past the first row.
        int resultCount = getTaxList(name, activeFlagFilter, typeID, orderBy, start, count, list);
        return new SearchResults<TaxRateSearch>(resultCount, list);
    }
    
    private int getTaxList(String name, Integer activeFlagFilter, Integer typeID, String orderBy, Integer start,
			Integer count, ArrayList<TaxRateSearch> list) {
        int resultCount = 0;
        SelectHelper helper = createTaxRateListQuery(name, activeFlagFilter, typeID, orderBy);
        ResultSet rs = null;
        try {
			// A positive count selects only count rows beginning at start; zero or a negative
			// count selects every matching row.
			if (count > 0) {
				rs = helper.runSelect(start, count);
			} else {
				rs = helper.runSelect();
			}
			while (rs.next()) {
				TaxRateSearch taxRateSearch = new TaxRateSearchImpl();
				taxRateSearch.setId(rs.getInt("ID"));
				taxRateSearch.setName(rs.getString("name"));
				taxRateSearch.setTaxCode(rs.getString("code"));
				taxRateSearch.setRate(rs.getFloat("rate"));
				taxRateSearch
						.setAmount(new Money(rs.getDouble("unitCost")));
				taxRateSearch.setActive(rs.getBoolean("activeFlag"));
				list.add(taxRateSearch);
			}
			resultCount = list.size();
			// The list size is taken as the total only when a first page came back short. For
			// example, start 0 and count 20 with 7 rows gives 7, but a full page of 20, or any
			// start above 0, runs a separate count query. With count 0 and no rows, 0 == 0 also
			// triggers that query.
			if (resultCount == count || start > 0) {
				resultCount = helper.getSelectCount();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_UNABLE_TO_FIND, e);
		} finally {
			// The result set is closed on every path, including when a SQLException is rethrown.
			DBUtil.closeResultSet(rs);
		}
		return resultCount;
	}

    /**
     * The ID takes precedence, and the name is used only when the ID is null. Either lookup throws
     * DB_UNABLE_TO_FIND when nothing is found, and the name lookup also passes the name into the
     * exception.
     */
    public TaxRate getTaxRateDetails(Integer id, String name) {
        SapiManager sapiManager;
		TaxRate taxRate;
		
		try {
			// A failure to create the SAPI manager is reported with UNKNOWN codes, not as a
			// tax-rate lookup error.
			sapiManager = SapiFactory.createSapiCreator(module);
		} catch (SapiException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.UNKNOWN, e);
		}
		ObjectManager objectManager = sapiManager.createObjectManager();

        if (id != null) {
	        taxRate = objectManager.getTaxRate(id);
	        if (taxRate == null) {
	            throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_UNABLE_TO_FIND);
	        }        	
        }
        else {
        	taxRate = objectManager.getTaxRate(name);
        	if (taxRate == null) {
	            throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_UNABLE_TO_FIND,name);
        	}
        }

        return taxRate;
    }

    /**
     * Returns the active rates of the given type; a null keyType means the percentage type, and 0
     * means every type. The result is read by column position in the order
     * createTaxRateItemListQuery selects: ID, name, rate, defaultFlag.
     */
    public List<TaxRateListItem> getTaxRateItemList(Integer keyType) {
        List<TaxRateListItem> list = new ArrayList<TaxRateListItem>();
        ResultSet result = null;
        try {
            TaxRateListItem trItem;
            result = createTaxRateItemListQuery(keyType).runSelect();
            while (result.next()) {
                trItem = new TaxRateListItem(result.getInt(1), result.getString(2), result.getDouble(3), result.getBoolean(4));
                // Each default rate is inserted at index 0, so several defaults end up in reverse
                // of query order. For example, defaults A then B become B, A, ahead of all other
                // rates.
                if (trItem.isDefaultTaxRate())
                    list.add(0, trItem);
                else
                    list.add(trItem);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_RETRIEVE, e);
        } finally {
            DBUtil.closeResultSet(result);
        }

        return list;
    }

    /**
     * Returns a map holding the rate list under the search-results key and a vendor ID-to-name map
     * under "vendors". The vendor map stays empty unless addVendorList is true. A SQLException is
     * only printed, so whatever rows were read before it are still returned.
     */
    public Map<String, Object> getTaxRateTypeList(boolean addVendorList, int taxRateType) {
        Map<String, Object> data = new HashMap<String, Object>();
        Map<Integer, String> vendorMap = new HashMap<Integer, String>();
        ArrayList<TaxRateListItem> list = new ArrayList<TaxRateListItem>();
        ResultSet result = null;
        try {
            TaxRateListItem trItem;
            result = createTaxRateTypeListQuery(addVendorList, taxRateType).runSelect();
            while (result.next()) {
                // Positional columns follow createTaxRateTypeListQuery: ID, name, description,
                // rate, then unitCost wrapped as Money, then defaultFlag.
                trItem = new TaxRateListItem(result.getInt(1), result.getString(2), result.getString(3),
                                             result.getDouble(4),
                                             new Money(result.getDouble(5)), result.getBoolean(6));
				if (trItem.isDefaultTaxRate())
                    list.add(0, trItem);
                else
                    list.add(trItem);
                // The vendorID and vendorName columns exist only when the vendor join was added,
                // so they are read only under the same flag.
                if (addVendorList) {
                    int vendorID = result.getInt("vendorID");
                    trItem.setTaxAgency(vendorID);
                    // Rates that share a vendor just write the same entry again, so each vendor
                    // appears once.
                    vendorMap.put(vendorID, result.getString("vendorName"));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeResultSet(result);
        }

        data.put(KeyConst.SEARCH_RESULTS.getString(), list);
        data.put("vendors", vendorMap);

        return data;
    }

    /**
     * An unknown ID does nothing. A rate that is in use throws DB_DEPENDENCIES, and the default
     * rate throws INVALID_STATE. A rate whose pre-delete trigger returns non-zero is not deleted.
     * A failed delete is also reported as DB_DEPENDENCIES, and a successful delete is committed.
     */
    public void deleteTaxRate(int id) {
        TaxRateRecord taxRate;
        try {
            taxRate = taxRateManager.findByID(id);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_UNABLE_TO_FIND, e);
        }
        if (taxRate != null && isTaxRateInUse(taxRate)) {
            throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_DEPENDENCIES);
        } else {
            if (taxRate != null) {
                if (taxRate.getDefaultFlag())
                    throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.INVALID_STATE);
                EVEvent deleteEvent = EVEventUtil.createEvent();
                deleteEvent.add(KeyConst.RecordID, id);
                // Listeners get the record ID before anything is removed. Any non-zero result
                // vetoes the delete with nothing changed.
                if (module.getBroadcaster().fireTrigger(TRIGGER_DELETE_PRE, deleteEvent) != 0) {
                    throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_DEPENDENCIES);
                }
                try {
                    eveTransactionManager.delete(taxRate);
                } catch (SQLException e) {
                    throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_DEPENDENCIES);
                }

                eveTransactionManager.commit();
            }
        }
    }

    /**
     * Counts the tax rates that reference the vendor. It returns 0 when no row comes back or when
     * a SQLException occurs, since the error is only printed.
     */
    public Integer checkVendorDependencies(int vendorID) {
        int count = 0;
        String query = "SELECT count(*) FROM TaxRate WHERE vendorID = " + vendorID;
		ResultSet results = null;
        try {
			results = eveTransactionManager.getDBManager().select(query);
            if (results != null && results.next()) {
                count = results.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
    		DBUtil.closeResultSet(results);
	    }

        return count;
    }

    private SelectHelper createTaxRateItemListQuery(Integer keyType) {
        String[] cols = new String[] {"TaxRate.ID", "TaxRate.name", "TaxRate.rate", "TaxRate.defaultFlag",
                                      "TaxRate.activeFlag"
        };
        SelectHelper helper = new SelectHelper(eveTransactionManager.getDBManager(), "TaxRate", cols);
        helper.andFilter("TaxRate.activeFlag", Boolean.TRUE, " = ");
        int taxRateType = TaxRateTypeConst.PERCENTAGE.getId();
        // A null keyType keeps the percentage type ID. A key type of zero or below adds no type
        // filter, so every active rate is listed.
        if (keyType != null)
            taxRateType = keyType.intValue();
        if (taxRateType > 0)
            helper.andFilter("TaxRate.typeID", taxRateType);
        // Defaults come first, so getTaxRateItemList only has to move rows within an already
        // grouped order.
        helper.orderBy("defaultFlag desc, name");
        return helper;
    }

    private SelectHelper createTaxRateTypeListQuery(boolean addVendorList, int taxRateType) {
        String[] cols = new String[] {"TaxRate.ID", "TaxRate.name", "TaxRate.description", "TaxRate.rate",
                                      "TaxRate.unitCost",
                                      "TaxRate.defaultFlag", "TaxRate.activeFlag"
        };
        SelectHelper helper = new SelectHelper(eveTransactionManager.getDBManager(), "TaxRate", cols);
        helper.andFilter("TaxRate.activeFlag", Boolean.TRUE, " = ");
        if (addVendorList) {
            // With an inner join, rates whose vendorID matches no Vendor row drop out of the list
            // whenever vendor data is requested.
            helper.addInnerJoin("Vendor", "TaxRate.vendorID");
            helper.addAlias("Vendor.name", "vendorName");
            helper.addColumn("TaxRate.vendorID");
        }
        if (taxRateType >0)
            helper.andFilter("TaxRate.typeID", taxRateType);
        helper.orderBy("TaxRate.defaultFlag desc, TaxRate.name");
        return helper;
    }

    private SelectHelper createTaxRateListQuery(String name, Integer activeFlagFilter, Integer typeID,
                                                String orderBy) {
        SelectHelper helper = new SelectHelper(eveTransactionManager.getDBManager(), "TaxRate");
        helper.addColumn("TaxRate.name");
		helper.addColumn("TaxRate.code");
        helper.addColumn("TaxRate.rate");
        helper.addColumn("TaxRate.unitCost");
        helper.addColumn("TaxRate.ID");
        helper.addColumn("TaxRate.activeFlag");
        helper.likeClause("TaxRate.name", name);
        // Filter 1 keeps active rates and 2 keeps inactive rates. Any other value, such as the 0
        // used by getTaxRateList(), leaves activity unfiltered.
        switch (activeFlagFilter.intValue()) {
            case 1:
                helper.andFilter("TaxRate.activeFlag", Boolean.TRUE, " = ");
                break;
            case 2:
                helper.andFilter("TaxRate.activeFlag", Boolean.FALSE, " = ");
                break;
        }
        if (typeID > 0)
            helper.andFilter("TaxRate.typeID", typeID);
        // Caller-supplied ordering is applied only when it passes isOrderByAllowed. Otherwise no
        // ordering is added and the helper's own order applies.
        if (isOrderByAllowed(orderBy))
            helper.orderBy(orderBy);
        return helper;
    }

    private static boolean isOrderByAllowed(String orderBy) {
        // Null or blank text counts as allowed without a match. Anything else must match
        // ORDER_BY_PATTERN in full; for example "name desc" passes, while "name desc)" fails.
        return orderBy == null || orderBy.trim().isEmpty() || ORDER_BY_PATTERN.matcher(orderBy).matches();
    }

    protected void updateLogic(TaxRate taxRate, TaxRateManagerInterface taxRateManager) {
        // The name is replaced by Util.trimString(name, 31) before the rename and uniqueness
        // checks, so both compare the form that gets stored.
        taxRate.setName(Util.trimString(taxRate.getName(), 31));

        //check for dependencies, if this is an existing tax rate...we're free if new
        if (taxRate.getID() > 0) {
            TaxRateRecord originalRate;
            try {
                originalRate = taxRateManager.findByID(taxRate.getID());
            } catch (SQLException e) {
                e.printStackTrace();
                throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_UNABLE_TO_FIND, e);
            }
            // A rename is refused only when the stored name differs and the rate is in use.
            // isTaxRateInUse matches sales order tax lines by name, so those lines would no longer
            // match the new name.
            if ((!originalRate.getName().equals(taxRate.getName())) &&
                    (isTaxRateInUse(originalRate)))
                throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.IN_USE);
        } else {
            // Only new rates (ID 0 or below) get a creation date here; existing rates keep theirs.
            taxRate.setDateCreated(new Date());
        }

        try {
            // Uniqueness is checked against other IDs, so saving a rate under its own unchanged
            // name passes.
            if (!taxRateManager.isNameUnique(taxRate.getID(), taxRate.getName()))
                throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_DUPLICATE);
            
            // The accounting variant comes from the QBVersion system property and defaults to US
            // when the property is unset. Only the Australian variant requires a non-blank tax
            // code that is unique across rates.
            boolean isAustralia = (QBType.getConstant(System.getProperty("QBVersion", QBType.US.getName()))==QBType.AU);
            if (isAustralia) {
                if (taxRate.getTaxCode() == null || taxRate.getTaxCode().trim().isEmpty())
                    throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.MISSING_INFORMATION_LISTED, taxRate.getName(), "Tax Code");
                if (!taxRateManager.isCodeUnique(taxRate.getID(), taxRate.getTaxCode()))
    	            throw new ExceptionMainFree(CodeObjectConst.BLANK, CodeErrorConst.DB_DUPLICATE, "Tax Rate Code " + taxRate.getTaxCode());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_UNABLE_TO_FIND, e);
        }
    }

    /**
     * A rate counts as in use if any tax-type SOItem has a productNum equal to its name, or any
     * tax-part ReceiptItem has a partID equal to its ID. A SQLException in either check also
     * returns true, so a failed check blocks renames and deletes instead of allowing them.
     */
    private Boolean isTaxRateInUse(TaxRateRecord taxRateRecord) {
        //check SOItem
        ResultSet rsSO = null;
		try {
			SelectHelper sqlSO = new SelectHelper(eveTransactionManager.getDBManager(), "SOItem");
			sqlSO.andFilter("SOItem.typeID", SOItemTypeConst.TAX.getId());
			sqlSO.andFilter("SOItem.productNum", taxRateRecord.getName());
			sqlSO.addAlias("SOItem.ID", "SOItemID");
			rsSO = sqlSO.runSelect();
			if (rsSO.next()) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return true;
		} finally {
			// The result set is closed before the receipt check opens its own, including on the
			// early return.
			DBUtil.closeResultSet(rsSO);
		}
        //check ReceiptItem
		ResultSet rsReceipt = null;
		try {
			SelectHelper sqlReceipt = new SelectHelper(
					eveTransactionManager.getDBManager(),
					"ReceiptItem");
			sqlReceipt
					.andFilter(
							"ReceiptItem.partTypeID",
							PartTypeConst.TAX.getId());
			sqlReceipt.andFilter("ReceiptItem.partID", taxRateRecord.getID());
			sqlReceipt.addAlias("ReceiptItem.ID", "ReceiptItemID");
			rsReceipt = sqlReceipt.runSelect();
			if (rsReceipt.next()) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return true;
		} finally {
			DBUtil.closeResultSet(rsReceipt);
		}
        return false;
    }

    private TaxRateRecord getTaxRateRecord(TaxRate taxRate) {
        TaxRateRecord record;
        // A non-positive ID means a new rate, so a fresh record is connected to the manager;
        // otherwise the stored record is loaded and overwritten.
        if (taxRate.getID() <= 0) {
            record = taxRateManager.getNewRecord();
            taxRateManager.connectRecord(record);
        } else {
            try {
                record = taxRateManager.findByID(taxRate.getID());
            } catch (SQLException e) {
                e.printStackTrace();
                throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_UNABLE_TO_FIND, e);
            }
        }
        record.setAccountingHash(taxRate.getAccountingHash());
        record.setAccountingID(taxRate.getAccountingID());
        record.setActiveFlag(taxRate.isActive());
        record.setDateCreated(taxRate.getDateCreated());
        record.setDateLastModified(taxRate.getDateLastModified());
        record.setDefaultFlag(taxRate.isDefault());
        record.setDescription(taxRate.getDescription());
        record.setID(taxRate.getID());
        record.setName(taxRate.getName());
        record.setCode(taxRate.getTaxCode());
        record.setRate(taxRate.getRate());
        // A null tax account ID leaves the stored account unchanged instead of clearing it; every
        // other field is copied as given.
        if (taxRate.getTaxAccountID() != null)
            record.setTaxAccountID(taxRate.getTaxAccountID());
        record.setTypeID(taxRate.getTypeID());
        record.setUnitCost(taxRate.getUnitCost());
        record.setVendorID(taxRate.getVendorID());
        return record;
    }
}
