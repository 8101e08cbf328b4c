// Stand-in for the Play Billing v3 helper's Inventory: the purchases a query found (none, unless a test recorded some).
package amo.castie.roku;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) { this.purchases = new HashMap<>(purchases); }

    /** Null when the sku is not owned. */
    public Purchase getPurchase(String sku) { return purchases.get(sku); }
}
