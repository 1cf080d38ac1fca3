/*
 * Stand-in for Play Billing's BillingFlowParams (see BillingClient), which answers every flow
 * unpaid whatever it asks for, so the parameters are only built, not kept.
 */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams
{
    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        /**
         * The list is dropped, unlike the real builder, which keeps it for the purchase screen.
         */
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList)
        {
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams)
        {
            return this;
        }

        public BillingFlowParams build()
        {
            return new BillingFlowParams();
        }
    }

    public static class ProductDetailsParams
    {
        public static Builder newBuilder()
        {
            return new Builder();
        }

        public static final class Builder
        {
            public Builder setProductDetails(ProductDetails productDetails)
            {
                return this;
            }

            public ProductDetailsParams build()
            {
                return new ProductDetailsParams();
            }
        }
    }

    public static class SubscriptionUpdateParams
    {
        public static Builder newBuilder()
        {
            return new Builder();
        }

        public static final class Builder
        {
            /**
             * The old token is dropped too.
             */
            public Builder setOldPurchaseToken(String purchaseToken)
            {
                return this;
            }

            public SubscriptionUpdateParams build()
            {
                return new SubscriptionUpdateParams();
            }
        }
    }
}
