/*
 * Stores one image per record, found by the pair of table name and record id. Each row holds the
 * full image and its thumbnail as large text columns, together with a MIME type. The pair is set
 * only through the constructor and has no setters, so an existing row stays with its record.
 */
package com.dortevia.fbdata.general;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

/**
 * The picture of a record (a part, a product, the company ...), given by the record's table name
 * (TableConst) and id. The image is kept in its encoded text form, full size (reduced to the
 * largest allowed size) and as a thumbnail; the type is its MIME type.
 */
@Entity
@Table(name = "image")
public class ImageFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false, length = 64)
    private String tableName;

    @Column(nullable = false)
    private int recordId;

    @Column(length = 100)
    private String type;

    @Lob
    private String imageFull;

    @Lob
    private String imageThumbnail;

    /**
     * Empty constructor for the persistence provider, which then fills the fields from the row.
     */
    public ImageFpo() {
    }

    /**
     * Starts an image for the given record with no picture or type; those columns stay null until
     * their setters run.
     */
    public ImageFpo(String tableName, int recordId) {
        this.tableName = tableName;
        this.recordId = recordId;
    }

    public String getTableName() {
        return tableName;
    }

    public int getRecordId() {
        return recordId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImageFull() {
        return imageFull;
    }

    public void setImageFull(String imageFull) {
        this.imageFull = imageFull;
    }

    public String getImageThumbnail() {
        return imageThumbnail;
    }

    public void setImageThumbnail(String imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }
}
