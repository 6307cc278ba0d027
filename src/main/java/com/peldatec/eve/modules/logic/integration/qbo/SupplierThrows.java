/*
 * Supplier whose get may throw the QBO SDK's checked FMSException.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.intuit.ipp.exception.FMSException;

@FunctionalInterface
public interface SupplierThrows<U> {

  U get() throws FMSException;
}
