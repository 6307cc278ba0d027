/*
 * Converts data between this application's records and QuickBooks SDK types. It splits multi-line
 * address text into the fixed Addr lines, rebuilds an AddressRecord from SDK address data, and
 * formats dates, money, quantities and percentages as text the SDK accepts. The instance methods
 * share the QuickBooksDriver given to the constructor, using its database manager for system
 * properties and its cache and lookup to map state and country names to IDs and back. loadAddress
 * sets the country before calling setQBAddress, which reads it.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks;

import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysproperties.SysPropertiesRecord;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.qbfc.jibx.AddressData;
import com.dortevia.qbfc.util.UtilJibx;
import com.dortevia.sdk.constants.AccountingConst;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({"UnusedDeclaration"})
public class QBUtil implements AccountingConst {

    // Length limits for QuickBooks fields; within this class only QB_LEN_ADDRESS is applied, to
    // each address line and to the name.
    public final static int QB_LEN_PHONE = 21;
    public final static int QB_LEN_MEMO = 4095;
    public final static int QB_LEN_LINE_ITEM_DESC = 4095;
    public final static int QB_LEN_COUNTRY_NAME = 31;
    public final static int QB_LEN_OTHER = 29;
    public final static int QB_LEN_CARRIER_NAME = 15;
    public final static int QB_LEN_REF_NO = 20;
    public final static int QB_LEN_REF_NO_SO = 11;
    public final static int QB_LEN_RESALE_NUMBER = 15;
    public final static int QB_LEN_ACCOUNT_DESC = 200;
    public final static int QB_LEN_ADDRESS = 41;

    public final static String QB_MEMO_USER = "QB Import";
    private Log logger = LogFactory.getLog(getClass());
    private QuickBooksDriver quickBooksDriver;

    public QBUtil(QuickBooksDriver quickBooksDriver) {
        this.quickBooksDriver = quickBooksDriver;
    }

    // Builds a new SysPropertiesManager on each call; a missing key gives null while an
    // SQLException gives an empty string, so callers can tell an absent key from a failed read.
    protected String getSysProperties(String sysKey)  {
        try {
            SysPropertiesManager sysManager = new SysPropertiesManager(quickBooksDriver.getDbManager());
            SysPropertiesRecord sys = sysManager.findByKey(sysKey);
            if (sys == null)
                return null;
            else
                return sys.getSYSValue();
        }
        catch (SQLException ex) {
            return "";
        }
    }


    /**
     * convert fbo Address string to QB Address data
     * @param qbAddress  Quickbooks Address record
     * @param fbAddress FB Address text, lines separated by '\n'
     * @param name FB Name
     */
    protected static void setQBAddress(AddressData qbAddress, String fbAddress, String name) {

        // All six fields are cleared first so that a short or empty address leaves no lines from
        // earlier data; Addr5 and Note are never filled below, so they always end up empty.
        qbAddress.setAddr1("");
        qbAddress.setAddr2("");
        qbAddress.setAddr3("");
        qbAddress.setAddr4("");
        qbAddress.setAddr5("");
        qbAddress.setNote("");

        // An empty address returns here with every line blank, before the name is added; fbAddress
        // must not be null, since equals is called on it.
        if (fbAddress.equals("")) return;

        // The name, trimmed around colons and cut to 41 characters, becomes its own first line
        // unless the address text already contains it; name "Shop" with "1 Main St\nSpringfield"
        // becomes Addr1 "Shop", Addr2 "1 Main St", Addr3 "Springfield", each peeled off at the
        // next newline and cut to 41 characters.
        name = Util.trimAroundColon(name);
        name=Util.trunc(name, QB_LEN_ADDRESS);//limit the 41 characters
       if (!fbAddress.contains(name))
           fbAddress=name+"\n"+fbAddress;

        int index = fbAddress.indexOf('\n');
        if (index < 0) {
            fbAddress=Util.trunc(fbAddress, QB_LEN_ADDRESS);
            qbAddress.setAddr1(fbAddress);
            return;
        }
        String address = fbAddress.substring(0,index);
        address = Util.trunc(address, QB_LEN_ADDRESS);
        qbAddress.setAddr1(address);
        fbAddress = fbAddress.substring(index+1);
        index = fbAddress.indexOf('\n');
        if (index < 0) {
            fbAddress=Util.trunc(fbAddress, QB_LEN_ADDRESS);
            qbAddress.setAddr2(fbAddress) ;
            return;
        }
        address = fbAddress.substring(0,index);
        address = Util.trunc(address, QB_LEN_ADDRESS);
        qbAddress.setAddr2(address);
        fbAddress = fbAddress.substring(index+1);
        index = fbAddress.indexOf('\n');
        // When a non-empty country is already set, as loadAddress does before calling here, every
        // remaining line is joined with spaces into Addr3 and Addr4 stays empty, so "Suite
        // 5\nSpringfield" becomes Addr3 "Suite 5 Springfield"; without a country a third line goes
        // to Addr3 and the rest to Addr4.
        if (index < 0 || (qbAddress.getCountry()!=null && !qbAddress.getCountry().isEmpty())) {
            fbAddress=fbAddress.replaceAll("\n"," ");
            fbAddress=Util.trunc(fbAddress, QB_LEN_ADDRESS);
            qbAddress.setAddr3(fbAddress);
            return;
        }
        address = fbAddress.substring(0,index);
        address = Util.trunc(address, QB_LEN_ADDRESS);
        qbAddress.setAddr3(address);
        fbAddress = fbAddress.substring(index+1);

        fbAddress=fbAddress.replaceAll("\n"," ");
        fbAddress=UtilJibx.limitString(fbAddress, QB_LEN_ADDRESS);//limit 41 chars
        qbAddress.setAddr4(fbAddress);
    }

    // Builds the record in the other direction; a null addressData yields a record holding only
    // the two names, with the name cut to 41 characters.
    protected AddressRecord getAddressRecord(AddressData addressData, String name, String addressName) {
        AddressRecord address = new AddressRecord();
        name = Util.trunc(name, QB_LEN_ADDRESS);
        address.setAddressName(addressName);
        address.setName(name);
        if (addressData == null) return address;
        // needReturn puts a newline only between present lines, so null Addr fields leave no blank
        // lines and the text never starts with a newline.
        boolean needReturn = false;
       StringBuilder str = new StringBuilder();

        if (addressData.getAddr1() != null) {
            str.append(addressData.getAddr1());
            needReturn = true;
        }
        if (addressData.getAddr2() != null) {
            if (needReturn) str.append("\n");
            str.append(addressData.getAddr2());
            needReturn = true;
        }

        if (addressData.getAddr3() != null) {
            if (needReturn) str.append("\n");
            str.append(addressData.getAddr3());
            needReturn = true;
        }

        if (addressData.getAddr4() != null) {
            if (needReturn) str.append("\n");
            str.append(addressData.getAddr4());
            needReturn = true;
        }

        if (addressData.getAddr5() != null) {
            if (needReturn) str.append("\n");
            str.append(addressData.getAddr5());
            needReturn = true;
        }

        if (addressData.getNote() != null) {
            if (needReturn) str.append("\n");
            str.append(addressData.getNote());
        }
        address.setAddress(str.toString());

        if (addressData.getCity() != null)
            address.setCity(addressData.getCity());

        // State IDs are cached by the raw state text; on a miss the lookup result is stored even
        // when it is -1, and -1 leaves the state ID unset.
        if (addressData.getState() != null) {
            HashMap<String, Integer> cachehashmap = quickBooksDriver.getQBCache().getCachedHashMapOfStateID();
            int xid = 0;
            if (cachehashmap.containsKey(addressData.getState()))
                xid = cachehashmap.get(addressData.getState());
            else {
                xid = quickBooksDriver.lookup.getStateID(addressData.getState());
                cachehashmap.put(addressData.getState(), xid);
            }
            if (xid != -1) address.setStateID(xid);
        }

        if (addressData.getPostalCode() != null)
            address.setZip(addressData.getPostalCode());

        address.setDefaultFlag(true);


        if (addressData.getCountry() != null) {
            HashMap<String, Integer> cachehashmap = quickBooksDriver.getQBCache().getCachedHashMapOfCountryID();
            // The country is uppercased and trimmed before the cache check, and on a miss "USA" is
            // looked up as "United States"; as with states, -1 leaves the country ID unset.
            String s = addressData.getCountry().toUpperCase(Locale.US).trim();
            int xid = 0;
            if (cachehashmap.containsKey(s))
                xid = cachehashmap.get(s);
            else {
                if (s.equals("USA")) s = "United States";
                xid = quickBooksDriver.lookup.getCountryID(s);
                cachehashmap.put(s, xid);
            }

            if (xid != -1) address.setCountryID(xid);
        }

        return address;
    }

    // A null record is logged and returns, leaving qbAddress untouched; city, state, zip and
    // country are set before setQBAddress so that its country check sees the new value.
    protected void loadAddress(AddressData qbAddress, AddressRecord addressRecord) {
        if (addressRecord == null) {
            logger.debug("AddressRecord was null");
            return;
        }

        String city = addressRecord.getCity();
        int stateID = addressRecord.getStateID();
        String zip = addressRecord.getZip();
        int countryID = addressRecord.getCountryID();

        String state = quickBooksDriver.lookup.getStateCode(stateID);
        String country = quickBooksDriver.lookup.getCountry(countryID);

        qbAddress.setCity(city);
        qbAddress.setState(state);
        qbAddress.setPostalCode(zip);
        qbAddress.setCountry(country);

        setQBAddress(qbAddress, addressRecord.getAddress(), addressRecord.getName());

    }

    // Replacing the 'T' makes an XML date-time fit the space-separated pattern; text that still
    // fails to parse, such as a date with no time part, yields the current time instead of an
    // exception.
    public static Date qbDateTimeToDate(String qbDateTime) {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        Date date;
        try {
            // qbdateTime is of the format XMLDATETIME, i.e. 2011-05-26T00:00:00
            qbDateTime = qbDateTime.replace('T', ' ');
            date = simpleDateFormat.parse(qbDateTime);
        } catch (ParseException e) {
            date = new Date();
        }

        return date;
    }

    public static String DateToQBDate(Date date) {
        String pattern = "yyyy-MM-dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        return simpleDateFormat.format(date);
    }

    public static String MoneyToQBAmtType(Money m) {
        return moneySharedCode(m, false);
    }

    public static String MoneyToQBPriceType(Money m) {
        return moneySharedCode(m, true);
    }

    private static String moneySharedCode(Money m, boolean showAll)  {

        StringBuilder str = new StringBuilder();

        // remove the neg sign
        // QB requires neg nums to be with a precding "-"
        if (m.isNegative()) {
            // The minus is written first and the value negated, so the formatted text carries no
            // sign of its own and the result has a single leading "-".
            str.append("-");
            m = m.negate();
        }
        if (showAll)
            str.append(m.toFullStringNoGrouping());
        else
            str.append(m.round().toStringNoGrouping());

        // remove the currency symbol
        str = deleteAll(str, Money.getCurrencySymbol());

        //change the decimal seperator to a period
        int x= str.indexOf("" + Money.getDecimalSeparatorSymbol());
        // Only the first decimal separator is replaced, and the text must contain one, since its
        // position is used without a check; formatted text "$12,50" with a comma separator would
        // end as "12.50".
        str.setCharAt(x,'.');

        return str.toString();
    }

    // Removes every occurrence, rescanning from the start after each deletion, and returns the
    // same builder it changed rather than a copy.
    public static StringBuilder deleteAll(StringBuilder str, String deleteStr) {
        int id = str.indexOf(deleteStr);
        while (id >= 0) {
            str.delete(id, id+deleteStr.length());
            id = str.indexOf(deleteStr);
        }
        return str;
    }

    public static String QuantityToQBQuantype(Quantity q) {
        return quantitySharedCode(q);
    }

    private static String quantitySharedCode(Quantity m) {
        StringBuilder str = new StringBuilder();

        // remove the neg sign
        // QB requires neg nums to be with a precding "-"
        if (m.isNegative()) {
            str.append("-");
            m = m.negate();
        }
        str.append(m.toStringNoGrouping());
  
        //change the decimal seperator to a period
        int x = str.indexOf("" + Quantity.getDecimalSeparatorSymbol());

        // whole number quantities may come without a decimal separator,
        // e.g. "1" instead of "1.000000"
        if (x >= 0) {
            str.setCharAt(x,'.');
        }
        return str.toString();
    }

    @Deprecated
    public static String limitStr(String str, int len) {
        return UtilJibx.limitString(str, len);
    }

    /**
     * Converts a fraction to the textual percentage QB uses, formatted as <pre>"#.#####"</pre>,
     * eg. .12385 becomes "12.385" (i.e. 12.385%)
     * @param pctTextual fraction to convert
     * @return percentage as "#.#####" formated string
     */
    public static String convertDoubleToQBPercentString(double pctTextual) {

        // US symbols force a period as the decimal separator whatever the default locale; trailing
        // zeros are dropped, so 0.5 gives "50" with no decimal point.
        DecimalFormat df = new DecimalFormat("#.#####", new DecimalFormatSymbols(Locale.US));
        return df.format(pctTextual * 100.0);
    }

    // Returns the text before the first space after trimming, the whole name when there is no
    // space, and an empty string for null; "First Middle Last" gives "First".
    public static String getNameFirst(String sName) {
        if (sName==null) return "";
        sName=sName.trim();
        int i = sName.indexOf((' '));
        if (i<0) return sName;
        else return sName.substring(0,i);
    }

    public static String getNameLast(String sName) {
        if (sName==null) return "";
        sName=sName.trim();
        // With no space, lastIndexOf gives -1 and substring(0) returns the whole name, which the
        // equality check turns into an empty string; "First Middle Last" gives "Last", "First"
        // gives "".
        int i = sName.lastIndexOf((' '));

        String lname = sName.substring(i+1);
        if (lname.equals(sName)) return "";
        else return lname;
    }
}
