/*
 * Stand-in for Play Billing's ProductDetails (see BillingClient): one entry of catalogue.json.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

public class ProductDetails
{
    private final JSONObject entry;

    /**
     * Wraps one catalogue.json entry, where the real class is built from the store's response.
     */
    ProductDetails(JSONObject entry)
    {
        this.entry = entry;
    }

    public String getProductId()
    {
        return entry.optString("productId");
    }

    public String getTitle()
    {
        return entry.optString("title");
    }

    public String getDescription()
    {
        return entry.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
    {
        JSONObject offer = entry.optJSONObject("oneTimePurchaseOfferDetails");
        return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
    }

    public static final class OneTimePurchaseOfferDetails
    {
        private final JSONObject offer;

        OneTimePurchaseOfferDetails(JSONObject offer)
        {
            this.offer = offer;
        }

        public String getFormattedPrice()
        {
            return offer.optString("formattedPrice");
        }

        public String getPriceCurrencyCode()
        {
            return offer.optString("priceCurrencyCode");
        }
    }
}
