/*
 * Adds no fields or behaviour; it makes the TagFPO mapping a JPA entity stored in the tag table.
 */
package com.dortevia.fbdata.inventory;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A tag holds inventory of one part at one location, with its tracking values; location tags
 * (part 0) stand for the location itself. Quantities are in the part's UOM; committed is the part
 * reserved for picks. The tracking encoding is a text form of the tag's tracking values.
 */
@Entity
@Table(name = "tag")
public class TagFpo extends TagFPO {

    private static final long serialVersionUID = 1L;
}
