/*
 * Gives one row per payment transaction tied to a sales order, with its customer, payment method
 * and posting status.
 */
package com.dortevia.dbversioning.views;

/**
 * The payments received on sales orders, with their order, customer and payment method, and
 * whether their posting (post type 40, the payment transaction as its reference) has been sent
 * to the accounting system; a payment without a posting shows as entered (10).
 */
public class PaymentView extends FishbowlView {

    @Override
    public String getViewName() {
        return "paymentview";
    }

    @Override
    public String getSelectStatement() {
        // postedStatus is the highest status among the payment's postings; with no posting, MAX
        // gives NULL and COALESCE turns it into 10. The inner joins keep only payments whose sales
        // order and customer exist, while the left join keeps payments without a method, giving
        // them a null methodName and a paymentTypeId of 0.
        return "SELECT pt.id AS posTransactionId, so.id AS soId, so.num AS soNum, so.customerId AS customerId,"
                + " c.name AS customerName, pt.amount AS amount, pt.dateTime AS dateTime,"
                + " pt.paymentMethodId AS paymentMethodId, pm.name AS methodName,"
                + " COALESCE(pm.typeId, 0) AS paymentTypeId,"
                + " COALESCE((SELECT MAX(p.statusId) FROM post p WHERE p.typeId = 40 AND p.refId = pt.id), 10) AS postedStatus"
                + " FROM postransaction pt"
                + " JOIN so ON so.id = pt.soId"
                + " JOIN customer c ON c.id = so.customerId"
                + " LEFT JOIN paymentmethod pm ON pm.id = pt.paymentMethodId";
    }
}
