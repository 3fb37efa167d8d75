// Stand-in for Google Play Billing's BillingClient (no Play Store on this device). It answers as the
// library does where billing is not available: setup finishes with BILLING_UNAVAILABLE, the client is
// never ready, no product details, no purchases, and a purchase flow is refused. It never reports a
// purchase; the app sees one only if a caller (a test) calls its onPurchasesUpdated itself.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class BillingClient {
    public @interface BillingResponseCode {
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

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    /**
     * The context is only checked for null in build() and is then dropped; the library's client
     * keeps it to connect to the Play Store billing service.
     */
    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Only returns the builder, and build() below does not check that it was called; the
         * library's build() throws IllegalArgumentException when pending purchases were not
         * enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult unavailable() {
        return BillingResult.newBuilder()
                .setResponseCode(BillingResponseCode.BILLING_UNAVAILABLE)
                .setDebugMessage("Billing service unavailable on device.")
                .build();
    }

    public boolean isReady() {
        return false;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(unavailable());
            }
        });
    }

    /**
     * Empty body, since no connection is ever opened here; in the library this closes the
     * connection to the billing service.
     */
    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(unavailable(), null);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(unavailable(), Collections.<Purchase>emptyList());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return unavailable();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(unavailable());
            }
        });
    }
}
