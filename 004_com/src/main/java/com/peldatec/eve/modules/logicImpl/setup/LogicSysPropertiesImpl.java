/*
 * Manages system properties stored in the SysProperties table, and mirrors every value it writes,
 * deletes or loads into the JVM's System properties so that System.getProperty returns the stored
 * settings. Instance methods share one SysPropertiesManager and the transaction manager passed to
 * the constructor. Each write path finds the record by key or ID, creates it when missing, saves
 * or deletes it and commits, and only then updates System properties. Start-up goes through
 * setupDefaultProperties, which lays built-in date and currency formats under the stored rows.
 * Static methods work from an EVEModule instead, and serve counter properties and the registration
 * keys.
 */
package com.peldatec.eve.modules.logicImpl.setup;

import com.peldatec.client.common.Keys;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysproperties.SysPropertiesRecord;
import com.peldatec.eve.MessageHandler;
import com.peldatec.eve.ServerProperties;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.fb.util.DBUtil;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Util;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class LogicSysPropertiesImpl implements LogicSysProperties {

    /**
     * Supplies the DBManager for queries and owns every save, delete, commit and rollback done by
     * the instance methods.
     */
    private EVETransactionManager eveTransactionManager;
    private SysPropertiesManager sysPropertiesManager;
	/**
	 * Set only through setModuleForSAPI; getAllSystemProperties needs it set first, because it
	 * reads this module's broadcaster.
	 */
	private EVEModule module;

    public LogicSysPropertiesImpl(EVETransactionManager eveTransactionManager){
        this.eveTransactionManager = eveTransactionManager;
        this.sysPropertiesManager = new SysPropertiesManager(this.eveTransactionManager.getDBManager());
    }
    
    @Override
    public void setModuleForSAPI(EVEModule eveModule){
    	this.module = eveModule;
    }
    
    /**
     * Gets the company name from the company table.
     */
    public String getCompanyName(){
    	// Returned when the query yields no row or fails.
    	String name = "Unknown Company";
    	// The company name always comes from the row with ID 1.
    	String select = "SELECT name FROM Company WHERE ID = 1";
    	ResultSet r = null;
    	try{
	    	r = this.eveTransactionManager.getDBManager().select(select);
	    	// The check comes before next() so that an empty result keeps the fallback name
	    	// instead of reading past the end.
	    	if(r == null || r.isAfterLast()) return name;
	    	r.next();
	    	name = r.getString("name");
    	} catch(SQLException e){
    		e.printStackTrace();
    	} finally {
    		DBUtil.closeResultSet(r);
    	}
    	
    	return name;
    }

    public String getPropertyValue(String key){
    	String value = null;
    	// if this is for company name, we will look in the company table
    	if("Company Name".equals(key)){
    		value = getCompanyName();
    	} else{
    		// all other cases, it comes from the sysproperties table.
    		SysPropertiesRecord property = null;
    		try{
    			property = this.sysPropertiesManager.findByKey(key);
    		} catch(SQLException e){
    			// A lookup failure is only logged, so the method returns null exactly as it does
    			// for an unknown key.
    			e.printStackTrace();
    		}
 
    		if(property != null)
    			value = property.getSYSValue();
    	}
    	return value;
    }

    public void setProperty(String key, String value){
    	// Blank keys or values, including whitespace-only ones, are rejected before any database
    	// work.
    	if(checkEmpty(key) || checkEmpty(value)){
    		throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.MISSING_INFORMATION, key); 
    	}

        SysPropertiesRecord property;

        // lets see if we can find it
        try {
			property = this.sysPropertiesManager.findByKey(key);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.DB_UNABLE_TO_FIND, e);
        }

        // if not make a new one
        if(property == null) {
            // An unknown key gets a new unsaved record, so the same path both inserts and updates.
            property = this.sysPropertiesManager.getNewRecord();
            property.setSYSKey(key);
        }
        
        // if we are setting it to empty, we should delete it.
        if(value.length() == 0){
        	try {
        		this.eveTransactionManager.delete(property);
        		this.eveTransactionManager.commit();
			} catch (SQLException e) {
				e.printStackTrace();
				// Rolling back keeps the failed change from being committed by a later commit on
				// the same transaction manager.
				this.eveTransactionManager.rollback();
				throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.DB_DELETE, e);
			}
        } else{
	        // set the value, save, commit.
	        property.setSYSValue(value);
	        try {
	            this.eveTransactionManager.save(property);
	            this.eveTransactionManager.commit();
	        } catch (SQLException e) {
	            e.printStackTrace();
	            this.eveTransactionManager.rollback();
	            throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.DB_SAVE, e);
	        }
        }
        // The System property is set only after the commit succeeds; any failure above throws
        // first, so the JVM value never runs ahead of the table.
        System.setProperty(key, value);
    }

    /**
     * Adds the default values for the date and currency formats that are missing from the given map,
     * and sets them as system properties.
     * @param properties property list to add the defaults to
     */
	public void getDefaultSysProperties(Map<String, String> properties) {
		
		// Each default is written only when the key is absent, so values already in the map are
		// never replaced; for example, a map holding "EVNT ShortDate" keeps it and gains only the
		// other three keys.
		if(!properties.containsKey("EVNT LongDate")) {
			properties.put("EVNT LongDate", "MMMM dd, yyyy");
			System.setProperty("EVNT LongDate", "MMMM dd, yyyy");
		}
		if(!properties.containsKey("EVNT ShortDate")) {
			properties.put("EVNT ShortDate", "MM/dd/yyyy");
			System.setProperty("EVNT ShortDate", "MM/dd/yyyy");
		}
		if(!properties.containsKey("EVNT Timestamp")) {
			properties.put("EVNT Timestamp", "EEEE MMM dd, yyyy   h:mma");
			System.setProperty("EVNT Timestamp", "EEEE MMM dd, yyyy   h:mma");
		}
		if(!properties.containsKey("EVNT Currency")) {
			properties.put("EVNT Currency", "$###,###,##0.00");
			System.setProperty("EVNT Currency", "$###,###,##0.00");
		}
	}

	/**
	 * delete a property
	 */
	public void deleteSysProperty(int sysPropertyID) {
		SysPropertiesRecord sysProperty;
		try {
			sysProperty = this.sysPropertiesManager.findByID(sysPropertyID);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.DB_UNABLE_TO_FIND, e);
		}
		// The key is read before deleting so that the matching System property can be removed
		// afterward.
		String key = sysProperty.getSYSKey();
		
		try {
			this.eveTransactionManager.delete(sysProperty);
			this.eveTransactionManager.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.DB_DELETE, e);
		}

		// Runs only after a successful commit.
		System.getProperties().remove(key);
	}

	/**
	 * save a property or delete it if it's value is empty
	 */
	public SysPropertiesRecord updateSysProperty(RecordCore record) {		
		SysPropertiesRecord sysProperty;
		try {
			// getRecord turns the caller's RecordCore into a SysPropertiesRecord, and its value
			// decides whether the row is saved or deleted.
			sysProperty = this.sysPropertiesManager.getRecord(record);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.DB_UNABLE_TO_FIND, e);
		}
		
		// A null or empty value deletes the row rather than storing an empty string.
		if(sysProperty.getSYSValue() == null || sysProperty.getSYSValue().length() <= 0){		
			try {
				this.eveTransactionManager.delete(sysProperty);
			} catch (SQLException e) {
				e.printStackTrace();	
				this.eveTransactionManager.rollback();
				throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.DB_DELETE, e);
			}
		} else {
			try {
				this.eveTransactionManager.save(sysProperty);
			} catch (SQLException e) {
				e.printStackTrace();
				this.eveTransactionManager.rollback();
				throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.DB_SAVE, e);
			}
		}
		// One commit covers either branch; a failure in either branch has already rolled back and
		// thrown.
		this.eveTransactionManager.commit();
		// An empty-string value passes this check, so the System property becomes "" while the row
		// is deleted; only a null value removes it.
		if(sysProperty.getSYSValue() != null){
			System.setProperty(sysProperty.getSYSKey(), sysProperty.getSYSValue());
		} else {
			System.getProperties().remove(sysProperty.getSYSKey());
		}
		return sysProperty;
	}

	/**
	 * get the details for a certain property
	 */
	public SysPropertiesRecord getSysPropertyDetails(int sysPropertyID) {
		try {
			SysPropertiesRecord property = this.sysPropertiesManager.findByID(sysPropertyID);
			return property;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.DB_UNABLE_TO_FIND, e);
		}
	}

	/**
	 * get a page of the readable sys properties as key, value and ID rows
	 */
	public List<Object[]> getSysPropertiesList(String key, String value, String orderBy, int count, int start) {
		// The query is limited to readable rows, so hidden properties never appear in the list.
		SelectHelper helper = createPropertiesListQuery(key, value, orderBy);

		ResultSet r;
        try {
            r = helper.runSelect();
            // An empty result yields null rather than an empty list, so callers must check for
            // null.
            if (r == null || r.isAfterLast())
                return null;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.DB_RETRIEVE, e);
        }

		// Rows before start are skipped and reading stops at end; for example, start 10 and count
		// 5 give end 15, so rows 10 to 14 are returned, or fewer if the result runs out.
		int end = start + count;
        ArrayList<Object[]> newList = new ArrayList<Object[]>();
        newList.ensureCapacity(count);
        try {
            for (int i = 0; r.next() && (i < end); i++) {
                if (i >= start) {
                    // Each row holds key, value and ID in that order, and callers index the array
                    // by these positions.
                    Object[] row = {
                        r.getString("SYSKey"),
                            r.getString("SYSValue"),
                            r.getInt("ID")
                            };
                    newList.add(row);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.UNKNOWN, e);
        } finally {
			DBUtil.closeResultSet(r);
		}
        return newList;
	}
	
	/**
	 * Sets the defaults, then loads all the stored sys properties over them and sets them
	 * as system properties.
	 * @return the resulting properties
	 */
	public Map<String, String> setupDefaultProperties(){
		Map<String, String> properties = new HashMap<String, String>();
		
		// Defaults go in first so that the stored rows, put afterward, override them in both the
		// map and System properties.
		getDefaultSysProperties(properties);
		try {
			for (Iterator<SysPropertiesRecord> i = this.sysPropertiesManager.findAll().iterator(); i.hasNext();) {
				SysPropertiesRecord sysPropertiesRecord = i.next();
				properties.put(sysPropertiesRecord.getSYSKey(), sysPropertiesRecord.getSYSValue());
				System.setProperty(sysPropertiesRecord.getSYSKey(), sysPropertiesRecord.getSYSValue());
			}		
			return properties;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.DB_UNABLE_TO_FIND, e);
		}
	}
	
	/**
	 * Gets a map of all the properties for all the registered modules that we currently have registered
	 * in the system. Value is the default for the property.
	 */
	public Map<String, String> getAllSystemProperties(){
		Map<String, String> sysProperties = new HashMap<String, String>();
		
		// The broadcaster is cast to MessageHandler, and entries of the registry that are not
		// EVEModules are skipped.
		HashMap modules = ((MessageHandler)this.module.getBroadcaster()).getRegisteredModules();
		for(Object o : modules.values()){
			if(o instanceof EVEModule){
				EVEModule module = (EVEModule) o;
				// When two modules declare the same property name, whichever is visited later
				// wins, and HashMap iteration order is not defined.
				sysProperties.putAll(module.getSysPropertyNames());
			}
		}
		
		return sysProperties;
	}
	

	/**
	 * gets specific properties from the sysproperties table
	 * @param keys
	 */
	public Map<String, String> getProperties(String[] keys) {
		
		Map<String, String> properties = new HashMap<String, String>();
		
		// Keys with no stored row are left out of the result instead of mapping to null.
		for(String key : keys){
			SysPropertiesRecord property;
			try {
				property = this.sysPropertiesManager.findByKey(key);
			} catch (SQLException e) {
				e.printStackTrace();
	            throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.DB_UNABLE_TO_FIND, e);
			}
			if(property != null)
				properties.put(property.getSYSKey(), property.getSYSValue());
		}
		
		return properties;
	}

	/**
	 * Loops through the properties and sets them all.
	 * @param properties
	 */
	public void setProperties(Map<String, String> properties, Boolean readable, Boolean writeable) {		
		// these have to loop through the map and save everything. if it is sent null, we are gonna delete that
		// sys property
		
		// first, we go through all of the key/value pairs in the properties, and save or delete the
		// system properties
		for(Entry<String, String> e : properties.entrySet()){
			String key = e.getKey();
			String value = e.getValue();
			
			// lets see if we can find it
			SysPropertiesRecord property;
			try {
				property = this.sysPropertiesManager.findByKey(key);
			} catch (SQLException e1) {
				e1.printStackTrace();
				throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.DB_UNABLE_TO_FIND, e);
			}
			
			// if no one had that key, lets make a new one
			if(property == null){
				property = this.sysPropertiesManager.getNewRecord();
				property.setSYSKey(key);
			}
			// A null or empty value removes the property; the flags are only touched when a value
			// is stored.
			if(value != null && value.length() > 0){
				property.setSYSValue(value);
				//if readable is passed false (or true), change the readable flag
				if(readable != null && !readable){
					property.setReadAllowed(false);
				} else if(readable != null && readable){
					property.setReadAllowed(true);
				}
				//if writeable is passed false (or true), change the writeable flag
				if(writeable != null && !writeable){
					property.setWriteAllowed(false);
				} else if(writeable != null && writeable){
					property.setWriteAllowed(true);
				}
				try {
					this.eveTransactionManager.save(property);
				} catch (SQLException e1){
					e1.printStackTrace();	
					this.eveTransactionManager.rollback();
					throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.DB_SAVE, e);
				}
				System.setProperty(key, value);
			}else{
				try {
					// The delete also runs for a key that had no row, on the fresh unsaved record.
					this.eveTransactionManager.delete(property);
				} catch (SQLException e1) {
					e1.printStackTrace();	
					this.eveTransactionManager.rollback();
					throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.DB_DELETE, e);
				}			
				System.getProperties().remove(key);
			}
		}
		
		// then we make sure that all the system properties that need to be set aren't null, then we set them
		for(Entry<String, String> e : properties.entrySet()){
			String key = e.getKey();
			String value = e.getValue();			
		
			if (key != null && value != null)
				System.setProperty(key, value);
		}
		// A single commit covers all keys, and System properties were already changed inside the
		// loops before it.
		this.eveTransactionManager.commit();
	}
	
	/***********************************************************************
	 * Static Methods
	 **********************************************************************/
	/**
	 * Increments a system property value
	 * @return the value before the increment, or null if the property doesn't exist or saving fails
	 */
	public synchronized static String getIncProperty(EVEModule eveModule, String propertyKey){

		// Synchronized on the class, so two callers in this JVM cannot read the same counter value
		// before either saves it; the work goes through the caller's module rather than an
		// instance's transaction manager.
		SysPropertiesManager sysPropertiesManager = SysPropertiesManager.getInstance(eveModule.getDBManager());

		SysPropertiesRecord sysPropertiesRecord = null;
		try {
			sysPropertiesRecord = sysPropertiesManager.findByKey(propertyKey);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		
		// A missing record, or one with ID 0 that is not yet stored, yields null; this variant
		// never creates the counter.
		if(sysPropertiesRecord == null || sysPropertiesRecord.getID() == 0){
			return null;
		}

		String value = sysPropertiesRecord.getSYSValue();
		
		// Only the incremented string is stored, and the method returns the value read before it,
		// so the caller receives the value that was current when it arrived.
		String nextValue = Util.incrementStr(value);
		
		sysPropertiesRecord.setSYSValue(String.valueOf(nextValue));

		//save and increment id and return
		try {
			eveModule.save(sysPropertiesRecord);
			eveModule.commit();
		} catch (SQLException e) {
			// Every failure is logged, rolled back and reported as null, never thrown.
			e.printStackTrace();
			eveModule.rollback();
			return null;
		}catch (InvalidTypeException e) {
			e.printStackTrace();
			eveModule.rollback();
			return null;
		}

		return value;
	}
	
	/**
	 * Increments a system property value, creating the property if it
	 * doesn't exist. Starts from 1 for a new property.
	 */
	public synchronized static String getIncPropertyNotNull(EVEModule eveModule, String propertyKey){
		// Delegates with commit set to true, so the increment is committed at once.
		return getIncPropertyNotNull(eveModule, propertyKey, true);
	}
	
	/**
	 * Increments a system property value, creating the property if it
	 * doesn't exist. Starts from 1 for a new property.
	 */
	public synchronized static String getIncPropertyNotNull(EVEModule eveModule, String propertyKey, boolean commit){

		SysPropertiesManager sysPropertiesManager = SysPropertiesManager.getInstance(eveModule.getDBManager());

		SysPropertiesRecord sysPropertiesRecord = null;
		try {
			sysPropertiesRecord = sysPropertiesManager.findByKey(propertyKey);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

		// A new counter hands out "1" and stores the increment of "1".
		String value = "1";
		if(sysPropertiesRecord != null){
			value = sysPropertiesRecord.getSYSValue();
		}else{
			sysPropertiesRecord = sysPropertiesManager.getNewRecord();
			// New counters are created readable and writable with an empty owner, so they appear
			// in the properties list.
			sysPropertiesRecord.setOwner("");	
			sysPropertiesRecord.setReadAllowed(true);
			sysPropertiesRecord.setWriteAllowed(true);
			sysPropertiesRecord.setSYSKey(propertyKey);
		}

		String nextValue = Util.incrementStr(value);
		sysPropertiesRecord.setSYSValue(String.valueOf(nextValue));

		//save and increment id and return
		try {
			eveModule.save(sysPropertiesRecord);
			// With commit false the record is saved but left for the caller to commit together
			// with its own changes.
			if(commit){
				eveModule.commit();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			eveModule.rollback();
			return null;
		}catch (InvalidTypeException e) {
			e.printStackTrace();
			eveModule.rollback();
			return null;
		}

		return value;
	}
	
	public static Keys getKeys() {
		// All three values come from ServerProperties, not from the SysProperties table.
		String registerName = ServerProperties.getProperty(PropertyConst.REGISTER_NAME);
		String licenseKey = ServerProperties.getProperty(PropertyConst.LICENSE_KEY);
		String activationKey = ServerProperties.getProperty(PropertyConst.ACTIVATION_KEY);
		Keys k = new Keys();
		k.setRegisteredName(registerName);
		k.setLicenseKey(licenseKey);
		k.setActivationKey(activationKey);
		return k;
	}
	
	/************************************************************************
	 * Private Methods
	 ***********************************************************************/
	/**
	 * Creates and populates the select helper used by the method that makes the Sys Properties list.
	 */
	private SelectHelper createPropertiesListQuery(String key, String value, String orderBy){
		SelectHelper helper = new SelectHelper(this.eveTransactionManager.getDBManager(), "SysProperties");
		helper.addColumn("SysProperties.ID");
		helper.addColumn("SysProperties.SYSKey");
		helper.addColumn("SysProperties.SYSValue");
		// Only rows flagged readable are listed.
		helper.andFilter("SysProperties.readAllowed", Boolean.TRUE);

		// The key and value filters are both applied as LIKE clauses on their columns.
		helper.likeClause("SysProperties.SYSKey", key);
		helper.likeClause("SysProperties.SYSValue", value);

		// With no order given, the list is sorted by key.
		if(orderBy != null){
			helper.orderBy(orderBy);
		} else{
			helper.orderBy("SysProperties.SYSKey");
		}

		return helper;
	}
	
	private Boolean checkEmpty(String value){
		// Whitespace-only text counts as empty because of trim.
		if(value == null || value.trim().isEmpty()){
			return true;
		}
		return false;
	}
}
