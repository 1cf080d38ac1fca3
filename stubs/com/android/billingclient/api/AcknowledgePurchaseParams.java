/*
 * Stand-in for Play Billing's AcknowledgePurchaseParams (see BillingClient), which owns no purchase
 * to acknowledge, so the token is only built, not kept.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams
{
    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        public Builder setPurchaseToken(String purchaseToken)
        {
            return this;
        }

        public AcknowledgePurchaseParams build()
        {
            return new AcknowledgePurchaseParams();
        }
    }
}
