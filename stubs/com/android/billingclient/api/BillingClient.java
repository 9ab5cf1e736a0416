// Stand-in for the Google Play Billing library's BillingClient (com.android.billingclient:billing),
// a service that can't be had here. It connects to PlayStoreStandIn, lists its products and
// answers unpaid: a purchase flow ends without a purchase, and queries return only what a test
// made the store hold. Results reach their listeners on the main thread, as the library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** Response codes of billing calls. */
    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** States of the connection to the billing service. */
    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    /** Product types. */
    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchases) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Here the setup result rests only on PlayStoreStandIn's availability flag, and nothing ever
     * calls onBillingServiceDisconnected. The library calls that method when its connection to
     * Google Play is lost.
     */
    public void startConnection(final BillingClientStateListener listener) {
        if (isReady()) {
            mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
            return;
        }
        connectionState = ConnectionState.CONNECTING;
        mainHandler.post(() -> {
            if (PlayStoreStandIn.isServiceAvailable()) {
                connectionState = ConnectionState.CONNECTED;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            } else {
                connectionState = ConnectionState.DISCONNECTED;
                listener.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            }
        });
    }

    public void endConnection() {
        // Only the state changes here, while the library also unbinds from the Play billing
        // service.
        connectionState = ConnectionState.CLOSED;
    }

    /**
     * Shows no purchase screen: the flow ends at once without a purchase (USER_CANCELED), or with
     * ITEM_ALREADY_OWNED when the store already holds the product.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return notReady();
        }
        // The activity argument goes unused here, while the library starts its purchase screen
        // from it.
        final String sku = params.getSkuDetails().getSku();
        if (!PlayStoreStandIn.isProduct(sku)) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
        }
        final BillingResult outcome = PlayStoreStandIn.isHeld(sku)
                ? result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.")
                : result(BillingResponseCode.USER_CANCELED, "User canceled the purchase flow.");
        mainHandler.post(() -> purchasesListener.onPurchasesUpdated(outcome, null));
        return outcome.getResponseCode() == BillingResponseCode.USER_CANCELED ? result(BillingResponseCode.OK, "") : outcome;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(notReady(), null));
            return;
        }
        try {
            final List<SkuDetails> list = PlayStoreStandIn.products(params.getSkuType(), params.getSkusList());
            mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), list));
        } catch (Exception e) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.ERROR, e.toString()), null));
        }
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onQueryPurchasesResponse(notReady(), new ArrayList<>()));
            return;
        }
        try {
            final List<Purchase> list = PlayStoreStandIn.purchases(skuType);
            mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list));
        } catch (Exception e) {
            mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.ERROR, e.toString()), new ArrayList<>()));
        }
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onPurchaseHistoryResponse(notReady(), null));
            return;
        }
        try {
            final List<PurchaseHistoryRecord> list = PlayStoreStandIn.history(skuType);
            mainHandler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), list));
        } catch (Exception e) {
            mainHandler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.ERROR, e.toString()), null));
        }
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        BillingResult outcome;
        if (!isReady()) {
            outcome = notReady();
        } else {
            try {
                outcome = PlayStoreStandIn.acknowledge(params.getPurchaseToken())
                        ? result(BillingResponseCode.OK, "")
                        : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
            } catch (Exception e) {
                outcome = result(BillingResponseCode.ERROR, e.toString());
            }
        }
        final BillingResult r = outcome;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(r));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult outcome;
        if (!isReady()) {
            outcome = notReady();
        } else if (PlayStoreStandIn.consume(params.getPurchaseToken())) {
            outcome = result(BillingResponseCode.OK, "");
        } else {
            outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        }
        mainHandler.post(() -> listener.onConsumeResponse(outcome, params.getPurchaseToken()));
    }

    private static BillingResult notReady() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }
}
