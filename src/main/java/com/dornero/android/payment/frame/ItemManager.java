/*
 * Until load runs, the list is empty, so lookups find nothing. load opens the owned-items
 * preferences, parses the products asset into items and sets each item's isOwned from its saved
 * flag, keyed by product identifier. markOwned then changes the in-memory flag and the saved flag
 * together.
 */
package com.dornero.android.payment.frame;

import android.content.Context;
import android.content.SharedPreferences;

import com.dornero.android.payment.frame.bean.Item;
import com.s1.json.core.JsonParser;
import com.s1.lib.internal.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The game's products, from the products asset (a JSON array of items), with the owned ones kept
 * across restarts. Only a non-consumable product becomes owned; the others are bought again.
 */
final class ItemManager {

    static final String PRODUCTS_ASSET = "skynet/payment/products.txt";

    private final PaymentPlugin plugin;

    private final ArrayList<Item> items = new ArrayList<Item>();

    private SharedPreferences owned;

    ItemManager(PaymentPlugin plugin) {
        this.plugin = plugin;
    }

    void load() {
        Context context = plugin.getApplicationContext();
        owned = context.getSharedPreferences("p_owned_items", Context.MODE_PRIVATE);
        String json = ConfigManager.getInstance(context).readAsset(PRODUCTS_ASSET);
        items.addAll(Arrays.asList(new JsonParser().fromJson(json, Item[].class)));
        for (Item item : items) {
            // A product that has no saved flag reads as not owned.
            item.isOwned = owned.getBoolean(item.product.identifier, false);
        }
    }

    /**
     * null for an identifier that no product has.
     */
    Item findByIdentifier(String identifier) {
        for (Item item : items) {
            // Products are matched by their string identifier, not by the product's id. When
            // identifiers repeat, the first one in asset order wins.
            if (item.product.identifier.equals(identifier)) {
                return item;
            }
        }
        return null;
    }

    Item findByIndex(int location) {
        // There is no bounds check here, so an index outside 0 to size-1 throws
        // IndexOutOfBoundsException.
        return items.get(location);
    }

    ArrayList<Item> getItems() {
        // Returns the live list itself, so callers see and share any change made to it.
        return items;
    }

    boolean isOwned(String identifier) {
        Item item = findByIdentifier(identifier);
        return item != null && item.isOwned;
    }

    void markOwned(String identifier) {
        Item item = findByIdentifier(identifier);
        // A consumable product or an unknown identifier is left as it is. commit writes the flag
        // before returning.
        if (item != null && item.nonConsumable) {
            item.isOwned = true;
            owned.edit().putBoolean(identifier, true).commit();
        }
    }
}
