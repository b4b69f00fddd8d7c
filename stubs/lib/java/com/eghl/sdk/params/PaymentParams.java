// Stand-in for the eGHL SDK's payment parameters (com.eghl.sdk.params.PaymentParams): the Builder
// keeps each value in a Bundle under the gateway's field name, which the app reads back.
package com.eghl.sdk.params;

import android.os.Bundle;

public class PaymentParams {

    public static class Builder {

        private final Bundle bundle = new Bundle();

        public Builder setServiceId(String value) {
            bundle.putString("ServiceID", value);
            return this;
        }

        public Builder setPassword(String value) {
            bundle.putString("Password", value);
            return this;
        }

        public Builder setCustPhone(String value) {
            bundle.putString("CustPhone", value != null ? value : "");
            return this;
        }

        public Builder setCustEmail(String value) {
            bundle.putString("CustEmail", value != null ? value : "");
            return this;
        }

        public Builder setCustName(String value) {
            bundle.putString("CustName", value);
            return this;
        }

        public Builder setCustIp(String value) {
            bundle.putString("CustIP", value);
            return this;
        }

        public Builder setToken(String value) {
            bundle.putString("Token", value);
            return this;
        }

        public Builder setTokenType(String value) {
            bundle.putString("TokenType", value);
            return this;
        }

        public Builder setDebugPaymentURL(boolean value) {
            bundle.putBoolean("DebugPaymentURL", value);
            return this;
        }

        public Builder setPaymentId(String value) {
            bundle.putString("PaymentID", value);
            return this;
        }

        public Builder setMerchantReturnUrl(String value) {
            bundle.putString("MerchantReturnURL", value);
            return this;
        }

        public Builder setMerchantCallbackUrl(String value) {
            bundle.putString("MerchantCallBackURL", value);
            return this;
        }

        public Builder setPaymentDesc(String value) {
            bundle.putString("PaymentDesc", value);
            return this;
        }

        public Builder setLanguageCode(String value) {
            bundle.putString("LanguageCode", value);
            return this;
        }

        public Builder setPageTimeout(String value) {
            bundle.putString("PageTimeout", value);
            return this;
        }

        public Builder setAmount(String value) {
            bundle.putString("Amount", value);
            return this;
        }

        public Builder setMerchantName(String value) {
            bundle.putString("MerchantName", value);
            return this;
        }

        public Builder setCustConsent(boolean value) {
            bundle.putBoolean("CustConsent", value);
            return this;
        }

        public Builder setCurrencyCode(String value) {
            bundle.putString("CurrencyCode", value);
            return this;
        }

        public Builder setTransactionType(String value) {
            bundle.putString("TransactionType", value);
            return this;
        }

        public Builder setPaymentMethod(String value) {
            bundle.putString("PymtMethod", value);
            return this;
        }

        public Builder setOrderNumber(String value) {
            bundle.putString("OrderNumber", value);
            return this;
        }

        public Builder setParam6(String value) {
            bundle.putString("Param6", value);
            return this;
        }

        public Builder setParam7(String value) {
            bundle.putString("Param7", value);
            return this;
        }

        public Builder setPaymentGateway(String value) {
            bundle.putString("PaymentGateway", value);
            return this;
        }

        /** A copy of the values set so far. */
        public Bundle build() {
            return new Bundle(bundle);
        }
    }
}
