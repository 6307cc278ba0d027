/*
 * Maps the tagtrackingview database view as a read-only Hibernate entity that holds one text value
 * per tag and tracking. The nested Key class carries the two-part key. Because every value is
 * text, a caller must parse info according to the tracking's type.
 */
package com.dortevia.fbdata.views;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

import org.hibernate.annotations.Immutable;

/**
 * A row of the tagtrackingview view: one tracking value of a tag other than its serial numbers, as
 * text (a date as "yyyy-MM-dd HH:mm:ss", a number as its decimal text).
 */
@Entity
@Immutable
@Table(name = "tagtrackingview")
@IdClass(TagTrackingViewFpo.Key.class)
public class TagTrackingViewFpo implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private long tagId;

    @Id
    private int partTrackingId;

    /**
     * Up to 256 characters of text. A date arrives as text here too, so comparing two dates means
     * parsing them.
     */
    @Column(length = 256)
    private String info;

    public long getTagId() {
        return tagId;
    }

    public int getPartTrackingId() {
        return partTrackingId;
    }

    public String getInfo() {
        return info;
    }

    /**
     * The key of a row: a tag has one value per tracking.
     */
    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        private long tagId;

        private int partTrackingId;

        /**
         * Needed by JPA, which creates keys reflectively.
         */
        public Key() {
        }

        public Key(long tagId, int partTrackingId) {
            this.tagId = tagId;
            this.partTrackingId = partTrackingId;
        }

        @Override
        public boolean equals(Object obj) {
            // Rejects null and other types before comparing both fields, so Key(9, 3) equals
            // Key(9, 3) but not Key(3, 9).
            return obj instanceof Key other && tagId == other.tagId && partTrackingId == other.partTrackingId;
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields that equals compares, keeping hashing consistent with
            // equality.
            return Objects.hash(tagId, partTrackingId);
        }
    }
}
