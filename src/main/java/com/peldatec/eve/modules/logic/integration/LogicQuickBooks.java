/*
 * Links the company to QuickBooks desktop through static state held in LogicAccounting: the driver
 * that reports connection and currency settings, and the connection flag. The currency check reads
 * only that shared driver, so it runs without a service instance. The import passes a fresh event
 * to AccountingImportLogic and reports failure in two ways: as an exception thrown during the
 * import, or as an error left in the event afterward; both become FBException. Ending QuickBooks
 * scans every process by executable name and then clears the connection flag.
 */
package com.peldatec.eve.modules.logic.integration;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.AccountingImportLogic;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Util;
import com.dortevia.sdk.constants.AccountingImportTypes;
import com.dortevia.sdk.constants.AccountingTypeConst;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.logging.FBLogger;

import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The QuickBooks desktop integration: the check that QuickBooks and the company agree on
 * multiple currencies, the import of QuickBooks data, and ending a QuickBooks program that holds
 * the company file.
 */
@Service
public class LogicQuickBooks extends ImplController {

    /** The names of the QuickBooks desktop program's executables. */
    private static final String[] QUICKBOOKS_EXECUTABLES = {"qbw32.exe", "qbw.exe"};

    /** Message type of an answer that carries an error. */
    private static final int ERROR_MESSAGE_TYPE = 201;

    @Autowired
    private AccountingImportLogic accountingImportLogic;

    /**
     * Checks, when the company is integrated with QuickBooks desktop and connected to it, that
     * multiple currencies are on in QuickBooks exactly when they are on in the company. Other
     * accounting systems pass.
     *
     * @throws FBException when the two differ
     */
    public static void doMultiCurrencyFeaturesMatch() throws FBException {
        // The check passes silently unless QuickBooks is the integrated system and its driver
        // exists and is connected, so a disconnected company is never blocked here.
        if (!AccountingTypeConst.QUICK_BOOKS.isIntegrated() || LogicAccounting.qbDriver == null || !LogicAccounting.qbDriver.isConnected()) {
            return;
        }
        boolean quickBooksMultiCurrency = LogicAccounting.qbDriver.isQbMultiCurrencyOn();
        boolean companyMultiCurrency = PropertyUtil.isMultiCurrency();
        if (quickBooksMultiCurrency != companyMultiCurrency) {
            // For example, with QuickBooks on and the company off, the message reads "on in
            // QuickBooks but off in this company" and asks to turn them on in both, following the
            // QuickBooks setting.
            throw new FBException("Multiple currencies are " + (quickBooksMultiCurrency ? "on" : "off")
                    + " in QuickBooks but " + (companyMultiCurrency ? "on" : "off")
                    + " in this company. Please turn them " + (quickBooksMultiCurrency ? "on" : "off")
                    + " in both before you import or export.");
        }
    }

    /**
     * Imports the chosen kinds of QuickBooks data (the map gives each kind with its option, such as
     * the location of imported inventory). The import steps run in the accounting import logic;
     * the errors it collects are raised here.
     *
     * @throws FBException when QuickBooks cannot be reached or a step failed
     */
    public void importAccountingItems(Map<AccountingImportTypes, Integer> imports) throws FBException {
        // Each call starts with a new event, so errors from an earlier import are not carried
        // over.
        EVEvent result = EVEventUtil.createEvent();
        try {
            accountingImportLogic.importAccountingItems(getAccountingModule(), imports, result);
        } catch (com.dortevia.util.FbiException e) {
            // A failed connection carries no detail of its own: the connection step left what
            // QuickBooks answered in the shared error text, which is reported with it.
            String message = e.getMessage();
            boolean connectionFailed = e.getFbiMessage() == FbiMessage.ACCOUNTING_CONNECTION_FAILED
                    || e.getFbiMessage() == FbiMessage.ACCOUNTING_CONNECTION_NULL_RESULT;
            // The module's error text is added only for the two connection-failure messages and
            // only when it is not empty; other failures keep their own message.
            if (connectionFailed && !Util.isEmpty(getAccountingModule().getErrorMessage())) {
                message += "\n" + getAccountingModule().getErrorMessage();
            }
            throw new FBException(message, e);
        }
        // An error type with an empty error message is not raised, so both conditions must hold.
        if (result.getMessageType() == ERROR_MESSAGE_TYPE && !Util.isEmpty(result.getErrorMessage())) {
            throw new FBException(result.getErrorMessage());
        }
    }

    /**
     * Ends the QuickBooks desktop program on this machine, for when it hangs with the company file
     * open and no import or export can connect. The connection lock of the accounting integration
     * is released with it.
     */
    public void killQuickBooks() {
        // Every process visible to the JVM is checked; destroyForcibly returns false when the kill
        // request cannot be made, and that result is ignored here.
        ProcessHandle.allProcesses()
                .filter(LogicQuickBooks::isQuickBooks)
                .forEach(process -> {
                    FBLogger.info("Ending QuickBooks (process " + process.pid() + ").");
                    process.destroyForcibly();
                });
        // The flag is cleared even when no matching process was found.
        LogicAccounting.accountingConnectionFlag = null;
    }

    private static boolean isQuickBooks(ProcessHandle process) {
        // A process whose command is not available yields an empty name, which matches no
        // executable; backslashes become slashes so that Windows paths split the same way.
        String command = process.info().command().orElse("").toLowerCase(Locale.ROOT).replace('\\', '/');
        // With no slash, lastIndexOf gives -1 and the whole command is used; for example,
        // "C:\Apps\QBW32.EXE" becomes "c:/apps/qbw32.exe" and then "qbw32.exe", which matches.
        String name = command.substring(command.lastIndexOf('/') + 1);
        for (String executable : QUICKBOOKS_EXECUTABLES) {
            if (name.equals(executable)) {
                return true;
            }
        }
        return false;
    }
}
