/*
 * Makes sure each local currency has an active QuickBooks Online CompanyCurrency and maps each
 * local currency id to that currency's code. validate fetches every remote CompanyCurrency once,
 * then scans that list for each local currency. It posts a new currency only when no active match
 * exists, and it counts progress as it goes. Unlike the class and customer builders, it does all
 * the matching itself and does not call ensureExists.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter.ExportType;
import com.peldatec.eve.modules.logic.integration.qbo.QboObjectCache.CacheObject;
import com.peldatec.util.StringUtil;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.integration.qbo.QboApiException;
import com.intuit.ipp.core.IEntity;
import com.intuit.ipp.data.CompanyCurrency;
import com.intuit.ipp.data.IntuitEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class QboCurrencyBuilder extends QboValidationBuilder {

	public QboCurrencyBuilder() {
		setEntityName(CompanyCurrency.class.getSimpleName());
		setSearchField("code");
	}


	public Map<Integer, CacheObject> validate() throws QboApiException {

		// One fetch serves every lookup in the loop below. Currencies posted inside the loop are
		// not added to this list.
		List<CompanyCurrency> qboCurrencyList = getConnectionDriver().get(new CompanyCurrency());
		Map<Integer, CacheObject> currencyMap = new HashMap<>();

		List<CurrencyFpo> currencyList = getCurrencyRepository().findSearchList(null, null, 1);
		ImportExportCounter.addNumberPossible(ExportType.DATA_VALIDATION, currencyList.size());

		for (CurrencyFpo fbCurrency : currencyList) {

			CompanyCurrency qboCurrency = getQboCurrency(qboCurrencyList, fbCurrency.getCode());
			if (qboCurrency == null) {
				// This branch runs when the code is missing remotely or exists only as an inactive
				// currency. The key is then built from the code the server returns.
				qboCurrency = (CompanyCurrency) getConnectionDriver().post(this.buildObject(fbCurrency.getId()));
			}

			// If a local id repeats, the first code stored for it is kept.
			if (!currencyMap.containsKey(fbCurrency.getId())) {
				currencyMap.put(fbCurrency.getId(), new CacheObject(qboCurrency.getCode()));
			}
			ImportExportCounter.incrementNumberDone(ExportType.DATA_VALIDATION);
		}

		return currencyMap;
	}


	/**
	 * Linear, case-insensitive scan that returns the first active currency with the code. For
	 * example, local "usd" matches an active remote "USD", while an inactive "USD" is skipped and
	 * the method returns null.
	 */
	private CompanyCurrency getQboCurrency(List<CompanyCurrency> qboCurrencyList, String code) {

		for (CompanyCurrency qboCurrency : qboCurrencyList) {

			if (qboCurrency.getCode().equalsIgnoreCase(code) && qboCurrency.isActive()) {
				return qboCurrency;
			}
		}
		return null;
	}


	@Override
	protected String getObjectName(IEntity entity) {

		CompanyCurrency qboCurrency = (CompanyCurrency) entity;
		return qboCurrency.getCode().toUpperCase(Locale.US);
	}


	@Override
	protected CacheObject buildReference(int fishbowlId) {

		// validate builds its CacheObjects from the remote code directly and never calls this
		// method.
		return null;
	}


	@Override
	protected IntuitEntity buildObject(int fishbowlId) {

		CurrencyFpo fbCurrency = CacheListType.CURRENCY.getFbData(fishbowlId);

		CompanyCurrency qboCurrency = new CompanyCurrency();
		qboCurrency.setCode(StringUtil.normalizeText(fbCurrency.getCode()));

		return qboCurrency;
	}


}
