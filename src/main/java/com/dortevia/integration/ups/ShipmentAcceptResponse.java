/*
 * Holds what UPS returns after a confirmed shipment is accepted: the shipment id, the total
 * charge, and a tracking number and label per package. Callers match packageResults to cartons by
 * position. PackageResult is nested because it exists only within this answer.
 */
package com.dortevia.integration.ups;

import com.peldatec.util.Money;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The answer of UPS to the acceptance of a confirmed shipment: the shipment's id and charges, and
 * for each package its tracking number and shipping label.
 */
public class ShipmentAcceptResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String shipmentIdentificationNumber;
    private Money totalCharges;
    /**
     * Starts as an empty list, so callers can add to it or loop over it without a null check.
     */
    private List<PackageResult> packageResults = new ArrayList<>();

    public String getShipmentIdentificationNumber() {
        return shipmentIdentificationNumber;
    }

    public void setShipmentIdentificationNumber(String shipmentIdentificationNumber) {
        this.shipmentIdentificationNumber = shipmentIdentificationNumber;
    }

    public Money getTotalCharges() {
        return totalCharges;
    }

    public void setTotalCharges(Money totalCharges) {
        this.totalCharges = totalCharges;
    }

    /**
     * @return the packages in the order of the shipment's cartons
     */
    public List<PackageResult> getPackageResults() {
        // Returns the live list, so changes made through it change this response.
        return packageResults;
    }

    /**
     * Replaces the list as given; passing null makes getPackageResults return null.
     */
    public void setPackageResults(List<PackageResult> packageResults) {
        this.packageResults = packageResults;
    }

    /**
     * One package of an accepted shipment.
     */
    public static class PackageResult implements Serializable {

        private static final long serialVersionUID = 1L;

        private String trackingNumber;

        /**
         * The label image, base64 encoded.
         */
        private String labelImage;

        /**
         * The format of the label image, e.g. GIF.
         */
        private String labelImageFormat;

        public String getTrackingNumber() {
            return trackingNumber;
        }

        public void setTrackingNumber(String trackingNumber) {
            this.trackingNumber = trackingNumber;
        }

        public String getLabelImage() {
            return labelImage;
        }

        public void setLabelImage(String labelImage) {
            this.labelImage = labelImage;
        }

        public String getLabelImageFormat() {
            return labelImageFormat;
        }

        public void setLabelImageFormat(String labelImageFormat) {
            this.labelImageFormat = labelImageFormat;
        }
    }
}
