/*
 * Maps the customtimestamp table by inheriting every column from CustomTimeStampFPO and adding
 * none of its own.
 */
package com.dortevia.fbdata.custom;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A custom field value kept in a table of its own, one row per custom field and record, as the
 * accounting import writes it; the program's records keep their values in their own custom field
 * map.
 */
@Entity
@Table(name = "customtimestamp")
public class CustomTimeStampFpo extends CustomTimeStampFPO {

    private static final long serialVersionUID = 1L;
}
