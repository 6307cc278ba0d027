/*
 * Stand-in for the Google Checkout client library; the service has been shut down, so no cart can
 * be posted. Only the members the program uses.
 */
package com.google.checkout.sdk.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a cart and when it expires.
 */
public class ShoppingCart {

    private final List<Item> items = new ArrayList<>();
    private CartExpiration cartExpiration;

    public List<Item> getItems() {
        return items;
    }

    public CartExpiration getCartExpiration() {
        return cartExpiration;
    }

    public void setCartExpiration(CartExpiration cartExpiration) {
        this.cartExpiration = cartExpiration;
    }
}
