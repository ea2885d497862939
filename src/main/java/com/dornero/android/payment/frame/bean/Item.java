package com.dornero.android.payment.frame.bean;

import java.util.HashMap;

/**
 * A product of the game, one entry of the products asset, and whether this device owns it.
 */
public class Item {

    public Product product;

    /**
     * The parameters that each payment method needs for this product, by the method's
     * payConfigKey.
     */
    public HashMap<String, HashMap<String, String>> payConfig;

    /** Bought once and kept owned, such as the full game; the other products are used up. */
    public boolean nonConsumable;

    public transient boolean isOwned;

    public static class Product {
        /** The game's number for the product. */
        public String id;
        public String identifier;
        public String name;
        public String description;
        public float price;
        public String icon;
    }
}
