/*
 * Holds four accounting settings in memory and saves them as system properties through the
 * module's repository. The settings are sales tax tracking, taxable and non-taxable tax code
 * references, and class tracking. Defaults apply until the setters change them, so callers set the
 * fields before calling save(). Booleans are stored as "true" or "false" strings.
 */
package com.peldatec.eve.modules.acctdriver;

import com.peldatec.eve.modules.BaseModule;
import com.dortevia.fbdata.setup.SysPropertyFpo;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.SystemPropertyConst;

public class CompanyInfo implements AccountingConst {
	private boolean trackingSalesTax = false;
	private String taxableSalesTaxCodeRef = "Tax";
	private String nonTaxableSalesTaxCodeRef = "Non";
	private boolean trackingClasses = false;
	private BaseModule eveModule;

	public CompanyInfo(BaseModule eveModule) {
		this.eveModule = eveModule;
	}

	/**
	 * Writes the four properties in a fixed order and returns true in every case, because no
	 * result from the repository is checked.
	 */
	public boolean save() {
		setSysProperties(SystemPropertyConst.TAX_RATE_TRACKING_SALES_TAX.getName(), Boolean.toString(trackingSalesTax));
		setSysProperties(SystemPropertyConst.ACCOUNTING_TAXABLE_SALES_TAX_CODE_REF.getName(), taxableSalesTaxCodeRef);
		setSysProperties(SystemPropertyConst.ACCOUNTING_NONTAXABLE_SALES_TAX_CODE_REF.getName(),
				nonTaxableSalesTaxCodeRef);
		setSysProperties(SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getName(),
				Boolean.toString(trackingClasses));
		return true;
	}

	/**
	 * Works as an upsert: an existing record for the key is reused, otherwise a new one is built
	 * with default values and the key, and either way the value is overwritten.
	 */
	private void setSysProperties(String key, String value) {
		SysPropertyFpo sysPropertyFpo = eveModule.getSysPropertyRepository().findByKey(key);
		if (sysPropertyFpo == null) {
			sysPropertyFpo = new SysPropertyFpo();
			sysPropertyFpo.setDefaultValues();
			sysPropertyFpo.setSysKey(key);
		}
		sysPropertyFpo.setSysValue(value);
		// Both flags are forced to false on every save, so any flags an existing record already
		// had are replaced.
		sysPropertyFpo.setWriteAllowed(false);
		sysPropertyFpo.setReadAllowed(false);
		eveModule.getSysPropertyRepository().save(sysPropertyFpo);
	}

	public String getTaxableSalesTaxCodeRef() {
		return taxableSalesTaxCodeRef;
	}

	public void setTaxableSalesTaxCodeRef(String taxableSalesTaxCodeRef) {
		this.taxableSalesTaxCodeRef = taxableSalesTaxCodeRef;
	}

	public String getNonTaxableSalesTaxCodeRef() {
		return nonTaxableSalesTaxCodeRef;
	}

	public void setNonTaxableSalesTaxCodeRef(String nonTaxableSalesTaxCodeRef) {
		this.nonTaxableSalesTaxCodeRef = nonTaxableSalesTaxCodeRef;
	}

	public boolean isTrackingSalesTax() {
		return trackingSalesTax;
	}

	public void setTrackingSalesTax(boolean trackingSalesTax) {
		this.trackingSalesTax = trackingSalesTax;
	}

	public boolean isTrackingClasses() {
		return trackingClasses;
	}

	public void setTrackingClasses(boolean trackingClasses) {
		this.trackingClasses = trackingClasses;
	}
}
