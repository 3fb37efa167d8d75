// Stand-in for Google Play Billing (not used here: no Play Store on this device): a response code and message.
package com.android.billingclient.api;

/**
 * Response code and debug message, built through Builder, which turns a null message into an empty
 * string.
 */
public final class BillingResult {
    private int responseCode;
    private String debugMessage = "";

    public BillingResult() {
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private int responseCode;
        private String debugMessage = "";

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage) {
            this.debugMessage = debugMessage == null ? "" : debugMessage;
            return this;
        }

        public BillingResult build() {
            BillingResult r = new BillingResult();
            r.responseCode = responseCode;
            r.debugMessage = debugMessage;
            return r;
        }
    }
}
