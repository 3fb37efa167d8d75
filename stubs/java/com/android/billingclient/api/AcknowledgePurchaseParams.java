// Stand-in for Google Play Billing (no Play Store on this device): which purchase to acknowledge.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    private String purchaseToken;

    private AcknowledgePurchaseParams() {
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Builds with a null token when none was set; Play Billing's build throws
         * IllegalArgumentException instead.
         */
        public AcknowledgePurchaseParams build() {
            AcknowledgePurchaseParams p = new AcknowledgePurchaseParams();
            p.purchaseToken = purchaseToken;
            return p;
        }
    }
}
