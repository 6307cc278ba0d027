/*
 * Maps a posting line to table postxoitem; all its columns and accessors come from PostXOItemFPO,
 * so field changes belong there.
 */
package com.dortevia.fbdata.accounting;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A line of a transfer order posting (table postxoitem); the fields are kept by PostXOItemFPO.
 */
@Entity
@Table(name = "postxoitem")
public class PostXoItemFpo extends PostXOItemFPO {

    private static final long serialVersionUID = 1L;
}
