/*
 * Turns the receipt fields into the stored entity of the receipt table, adding only a fixed serial
 * version.
 */
package com.dortevia.fbdata.receiving;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The ReceiptFPO record stored in the receipt table; its fields and their meaning are in
 * ReceiptFPO.
 */
@Entity
@Table(name = "receipt")
public class ReceiptFpo extends ReceiptFPO {

    private static final long serialVersionUID = 1L;
}
