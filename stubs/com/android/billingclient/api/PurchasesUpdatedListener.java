// Stand-in for the Google Play Billing library's PurchasesUpdatedListener: told of the purchases a flow ended with.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
