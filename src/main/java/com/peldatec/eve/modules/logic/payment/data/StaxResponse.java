/*
 * Base class whose fields every Stax answer class inherits, so one success check and one error
 * read serve them all.
 */
package com.peldatec.eve.modules.logic.payment.data;

import java.util.List;

/**
 * The fields every answer of the Stax API may carry. A transaction answer says whether it
 * succeeded and why not; an error answer (status 400) carries a message and a list of errors.
 * An answer without a success field (a customer, a merchant) counts as successful.
 */
public class StaxResponse {

    /**
     * Boxed so that an absent field stays null and can be told apart from false.
     */
    private Boolean success;
    private String message;
    private List<String> error;

    public boolean isSuccess() {
        return success == null || success;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getError() {
        return error;
    }
}
