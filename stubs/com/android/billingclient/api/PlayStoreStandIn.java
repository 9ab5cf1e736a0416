// Stand-in for the Google Play store side of in-app billing, which can't be had here: the
// products the app sells (its own table of titles and prices) and the purchases the account holds.
// It holds none: the billing stand-in answers unpaid. Only a test's own call to holdPurchase makes
// it hold one. Not a member of the real billing library.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayStoreStandIn {

    /** sku -> {title, price, price in micros} */
    private static final Map<String, String[]> PRODUCTS = new LinkedHashMap<>();
    static {
        PRODUCTS.put("sesame_activation_1", new String[]{"Activation (edge search)", "$3.99", "3990000"});
        PRODUCTS.put("sesame_contact_actions", new String[]{"Contact actions (edge search)", "$1.99", "1990000"});
        PRODUCTS.put("sesame_super_settings_1", new String[]{"Super settings (edge search)", "$9.99", "9990000"});
    }

    /** sku -> purchase JSON */
    private static final Map<String, JSONObject> held = new LinkedHashMap<>();
    private static final List<JSONObject> history = new ArrayList<>();
    private static boolean serviceAvailable = true;
    private static int orderCount = 0;

    private PlayStoreStandIn() {}

    /** For tests: the account buys {@code sku} now; the purchase is not acknowledged yet. */
    public static synchronized Purchase holdPurchase(String sku) {
        if (!PRODUCTS.containsKey(sku)) {
            throw new IllegalArgumentException("Unknown product: " + sku);
        }
        try {
            orderCount++;
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.0000-0000-0000-" + String.format("%05d", orderCount))
                    .put("productIds", new JSONArray().put(sku))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", "token-" + sku + "-" + orderCount)
                    .put("developerPayload", "")
                    .put("acknowledged", false);
            held.put(sku, json);
            history.add(json);
            // The signature is left empty because nothing here signs purchases, while Google Play
            // signs each purchase's JSON with the app's licensing key.
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For tests: whether the held purchase of {@code sku} has been acknowledged. */
    public static synchronized boolean isAcknowledged(String sku) {
        JSONObject json = held.get(sku);
        return json != null && json.optBoolean("acknowledged", false);
    }

    /** For tests: whether the billing service can be reached. */
    public static synchronized void setServiceAvailable(boolean available) {
        serviceAvailable = available;
    }

    /** For tests: back to no purchases and a reachable service. */
    public static synchronized void reset() {
        held.clear();
        history.clear();
        serviceAvailable = true;
    }

    static synchronized boolean isServiceAvailable() {
        return serviceAvailable;
    }

    static synchronized boolean isProduct(String sku) {
        return PRODUCTS.containsKey(sku);
    }

    static synchronized boolean isHeld(String sku) {
        return held.containsKey(sku);
    }

    static synchronized List<SkuDetails> products(String type, List<String> skus) throws JSONException {
        List<SkuDetails> list = new ArrayList<>();
        if (!BillingClient.SkuType.INAPP.equals(type)) {
            return list;
        }
        for (String sku : skus) {
            String[] product = PRODUCTS.get(sku);
            if (product == null) {
                continue;
            }
            list.add(new SkuDetails(new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("title", product[0])
                    .put("price", product[1])
                    .put("price_amount_micros", Long.parseLong(product[2]))
                    .put("price_currency_code", "USD")
                    .toString()));
        }
        return list;
    }

    static synchronized List<Purchase> purchases(String type) throws JSONException {
        List<Purchase> list = new ArrayList<>();
        if (BillingClient.SkuType.INAPP.equals(type)) {
            for (JSONObject json : held.values()) {
                list.add(new Purchase(json.toString(), ""));
            }
        }
        return list;
    }

    static synchronized List<PurchaseHistoryRecord> history(String type) throws JSONException {
        List<PurchaseHistoryRecord> list = new ArrayList<>();
        if (BillingClient.SkuType.INAPP.equals(type)) {
            for (JSONObject json : history) {
                list.add(new PurchaseHistoryRecord(json.toString(), ""));
            }
        }
        return list;
    }

    /** @return false when no held purchase has this token */
    static synchronized boolean acknowledge(String token) throws JSONException {
        for (JSONObject json : held.values()) {
            if (json.optString("purchaseToken").equals(token)) {
                json.put("acknowledged", true);
                return true;
            }
        }
        return false;
    }

    /** @return false when no held purchase has this token */
    static synchronized boolean consume(String token) {
        for (Map.Entry<String, JSONObject> e : held.entrySet()) {
            if (e.getValue().optString("purchaseToken").equals(token)) {
                held.remove(e.getKey());
                return true;
            }
        }
        return false;
    }
}
