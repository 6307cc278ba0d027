/*
 * Builds a GraphQL mutation and its variable map for a sale-transaction tax calculation. The
 * builder starts with the customer id and the ship-from and ship-to addresses. Each added line
 * gets two numbered variable names for its price and variant id. build splices the line variable
 * declarations and line objects into the template's two placeholders.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.util.Money;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class QboTaxCalculationQuery {
    /**
     * The comment line #line_item_vars and the empty lineItems: [] are placeholders that build
     * replaces with line declarations and line objects.
     */
    private static final String QUERY =
        "mutation CalculateTax(\n" +
        "    $transaction_date: Date,\n" +
        "    $qb_customer_id: ID,\n" +
        "    $ship_from: String,\n" +
        "    $ship_to: String,\n" +
        "#line_item_vars\n" +
        ") {\n" +
        "    indirectTaxCalculateSaleTransactionTax(\n" +
        "        input: {\n" +
        "            transactionDate: $transaction_date,\n" +
        "            subject: {\n" +
        "                qbCustomerId: $qb_customer_id\n" +
        "            },\n" +
        "            shipping: {\n" +
        "                shipFromAddress: {\n" +
        "                    freeFormAddressLine: $ship_from\n" +
        "                },\n" +
        "                shipToAddress: {\n" +
        "                    freeFormAddressLine: $ship_to\n" +
        "                }\n" +
        "            },\n" +
        "            lineItems: []\n" +
        "        }\n" +
        "    ) {\n" +
        "        ... on IndirectTax_TaxCalculationPayload {\n" +
        "            taxCalculation {\n" +
        "                taxTotals {\n" +
        "                    totalTaxAmountExcludingShipping {\n" +
        "                        value \n" +
        "                    }\n" +
        "                }\n" +
        "            }\n" +
        "        }\n" +
        "    }\n" +
        "}\n";

    private String query;
    private Map<String, Object> variables;

    private QboTaxCalculationQuery(String query, Map<String, Object> variables) {
        this.query = query;
        this.variables = variables;
    }

    /**
     * Holds variable names such as v0 and v1, not the price and variant values, which live in the
     * variable map.
     */
    public static class LineItem {
        private String totalPrice;
        private String variantId;
        public LineItem(String totalPrice, String variantId) {
            this.totalPrice = totalPrice;
            this.variantId = variantId;
        }

        /**
         * With names v0 and v1 this yields totalPriceExcludingTaxes: { value: $v0 } and
         * productVariantTaxability: { productVariantId: $v1 }.
         */
        public String getQueryFragment() {
            return "{\n" +
                "    totalPriceExcludingTaxes: { value: $" + this.totalPrice + " }\n" +
                "    productVariantTaxability: { productVariantId: $" + this.variantId + " }\n" +
            "}";
        }

        /**
         * Declares the price variable as a required Decimal and the variant id as an optional ID.
         */
        public String getVariableFragment() {
            return "$" + this.totalPrice + ": Decimal!,\n" +
                "$" + this.variantId + ": ID";
        }
    }

    public static class Builder {
        /**
         * Next free variable number; it grows by two per line, so names never collide.
         */
        private int i;
        private Map<String, Object> variables;
        private List<LineItem> lineItems;

        public Builder(String qbCustomerId, String shipFrom, String shipTo) {
            this.i = 0;
            this.variables = new LinkedHashMap<String, Object>();
            this.lineItems = new ArrayList<QboTaxCalculationQuery.LineItem>();

            variables.put("qb_customer_id", qbCustomerId);
            variables.put("ship_from", shipFrom);
            variables.put("ship_to", shipTo);
        }

        /**
         * The first call stores values under v0 and v1, and the second under v2 and v3. The Money
         * object goes into the map as is.
         */
        public void addLineItem(Money totalPrice, String variantId) {
            String totalPriceVar = "v" + this.i++;
            String variantIdVar = "v" + this.i++;
            this.variables.put(totalPriceVar, totalPrice);
            this.variables.put(variantIdVar, variantId);
            this.lineItems.add(new LineItem(totalPriceVar, variantIdVar));
        }

        public boolean isEmpty() {
            return this.lineItems.isEmpty();
        }

        /**
         * Declarations are joined with a comma and newline, and line objects are joined with
         * commas inside lineItems: [ ]. With no lines, both placeholders become empty again.
         */
        public QboTaxCalculationQuery build() {
            String variableFragment = this.lineItems.stream()
                .map(LineItem::getVariableFragment)
                .collect(Collectors.joining(",\n"));
            String lineItemsFragment = this.lineItems.stream()
                .map(LineItem::getQueryFragment)
                .collect(Collectors.joining(",", "lineItems: [", "]"));
            // replace swaps every occurrence of each literal, and the template holds each
            // placeholder exactly once.
            String query = QUERY.replace("#line_item_vars", variableFragment)
                .replace("lineItems: []", lineItemsFragment);
            return new QboTaxCalculationQuery(query, this.variables);
        }
    }
}
