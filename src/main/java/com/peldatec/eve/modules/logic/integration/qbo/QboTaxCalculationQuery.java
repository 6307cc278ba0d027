/*
 * Builds the text of a GraphQL tax-calculation mutation together with the map of variable values
 * to send with it. The Builder's constructor stores the customer ID and the ship-from and ship-to
 * values, and each addLineItem call gives the item two fresh variable names and records their
 * values. build then inserts one variable declaration pair and one line-item object per recorded
 * item into the fixed template by plain string replacement.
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
     * The "#line_item_vars" marker is a GraphQL comment, so the template still parses if it is
     * left in place; build swaps it, and the literal "lineItems: []", for generated text.
     */
    private static final String QUERY = """
            mutation CalculateTax(
                $transaction_date: Date,
                $qb_customer_id: ID,
                $ship_from: String,
                $ship_to: String,
            #line_item_vars
            ) {
                indirectTaxCalculateSaleTransactionTax(
                    input: {
                        transactionDate: $transaction_date,
                        subject: {
                            qbCustomerId: $qb_customer_id
                        },
                        shipping: {
                            shipFromAddress: {
                                freeFormAddressLine: $ship_from
                            },
                            shipToAddress: {
                                freeFormAddressLine: $ship_to
                            }
                        },
                        lineItems: []
                    }
                ) {
                    ... on IndirectTax_TaxCalculationPayload {
                        taxCalculation {
                            taxTotals {
                                totalTaxAmountExcludingShipping {
                                    value
                                }
                            }
                        }
                    }
                }
            }
            """;

    private String query;
    private Map<String, Object> variables;

    private QboTaxCalculationQuery(String query, Map<String, Object> variables) {
        this.query = query;
        this.variables = variables;
    }

    /**
     * Both components hold variable names such as "v0", not values, and each fragment puts a "$"
     * in front of them; names v0 and v1 yield "$v0: Decimal!,\n$v1: ID".
     */
    public record LineItem(String totalPrice, String variantId) {
        public String getQueryFragment() {
            return """
                    {
                        totalPriceExcludingTaxes: { value: $%s }
                        productVariantTaxability: { productVariantId: $%s }
                    }"""
                    .formatted(totalPrice, variantId);
        }

        public String getVariableFragment() {
            return """
                    $%s: Decimal!,
                    $%s: ID"""
                    .formatted(totalPrice, variantId);
        }
    }

    public static class Builder {

        /**
         * Each line item uses two names, so the first item gets v0 and v1 and the second gets v2
         * and v3, and no name repeats within one builder.
         */
        private int i = 0;
        /**
         * Insertion order is kept, so the fixed keys come first and the line-item values follow in
         * the order they were added.
         */
        private Map<String, Object> variables = new LinkedHashMap<>();
        private List<LineItem> lineItems = new ArrayList<>();

        public Builder(String qbCustomerId, String shipFrom, String shipTo) {
            variables.put("qb_customer_id", qbCustomerId);
            variables.put("ship_from", shipFrom);
            variables.put("ship_to", shipTo);
        }

        public void addLineItem(Money totalPrice, String variantId) {
            String totalPriceVar = "v" + i++;
            String variantIdVar = "v" + i++;
            variables.put(totalPriceVar, totalPrice);
            variables.put(variantIdVar, variantId);
            lineItems.add(new LineItem(totalPriceVar, variantIdVar));
        }

        public boolean isEmpty() {
            return lineItems.isEmpty();
        }

        public QboTaxCalculationQuery build() {
            // With no items this gives an empty string.
            String variableFragment = lineItems.stream()
                    .map(LineItem::getVariableFragment)
                    .collect(Collectors.joining(",\n"));

            // With no items the prefix and suffix alone give "lineItems: []", so the template is
            // left unchanged.
            String lineItemsFragment = lineItems.stream()
                    .map(LineItem::getQueryFragment)
                    .collect(Collectors.joining(",", "lineItems: [", "]"));

            String query = QUERY.replace("#line_item_vars", variableFragment)
                    .replace("lineItems: []", lineItemsFragment);

            return new QboTaxCalculationQuery(query, variables);
        }

    }
}
