/*
 * Stand-in for Play Billing's QueryPurchasesParams (see BillingClient), which owns no purchases of
 * any type, so the type is only built, not kept.
 */
package com.android.billingclient.api;

public class QueryPurchasesParams
{
    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        public Builder setProductType(String productType)
        {
            return this;
        }

        public QueryPurchasesParams build()
        {
            return new QueryPurchasesParams();
        }
    }
}
