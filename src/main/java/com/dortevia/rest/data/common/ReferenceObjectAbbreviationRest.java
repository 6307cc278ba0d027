/*
 * Adds an abbreviation to the id and name reference. Its three-argument constructor passes only id
 * and name to the parent, leaving the description null; a caller needing one uses setDescription.
 */
package com.dortevia.rest.data.common;

/**
 * A reference to a record that also has a short code, such as a unit of measure (name "Each",
 * abbreviation "ea").
 */
public class ReferenceObjectAbbreviationRest extends ReferenceObjectRest {

    private static final long serialVersionUID = 1L;

    private String abbreviation;

    public ReferenceObjectAbbreviationRest() {
    }

    public ReferenceObjectAbbreviationRest(int id, String name, String abbreviation) {
        super(id, name);
        this.abbreviation = abbreviation;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }
}
