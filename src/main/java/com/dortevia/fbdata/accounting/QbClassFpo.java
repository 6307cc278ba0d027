/*
 * Maps the accounting class to table qbclass; all columns, defaults and accessors come from
 * QBClassFPO, so field changes belong there.
 */
package com.dortevia.fbdata.accounting;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * An accounting class (table qbclass); the fields are kept by QBClassFPO.
 */
@Entity
@Table(name = "qbclass")
public class QbClassFpo extends QBClassFPO {

    private static final long serialVersionUID = 1L;
}
