/*
 * Stand-in for Play Billing's BillingResult (see BillingClient). Its answers carry no debug text.
 */
package com.android.billingclient.api;

public class BillingResult
{
    private int responseCode;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    /**
     * Always empty here, unlike Play Billing, which can carry debug text.
     */
    public String getDebugMessage()
    {
        return "";
    }

    public static final class Builder
    {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int responseCode)
        {
            result.responseCode = responseCode;
            return this;
        }

        public BillingResult build()
        {
            return result;
        }
    }
}
