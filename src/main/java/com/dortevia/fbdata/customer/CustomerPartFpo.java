/*
 * Maps the customerparts table, linking a customer id to a product id with the customer's part
 * number and last purchase data. setDateCreated and setLastChangedUserId override methods of a
 * supertype, so shared code can stamp them through it. The three transient display fields are
 * never stored, so they are empty after loading until a caller fills them.
 */
package com.dortevia.fbdata.customer;

import com.dortevia.fbdata.FBDataAutoMethods;
import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Date;

/**
 * A customer's own number for one of our products, with the price and date of the customer's last
 * purchase of it. The customer name, product name and description are not stored; they are filled
 * in for display.
 */
@Entity
@Table(name = "customerparts")
public class CustomerPartFpo extends FbEntity implements FBDataAutoMethods {

    private static final long serialVersionUID = 1L;

    private int customerId;

    private int productId;

    @Column(length = 70)
    private String customerPartNumber;

    /**
     * Starts at Money.ZERO so a part has a price of zero, not null, before any purchase is
     * recorded.
     */
    private Money lastPrice = Money.ZERO;

    /**
     * Null until a purchase date is set.
     */
    private Date dateLastPurchased;

    private Date dateCreated;

    private int lastChangedUserId;

    /**
     * Transient, like the product name and description: not read from or written to the table.
     */
    @Transient
    private String customerName;

    @Transient
    private String productName;

    @Transient
    private String description;

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getCustomerPartNumber() {
        return customerPartNumber;
    }

    public void setCustomerPartNumber(String customerPartNumber) {
        this.customerPartNumber = customerPartNumber;
    }

    public Money getLastPrice() {
        return lastPrice;
    }

    public void setLastPrice(Money lastPrice) {
        this.lastPrice = lastPrice;
    }

    public Date getDateLastPurchased() {
        return dateLastPurchased;
    }

    public void setDateLastPurchased(Date dateLastPurchased) {
        this.dateLastPurchased = dateLastPurchased;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Overrides a supertype's setter, so code working through that type can set the creation date.
     */
    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public int getLastChangedUserId() {
        return lastChangedUserId;
    }

    /**
     * Overrides a supertype's setter, so code working through that type can record the user who
     * last changed the row.
     */
    @Override
    public void setLastChangedUserId(int lastChangedUserId) {
        this.lastChangedUserId = lastChangedUserId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
