/*
 * Stand-in for com.dortevia.qb.NexusConnectionManager, the connection of the QuickBooks desktop
 * connector library, which no registry serves. The connector talks to QuickBooks desktop running on
 * the same machine; that host program cannot be had here, so this stand-in answers as the connector
 * does when QuickBooks is not running: no company file can be opened and nothing that is sent gets
 * an answer. It keeps every message it is given, so what the program sends can be checked.
 */
package com.dortevia.qb;

import com.dortevia.qbfc.jibx.QBXML;
import com.dortevia.qbfc.jibx.base.RequestBase;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The connection to QuickBooks desktop. QuickBooks is not running on this machine, so every
 * attempt to reach it fails with an {@link ExceptionMainFree}, the error the callers handle for a
 * connection that cannot be made.
 */
public class NexusConnectionManager {

    private QBType qbType = QBType.US;
    private final List<QBXML> sentMessages = Collections.synchronizedList(new ArrayList<>());

    /**
     * The regional edition of QuickBooks to talk to; set before connecting.
     */
    public void setQBType(QBType qbType) {
        this.qbType = qbType;
    }

    /**
     * Opens the company file in QuickBooks and returns the name of the file it opened. QuickBooks
     * desktop is not running here, so no company file can be opened.
     *
     * @throws ExceptionMainFree always: the company file cannot be opened
     */
    public String connectCompanyFilePath(String companyFilePath) {
        FBLogger.warn("QuickBooks (" + qbType.getName() + " edition) is not running on this machine; "
                + "the company file " + companyFilePath + " cannot be opened.");
        throw new ExceptionMainFree(CodeObjectConst.QB_EXPORT, CodeErrorConst.COMMUNICATION,
                "QuickBooks desktop (" + qbType.getName() + " edition) is not running on this machine, "
                        + "so the company file cannot be opened.");
    }

    /**
     * Sends the message to QuickBooks and returns its answer. The message is kept (see
     * {@link #getSentMessages()}); QuickBooks is not running here, so no answer comes back.
     *
     * @throws ExceptionMainFree always: there is no connection to QuickBooks
     */
    public QBXML send(QBXML request) {
        sentMessages.add(request);
        StringBuilder requests = new StringBuilder();
        for (RequestBase part : request.getQBXMLMsgsRq().getRequestList()) {
            if (requests.length() > 0) {
                requests.append(", ");
            }
            requests.append(part.getClass().getSimpleName());
        }
        FBLogger.debug("QuickBooks is not running; the message (" + requests + ") gets no answer.");
        throw new ExceptionMainFree(CodeObjectConst.QB_EXPORT, CodeErrorConst.QB_NOT_CONNECTED);
    }

    /**
     * The messages given to {@link #send(QBXML)}, oldest first.
     */
    public List<QBXML> getSentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<>(sentMessages);
        }
    }
}
