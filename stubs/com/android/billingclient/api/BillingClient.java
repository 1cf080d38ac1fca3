/*
 * Stand-in for Play Billing's BillingClient, which no registry here serves. It connects at once,
 * answers product queries from the catalogue that ships beside it (catalogue.json), owns no
 * purchases, and answers every purchase flow unpaid: the flow ends cancelled with no purchase.
 * Each answer arrives later on the main looper, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient
{
    public static final class BillingResponseCode
    {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;
    }

    public static final class ProductType
    {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params)
        {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        this.listener = listener;
    }

    /**
     * Always succeeds on the next looper pass, as no Play service is bound, so
     * onBillingServiceDisconnected is never called.
     */
    public void startConnection(BillingClientStateListener stateListener)
    {
        handler.post(() ->
        {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public boolean isReady()
    {
        return ready;
    }

    /**
     * Matches against catalogue.json instead of the store; before connecting it returns an empty
     * list with SERVICE_DISCONNECTED.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener)
    {
        List<ProductDetails> found = new ArrayList<>();
        if (ready)
        {
            JSONArray catalogue = readCatalogue();
            for (QueryProductDetailsParams.Product product : params.getProductList())
            {
                for (int i = 0; i < catalogue.length(); i++)
                {
                    JSONObject entry = catalogue.optJSONObject(i);
                    if (product.getProductId().equals(entry.optString("productId")) && product.getProductType().equals(entry.optString("type")))
                    {
                        found.add(new ProductDetails(entry));
                    }
                }
            }
        }
        handler.post(() -> detailsListener.onProductDetailsResponse(status(), new QueryProductDetailsResult(found)));
    }

    /**
     * Always answers with no purchases.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener)
    {
        handler.post(() -> purchasesListener.onQueryPurchasesResponse(status(), Collections.emptyList()));
    }

    /**
     * Shows no purchase screen; when ready it posts USER_CANCELED with a null purchase list.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        if (ready)
        {
            handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        }
        return status();
    }

    /**
     * Consume and acknowledge always answer ITEM_NOT_OWNED, since the stub owns no purchases.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener)
    {
        handler.post(() -> consumeListener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeListener)
    {
        handler.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED)));
    }

    private BillingResult status()
    {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static BillingResult result(int responseCode)
    {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static JSONArray readCatalogue()
    {
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json"))
        {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        catch (IOException | JSONException e)
        {
            throw new IllegalStateException("catalogue.json cannot be read", e);
        }
    }
}
