/*
 * Stand-in for the Google Checkout client library; the service has been shut down, so no cart can
 * be posted. Only the members the program uses.
 */
package com.google.checkout.sdk.commands;

import com.google.checkout.sdk.domain.CheckoutRedirect;
import com.google.checkout.sdk.domain.CheckoutShoppingCart;
import com.google.checkout.sdk.domain.Item;
import com.google.checkout.sdk.domain.ShoppingCart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds carts and posts them. Posting always fails, because the service no longer exists; the
 * carts sent are kept, so a test can see what the program sent.
 */
public class CartPoster {

    private static final List<CheckoutShoppingCart> POSTED_CARTS = Collections.synchronizedList(new ArrayList<>());

    private final ApiContext apiContext;

    CartPoster(ApiContext apiContext) {
        this.apiContext = apiContext;
    }

    public CheckoutShoppingCartBuilder makeCart() {
        return new CheckoutShoppingCartBuilder();
    }

    /**
     * Records the cart and fails: there is no checkout service to give a redirect address.
     *
     * @throws IllegalStateException always
     */
    public CheckoutRedirect postCart(CheckoutShoppingCart cart) {
        POSTED_CARTS.add(cart);
        throw new IllegalStateException("Google Checkout is not available (merchant " + apiContext.getMerchantId()
                + ", " + apiContext.getEnvironment() + ").");
    }

    /**
     * @return the carts posted so far, oldest first
     */
    public static List<CheckoutShoppingCart> getPostedCarts() {
        synchronized (POSTED_CARTS) {
            return new ArrayList<>(POSTED_CARTS);
        }
    }

    /**
     * Collects the items of one cart.
     */
    public class CheckoutShoppingCartBuilder {

        private final List<Item> items = new ArrayList<>();

        public CheckoutShoppingCartBuilder addItem(Item item) {
            items.add(item);
            return this;
        }

        public CheckoutShoppingCartBuilder addItem(String name, String description, double unitPrice, int quantity) {
            Item item = new Item();
            item.setItemName(name);
            item.setItemDescription(description);
            item.setUnitPrice(apiContext.makeMoney(unitPrice));
            item.setQuantity(quantity);
            return addItem(item);
        }

        public CheckoutShoppingCart build() {
            ShoppingCart shoppingCart = new ShoppingCart();
            shoppingCart.getItems().addAll(items);
            return new CheckoutShoppingCart(shoppingCart);
        }
    }
}
