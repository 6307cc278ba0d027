/*
 * Holds part search criteria as nullable fields. Part, product and vendor data are held as text.
 * The flags and the vendor id are boxed Boolean and Integer values, so each one can stay null,
 * meaning unset, instead of falling back to false or zero. Getters return the boxed value itself,
 * so unboxing an unset one into boolean or int throws NullPointerException.
 */
package com.dortevia.fbo.message.request.part;

import com.dortevia.fbo.impl.message.request.RequestBaseImpl;

/**
 * A request for the parts that match a search; a null criterion does not limit the search, and the
 * part type defaults to inventory parts.
 */
public class GetPartListRequest extends RequestBaseImpl {

    private static final long serialVersionUID = 1L;

    private String partNum;
    private String partDesc;
    private String partDetails;
    private String partUPC;
    /**
     * Part type is held as a name rather than an id, and is not checked against PartTypeConst
     * here.
     */
    private String partType;
    private String aBCCode;
    /**
     * active, showActive and showInactive are three separate flags. Nothing here makes them agree,
     * so a request can set all three at once.
     */
    private Boolean active;
    private Boolean showActive;
    private Boolean showInactive;
    private String productNum;
    private String productDesc;
    /**
     * Integer rather than int, so "no vendor filter" (null) stays distinct from vendor id 0.
     */
    private Integer vendorId;
    private String vendorName;
    private String vendorNum;
    /**
     * Null stays distinct from false for both of these flags, so either criterion can be left out.
     */
    private Boolean hasBom;
    private Boolean configurable;

    public String getPartNum() {
        return partNum;
    }

    public void setPartNum(String partNum) {
        this.partNum = partNum;
    }

    public String getPartDesc() {
        return partDesc;
    }

    public void setPartDesc(String partDesc) {
        this.partDesc = partDesc;
    }

    public String getPartDetails() {
        return partDetails;
    }

    public void setPartDetails(String partDetails) {
        this.partDetails = partDetails;
    }

    public String getPartUPC() {
        return partUPC;
    }

    public void setPartUPC(String partUPC) {
        this.partUPC = partUPC;
    }

    /** The part type by name ({@code PartTypeConst}). */
    public String getPartType() {
        return partType;
    }

    public void setPartType(String partType) {
        this.partType = partType;
    }

    public String getABCCode() {
        return aBCCode;
    }

    public void setABCCode(String aBCCode) {
        this.aBCCode = aBCCode;
    }

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * These getters have no get prefix and return a boxed flag, null when unset; any tool that
     * finds properties by prefix must take that into account.
     */
    public Boolean showActive() {
        return showActive;
    }

    public void setShowActive(Boolean showActive) {
        this.showActive = showActive;
    }

    public Boolean showInactive() {
        return showInactive;
    }

    public void setShowInactive(Boolean showInactive) {
        this.showInactive = showInactive;
    }

    public String getProductNum() {
        return productNum;
    }

    public void setProductNum(String productNum) {
        this.productNum = productNum;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public Integer getVendorId() {
        return vendorId;
    }

    public void setVendorId(Integer vendorId) {
        this.vendorId = vendorId;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getVendorNum() {
        return vendorNum;
    }

    public void setVendorNum(String vendorNum) {
        this.vendorNum = vendorNum;
    }

    public Boolean hasBom() {
        return hasBom;
    }

    public void setHasBom(Boolean hasBom) {
        this.hasBom = hasBom;
    }

    public Boolean isConfigurable() {
        return configurable;
    }

    public void setConfigurable(Boolean configurable) {
        this.configurable = configurable;
    }
}
