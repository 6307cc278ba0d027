/*
 * Maps the associated price type fields declared in AssocPriceTypeFPO onto the assocpricetype
 * table.
 */
package com.dortevia.fbdata.sales;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A kind of price that can be kept for products besides their own price (for example a wholesale
 * or a rental price). Prices of the type are AssocPriceFpo rows.
 */
@Entity
@Table(name = "assocpricetype")
public class AssocPriceTypeFpo extends AssocPriceTypeFPO {

    private static final long serialVersionUID = 1L;
}
