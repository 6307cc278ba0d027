/*
 * Reads and writes system properties, user properties and per-user GUI properties through
 * repositories. Each system property write or delete is mirrored into the JVM's System properties,
 * so other code can read current values with System.getProperty. setupDefaultProperties seeds
 * defaults and then loads every stored system property, every plugin property and the company
 * name, both into a returned map and into System. getIncProperty and getIncPropertyNotNull hand
 * out counter values; each runs in its own new transaction and is serialised by a lock that is
 * held until that transaction completes.
 */
package com.peldatec.eve.modules.logic.setup;

import com.peldatec.client.common.Keys;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.plugins.PluginPropertyFpo;
import com.dortevia.fbdata.setup.GuiPropertyFpo;
import com.dortevia.fbdata.setup.SysPropertyFpo;
import com.dortevia.fbdata.setup.UserPropertiesFpo;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class LogicSysProperties extends ImplController {

    /**
     * Held from the start of an increment until its transaction commits or rolls back. The
     * synchronized keyword alone is released when the method returns, which is before the
     * transactional wrapper commits, so a second caller could otherwise read the counter before
     * the first caller's save is committed.
     */
    private final ReentrantLock incLock = new ReentrantLock();

    /**
     * Holds the increment lock until the current transaction has completed.
     */
    private void lockIncUntilCompletion() {
        // The synchronization is registered before the lock is taken. If registration fails, which
        // Spring does when no transaction synchronization is active, the lock is never acquired
        // and nothing is left locked. afterCompletion runs on both commit and rollback, so the
        // lock is released either way.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCompletion(int status) {
                incLock.unlock();
            }
        });
        incLock.lock();
    }

    /**
     * Builds a key-to-value map for one user and category. If two records share a key, the one the
     * repository returns last wins.
     */
    @FbReadOnlyTransactional
    public Map<String, String> getUserProperties(final int categoryId, final int userId) {
        final Map<String, String> propertiesMap = new HashMap<String, String>();
        final List<UserPropertiesFpo> properties = getUserPropertiesRepository().findByUserIDAndCategory(userId, categoryId);
        for (final UserPropertiesFpo property : properties) {
            propertiesMap.put(property.getUserKey(), property.getUserValue());
        }
        return propertiesMap;
    }

    /**
     * The company name key is read from the default company record, not from the property table.
     * Other keys give null when they have no record.
     */
    @FbReadOnlyTransactional
    public String getPropertyValue(final String key) {
        String value = null;
        if (SystemPropertyConst.PROPERTY_COMPANY_NAME.getName().equals(key)) {
            value = getCompanyRepository().getDefaultCompany().getName();
        }
        else {
            final SysPropertyFpo property = getSysPropertyRepository().findByKey(key);
            if (property != null) {
                value = property.getSysValue();
            }
        }
        return value;
    }

    /**
     * Key and value must both be non-empty, or ExceptionMainFree is thrown with the key. Unlike
     * setProperty, a new record gets setDefaultValues, and the read and write flags are set to
     * false on every write, including writes to existing records. After the save, the value is
     * also set in System.
     */
    @FbTransactional
    public void setAccountingProperty(String key, String value) {
        if (Util.isEmpty(key) || Util.isEmpty(value)) {
            throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.MISSING_INFORMATION, new Object[] { key });
        }
        SysPropertyFpo property = getSysPropertyRepository().findByKey(key);
        if (property == null) {
            property = new SysPropertyFpo();
            property.setDefaultValues();
            property.setSysKey(key);
        }
        property.setReadAllowed(false);
        property.setWriteAllowed(false);
        property.setSysValue(value);
        getSysPropertyRepository().save(property);
        System.setProperty(key, value);
    }

    /**
     * The read and write flags of an existing record are left as they are. A new record gets only
     * its key and value, without setDefaultValues.
     */
    @FbTransactional
    public void setProperty(String key, String value) {
        if (Util.isEmpty(key) || Util.isEmpty(value)) {
            throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.MISSING_INFORMATION, new Object[] { key });
        }
        SysPropertyFpo property = getSysPropertyRepository().findByKey(key);
        if (property == null) {
            property =  new SysPropertyFpo();
            property.setSysKey(key);
        }
        property.setSysValue(value);
        getSysPropertyRepository().save(property);
        System.setProperty(key, value);
    }

    /**
     * An entry with an empty value is skipped, so any stored value for that key stays as it is;
     * nothing is deleted here, unlike in setProperties. Other entries update the existing record
     * or create one for the user, category and key.
     */
    @FbTransactional
    public void setUserProperties(final Map<String, String> properties, final int categoryId, final int userId) {
        for (final Map.Entry<String, String> e : properties.entrySet()) {
            UserPropertiesFpo userProperty = getUserPropertiesRepository().findByUserIdAndCategoryAndKey(userId, categoryId, e.getKey());
            if (!Util.isEmpty(e.getValue())) {
                if(userProperty == null) {
                    userProperty = new UserPropertiesFpo();
                    userProperty.setCategoryId(categoryId);
                    userProperty.setUserId(userId);
                    userProperty.setUserKey(e.getKey());
                }
                userProperty.setUserValue(e.getValue());

                getUserPropertiesRepository().save(userProperty);
            }
        }
    }

    /**
     * Adds the long date, short date, timestamp and currency defaults only for keys the map lacks,
     * and sets each added default in System too. setupDefaultProperties calls this on an empty
     * map, so stored records later overwrite these defaults in both places.
     */
    private void getDefaultSysProperties(final Map<String, String> properties) {
        if (!properties.containsKey(SystemPropertyConst.PROPERTY_LONG_DATE.getName())) {
            properties.put(SystemPropertyConst.PROPERTY_LONG_DATE.getName(), SystemPropertyConst.PROPERTY_LONG_DATE.getDefaultValue());
            System.setProperty(SystemPropertyConst.PROPERTY_LONG_DATE.getName(), SystemPropertyConst.PROPERTY_LONG_DATE.getDefaultValue());
        }
        if (!properties.containsKey(SystemPropertyConst.PROPERTY_SHORT_DATE.getName())) {
            properties.put(SystemPropertyConst.PROPERTY_SHORT_DATE.getName(), SystemPropertyConst.PROPERTY_SHORT_DATE.getDefaultValue());
            System.setProperty(SystemPropertyConst.PROPERTY_SHORT_DATE.getName(), SystemPropertyConst.PROPERTY_SHORT_DATE.getDefaultValue());
        }
        if (!properties.containsKey(SystemPropertyConst.PROPERTY_TIMESTAMP.getName())) {
            properties.put(SystemPropertyConst.PROPERTY_TIMESTAMP.getName(), SystemPropertyConst.PROPERTY_TIMESTAMP.getDefaultValue());
            System.setProperty(SystemPropertyConst.PROPERTY_TIMESTAMP.getName(), SystemPropertyConst.PROPERTY_TIMESTAMP.getDefaultValue());
        }
        if (!properties.containsKey(SystemPropertyConst.PROPERTY_CURRENCY.getName())) {
            properties.put(SystemPropertyConst.PROPERTY_CURRENCY.getName(), SystemPropertyConst.PROPERTY_CURRENCY.getDefaultValue());
            System.setProperty(SystemPropertyConst.PROPERTY_CURRENCY.getName(), SystemPropertyConst.PROPERTY_CURRENCY.getDefaultValue());
        }
    }

    /**
     * Does nothing when no record has this key. Otherwise the key stored on the record is removed
     * from System after the delete.
     */
    @FbTransactional
    public void deleteSysProperty(final String propertyName) {
        final SysPropertyFpo sysProperty = getSysPropertyRepository().findByKey(propertyName);
        if(sysProperty == null) {
            return;
        }
        final String key = sysProperty.getSysKey();
        getSysPropertyRepository().delete(sysProperty);
        System.getProperties().remove(key);
    }

    /**
     * Same as the key overload, but finds the record by id; an unknown id does nothing.
     */
    @FbTransactional
    public void deleteSysProperty(final int sysPropertyId) {
        final SysPropertyFpo sysProperty = getSysPropertyRepository().findById(sysPropertyId);
        if(sysProperty == null) {
            return;
        }
        final String key = sysProperty.getSysKey();
        getSysPropertyRepository().delete(sysProperty);
        System.getProperties().remove(key);
    }

    /**
     * The uniqueness check takes the record's own id, so saving a record under its current key
     * passes. A key held by another record throws DB_DUPLICATE. The System value comes from the
     * saved record that is returned.
     */
    @FbTransactional
    public SysPropertyFpo updateSysProperty(final SysPropertyFpo sysProperty) {
        final boolean propertyNameUnique = getSysPropertyRepository().isPropertyNameUnique(sysProperty.getId(), sysProperty.getSysKey());
        if(!propertyNameUnique) {
            throw new ExceptionMainFree(CodeObjectConst.SYS_PROPERTY, CodeErrorConst.DB_DUPLICATE, new Object[] { sysProperty.getSysKey() });
        }
        final SysPropertyFpo sysPropertyFpo = getSysPropertyRepository().save(sysProperty);
        System.setProperty(sysPropertyFpo.getSysKey(), sysPropertyFpo.getSysValue());
        return sysPropertyFpo;
    }

    @FbReadOnlyTransactional
    public SysPropertyFpo getSysPropertyDetails(final int sysPropertyId) {
        return getSysPropertyRepository().findById(sysPropertyId);
    }

    /**
     * The whole filtered list is fetched, and the page is cut in memory by index. Each row holds
     * the key, the value and the id, in that order.
     */
    @FbReadOnlyTransactional
    public List<Object[]> getSysPropertiesList(final String key, final String value, final int count, final int start) {
        final List<SysPropertyFpo> list = getSysPropertyRepository().getSysPropertiesByKeyAndValue(key, value);
        final ArrayList<Object[]> newList = new ArrayList<Object[]>();
        final int end = start + count;
        newList.ensureCapacity(count);
        for (int i = 0; i < list.size(); ++i) {
            if (i >= start && i <= end) {
                final SysPropertyFpo sysPropertyFpo = list.get(i);
                final Object[] row = { sysPropertyFpo.getSysKey(), sysPropertyFpo.getSysValue(), sysPropertyFpo.getId() };
                newList.add(row);
            }
        }
        return newList;
    }

    /**
     * The order sets precedence: defaults first, then stored system properties overwrite them,
     * then plugin properties. Plugin property names are the plugin and the data key joined by "-",
     * so plugin "Ship" with key "Rate" becomes "Ship-Rate".
     */
    @FbReadOnlyTransactional
    public Map<String, String> setupDefaultProperties() {
        final Map<String, String> properties = new HashMap<String, String>();
        this.getDefaultSysProperties(properties);
        for (final SysPropertyFpo sysProperty : getSysPropertyRepository().findAll()) {
            properties.put(sysProperty.getSysKey(), sysProperty.getSysValue());
            System.setProperty(sysProperty.getSysKey(), sysProperty.getSysValue());
        }
        for (final PluginPropertyFpo pluginProperty : getPluginPropertyRepository().findAll()) {
            final String propertyName = pluginProperty.getPlugin() + "-" + pluginProperty.getDataKey();
            properties.put(propertyName, pluginProperty.getInfo());
            System.setProperty(propertyName, pluginProperty.getInfo());
        }
        // The server window, the discovery reply and the client login read the company name as a
        // system property; it comes from the default company record, as getPropertyValue reads it.
        final String companyName = SystemPropertyConst.PROPERTY_COMPANY_NAME.getName();
        System.setProperty(companyName, getPropertyValue(companyName));
        return properties;
    }

    public List<String> getAllSystemProperties() {
        return SystemPropertyConst.getAllProperties();
    }

    /**
     * Keys with no record are left out of the map rather than mapped to null.
     */
    @FbReadOnlyTransactional
    public Map<String, String> getProperties(final String[] keys) {
        final Map<String, String> properties = new HashMap<String, String>();
        for (final String key : keys) {
            SysPropertyFpo property = getSysPropertyRepository().findByKey(key);
            if (property != null) {
                properties.put(property.getSysKey(), property.getSysValue());
            }
        }
        return properties;
    }

    /**
     * For each entry, an empty value with no record is skipped. A non-empty value creates or
     * updates the record, and the read and write flags change only when their Boolean argument is
     * non-null. An empty value with an existing record deletes that record and removes the key
     * from System.
     */
    @FbTransactional
    public void setProperties(Map<Object, String> properties, Boolean readable, Boolean writable) {
        for (Map.Entry<Object, String> e : properties.entrySet()) {
            String key = entryKeyToString(e.getKey());
            String value = e.getValue();
            SysPropertyFpo property = getSysPropertyRepository().findByKey(key);
            if (property == null) {
                if (Util.isEmpty(value)) {
                    continue;
                }
                property = new SysPropertyFpo();
                property.setSysKey(key);
            }
            if (!Util.isEmpty(value)) {
                property.setSysValue(value);
                if (readable != null) {
                    property.setReadAllowed(readable);
                }
                if (writable != null) {
                    property.setWriteAllowed(writable);
                }
                getSysPropertyRepository().save(property);
                System.setProperty(key, value);
                continue;
            }
            getSysPropertyRepository().delete(property);
            System.getProperties().remove(key);
        }
        // Every entry with a non-null key and value is set in System again, whatever the first
        // loop did with its record.
        for (Map.Entry<Object, String> e : properties.entrySet()) {
            String key = entryKeyToString(e.getKey());
            String value = e.getValue();
            if (key != null && value != null) {
                System.setProperty(key, value);
            }
        }
    }

    /**
     * A KeyConst key gives its getString text, and anything else is cast to String. A null key
     * stays null; any other non-String key throws ClassCastException.
     */
    public static String entryKeyToString(Object entryKey) {
        String key;
        if (entryKey instanceof KeyConst) {
            key = ((KeyConst)entryKey).getString();
        } else {
            key = (String)entryKey;
        }
        return key;
    }

    /**
     * Returns the value as it was before the increment and stores Util.incrementStr of it. A
     * missing key returns null and creates no record, but the lock is still held until the
     * transaction completes.
     */
    @FbNewTransactional
    public synchronized String getIncProperty(final String propertyKey) {
        lockIncUntilCompletion();
        final SysPropertyFpo sysPropertyFpo = getSysPropertyRepository().findByKey(propertyKey);
        if(sysPropertyFpo == null) {
            return null;
        }
        final String value = sysPropertyFpo.getSysValue();
        sysPropertyFpo.setSysValue(Util.incrementStr(value));
        getSysPropertyRepository().save(sysPropertyFpo);
        return value;
    }

    /**
     * A missing key starts at "1": the caller gets "1", and a new record with an empty owner and
     * read and write allowed is saved holding Util.incrementStr("1"). An existing key behaves as
     * in getIncProperty.
     */
    @FbNewTransactional
    public synchronized String getIncPropertyNotNull(final String propertyKey) {
        lockIncUntilCompletion();
        SysPropertyFpo sysPropertyFpo = getSysPropertyRepository().findByKey(propertyKey);
        String value = "1";
        if(sysPropertyFpo != null) {
            value = sysPropertyFpo.getSysValue();
        }
        else {
            sysPropertyFpo = new SysPropertyFpo();
            sysPropertyFpo.setDefaultValues();
            sysPropertyFpo.setOwner("");
            sysPropertyFpo.setReadAllowed(true);
            sysPropertyFpo.setWriteAllowed(true);
            sysPropertyFpo.setSysKey(propertyKey);
        }
        final String nextValue = Util.incrementStr(value);
        sysPropertyFpo.setSysValue(String.valueOf(nextValue));
        getSysPropertyRepository().save(sysPropertyFpo);
        return value;
    }

    public static Keys getKeys() {
        return Keys.getServerInstance();
    }

    /**
     * Parses the current user's stored text in Properties format. The result is null when the user
     * has no record, or when loading throws IOException, which is logged.
     */
    @FbReadOnlyTransactional
    public Properties loadGuiProperties() {
        final GuiPropertyFpo guiPropertyFpo = getGuiPropertyRepository().findByUserId(getUserID());
        if (guiPropertyFpo != null) {
            try {
                final Properties guiProperties = new Properties();
                guiProperties.load(new StringReader(guiPropertyFpo.getProperties()));
                return guiProperties;
            }
            catch (IOException e) {
                FBLogger.error("Unable to load gui properties for user: " + getUserID() + "\n" + e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Creates the current user's record if it is missing and replaces the stored text entirely.
     * Properties.store writes a header comment and a timestamp comment before the entries.
     */
    @FbTransactional
    public void saveGuiProperties(final Properties guiProperties) {
        GuiPropertyFpo guiPropertyFpo = getGuiPropertyRepository().findByUserId(getUserID());
        if (guiPropertyFpo == null) {
            guiPropertyFpo = new GuiPropertyFpo();
            guiPropertyFpo.setUserId(getUserID());
        }
        StringWriter writer = new StringWriter();
        try {
            guiProperties.store(writer, "Client GUI Properties");
        } catch (IOException e) {
            FBLogger.error(e.getMessage(), e);
        }
        guiPropertyFpo.setProperties(writer.toString());
        getGuiPropertyRepository().save(guiPropertyFpo);
    }

    /**
     * Deletes by the given user id, not by the current user as the load and save methods do.
     */
    @FbTransactional
    public void deleteGuiProperties(final int userId) {
        getGuiPropertyRepository().deleteByUserId(userId);
    }
}
