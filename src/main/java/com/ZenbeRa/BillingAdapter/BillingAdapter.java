/*
 * Bridges Google Play Billing and the Unity game. One shared instance connects a BillingClient,
 * loads product details and runs purchase flows. It reports granted products to the Unity object
 * "GameEngine" through UnitySendMessage. Setup must be called first, because it fills in the key,
 * the consumable set and the client that every later call uses. Each billing action is wrapped in
 * a Runnable and passed to executeServiceRequest, which runs it at once or after reconnecting.
 * Purchases from the flow and from queries both go through onPurchasesUpdated and are checked
 * against the signing key. They are then consumed or acknowledged before "RegisterPurchase" is
 * sent with the product id.
 */
package com.ZenbeRa.BillingAdapter;

import android.app.Activity;
import android.util.Base64;

import com.ZenbeRa.NativeAdapter.NativeAdapter;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingAdapter implements PurchasesUpdatedListener {

    private static final String TAG = "Renown BillingAdapter";

    private static BillingAdapter _instance 	= null;

    /**
     * Creates the single instance on the first call. The private constructor makes this the only
     * way to get one.
     */
    public static BillingAdapter getInstance() {
        if (_instance == null)
            _instance = new BillingAdapter();
        return _instance;
    }

    private BillingAdapter()							                { }

    private Activity mActivity 							                = null;
    /**
     * Value held in mBillingClientResponseCode until the first setup callback replaces it;
     * onResume treats any value but OK as not ready.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED  	        = -1;

	//====================================================================================//

    private BillingClient mBillingClient;
    /**
     * Product details from the latest successful, non-empty query. The whole list is replaced each
     * time, and GetSkuDetails reads it for titles, prices and the purchase flow.
     */
    private List<SkuDetails> skuDetails;
    /**
     * Product ids that are consumed rather than acknowledged. It is seeded in Setup and can be
     * extended by initiatePurchaseFlow.
     */
    private Set<String> mIsConsumable;
    /**
     * Maps a purchase token to its product id while a consume is in progress. A token is removed
     * when its consume answers, so a repeat for that token is ignored until then.
     */
    private Map<String, String> mTokensToBeConsumed;
    /**
     * True between a successful setup callback and a disconnect. It decides whether
     * executeServiceRequest runs a task now or reconnects first.
     */
    private boolean mIsServiceConnected;
    private int mBillingClientResponseCode                              = BILLING_MANAGER_NOT_INITIALIZED;

    //====================================================================================//

    private String BASE_64_ENCODED_PUBLIC_KEY                           = "";

    /**
     * Must run before any other method, since it creates the collections and the client they use.
     * consumables must not be null, and duplicate ids collapse in the set. Once connected, it
     * queries owned purchases and then sends "RequestSkusDetails" to GameEngine.
     */
    public void Setup(Activity activity, String key, String[] consumables) {

        // The activity is used to create the BillingClient and to launch the billing flow.
        mActivity                                                       = activity;

        BASE_64_ENCODED_PUBLIC_KEY                                      = key;

        skuDetails          = new ArrayList<SkuDetails>();
        mIsConsumable       = new HashSet<String>();
        for (int i = 0; i < consumables.length; i++) {
            mIsConsumable.add(consumables[i]);
        }

        mTokensToBeConsumed = new HashMap<String, String>();

        // enablePendingPurchases lets the client accept purchases that are not yet paid. Because
        // this object is the listener, it receives every purchase update.
        mBillingClient      = BillingClient.newBuilder(mActivity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                queryPurchases();
                UnityPlayer.UnitySendMessage("GameEngine", "RequestSkusDetails", "");
            }
        });
    }

    // Ends the billing connection when the activity is destroyed.
    public void onDestroy() {
        // Only a ready client is ended and set to null. onQueryPurchasesFinished checks for that
        // null and drops results that arrive afterwards.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient           = null;
        }
    }

    // Re-checks purchases when the activity resumes, once billing has been set up successfully.
    public void onResume() {
        // Skipped until a setup callback has stored OK.
        if (mBillingClientResponseCode == BillingClient.BillingResponseCode.OK) {
            // Verify that purchases of inapp items.
            queryPurchases();
        }
    }

    //====================================================================================//

    private void startServiceConnection(final Runnable executeOnSuccess) {
        // The callback runs executeOnSuccess only on OK. On any other code the task is dropped
        // without a retry, and only the code is stored.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // Store response flag for later lookup
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The connection is restarted on the next request to
                // Google Play via executeServiceRequest().
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Reads owned one-time products synchronously and feeds them to onPurchasesUpdated. As a
     * result, acknowledged non-consumables are reported to the game again on every setup and
     * resume.
     */
    public void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult purchasesResult =  mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

                onQueryPurchasesFinished(purchasesResult);
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Takes a comma-separated id string from Unity; for example, "coins,gems" becomes
     * ["coins","gems"]. Nothing is trimmed, so "coins, gems" yields " gems".
     */
    public void RequestSkusDetails(String skus) {
        querySkuDetailsAsync(new ArrayList<>(Arrays.asList(skus.split(","))));
    }

    public void querySkuDetailsAsync(final List<String> skuList) {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // A failed or empty response leaves the earlier list in place. A non-empty
                        // one replaces it entirely, so ids missing from this query drop out.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null && skuDetailsList.size() > 0){
                                skuDetails.clear();
                                for (SkuDetails skuDetail : skuDetailsList) {
                                    skuDetails.add(skuDetail);
                                }
                            }
                        }
                    }
                });
            }
        };

        executeServiceRequest(queryToExecute);
    }

    //handles purchase updates from workflow
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, final List<Purchase> purchases) {
        // Entered both from the purchase flow and from onQueryPurchasesFinished. On OK, each
        // purchase goes to handlePurchase. ITEM_ALREADY_OWNED sends "RestorePurchases" and shows
        // an alert. Any other code, such as a cancelled flow, does nothing.
        if (billingResult == null) {
            return;
        }

        int responseCode = billingResult.getResponseCode();

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            UnityPlayer.UnitySendMessage("GameEngine", "RestorePurchases", "");
            NativeAdapter.getInstance().ShowAlert("Item Owned", "Item already owned.");
        }
    }

    /**
     * Runs the task at once when connected. Otherwise it starts a connection that runs the task
     * only if setup returns OK. Results come back through the client's callbacks, not to the
     * caller.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }

        // Update the UI and purchases inventory with new list of purchases
        onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
    }

    //processes purchases
    private void handlePurchase(Purchase purchase) {
        // A purchase with a missing or failing signature is dropped silently: nothing is consumed,
        // acknowledged or reported for it.
        if (!isSignatureValid(purchase)) {
            return;
        }
        // Consumables and non-consumables are handled only once they are PURCHASED, so pending
        // ones wait for a later update.
        if (mIsConsumable.contains(purchase.getSku())) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                consumeAsync(purchase);
            }
        } else {
            //non consumable item
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // An acknowledged purchase is reported now. An unacknowledged one is reported only
                // after acknowledgePurchase gets OK.
                if (!purchase.isAcknowledged()) {
                    acknowledgePurchase(purchase);
                } else {
                    UnityPlayer.UnitySendMessage("GameEngine", "RegisterPurchase", purchase.getSku());
                }
            }
        }
    }

    // Checks the purchase data against its signature using the app's public key.
    private boolean isSignatureValid(Purchase purchase) {
        String signature = purchase.getSignature();
        // An empty key or empty signature rejects every purchase rather than skipping the check.
        if (BASE_64_ENCODED_PUBLIC_KEY == null || BASE_64_ENCODED_PUBLIC_KEY.isEmpty()
                || signature == null || signature.isEmpty() || purchase.getOriginalJson() == null) {
            return false;
        }
        try {
            // The key is a base64 X.509 RSA public key. The original JSON, encoded as UTF-8, is
            // checked against the base64 SHA1withRSA signature. Bad base64 throws
            // IllegalArgumentException and bad key bytes throw GeneralSecurityException; both give
            // false.
            byte[] keyBytes = Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    public String GetTitle(String sku) {
        SkuDetails skuDetail                                            = GetSkuDetails(sku);
        if( skuDetail != null) {
            // Keeps the text before the first '(' and trims it; for example, "Gold Pack (My Game)"
            // gives "Gold Pack". A title with no '(' is returned trimmed.
            return skuDetail.getTitle().split("\\(")[0].trim();
        }
        // An unknown id, or one not yet loaded, gives an empty string; the other getters below
        // behave the same way.
        return "";
    }

    public String GetPrice(String sku) {
        SkuDetails skuDetail                                            = GetSkuDetails(sku);
        if( skuDetail != null) {
            return skuDetail.getPrice();
        }
        return "";
    }

    public String GetPriceCurrencyCode(String sku) {
        SkuDetails skuDetail                                            = GetSkuDetails(sku);
        if( skuDetail != null) {
            return skuDetail.getPriceCurrencyCode();
        }
        return "";
    }

    public String GetDescription(String sku) {
        SkuDetails skuDetail                                            = GetSkuDetails(sku);
        if( skuDetail != null) {
            return skuDetail.getDescription();
        }
        return "";
    }

    /**
     * Searches the last loaded details in order for an exact id match and returns null when there
     * is none.
     */
    private SkuDetails GetSkuDetails(String sku) {
        if( skuDetails != null ) {
            for (SkuDetails skuDetail : skuDetails) {
                if (skuDetail.getSku().equals(sku)) {
                    return skuDetail;
                }
            }
        }
        return null;
    }

    /**
     * Marking an id consumable here lasts for the life of this instance and decides whether
     * handlePurchase later consumes or acknowledges it. The flow uses details from the last loaded
     * list, so this id must have been loaded by RequestSkusDetails.
     */
    public void initiatePurchaseFlow(final String skuId, final boolean isConsumable) {
        if (isConsumable && !mIsConsumable.contains(skuId)) {
            mIsConsumable.add(skuId);
        }

        Runnable purchaseFlowTask = new Runnable() {
            @Override
            public void run() {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(GetSkuDetails(skuId))
                        .build();
                mBillingClient.launchBillingFlow(mActivity, flowParams);
            }
        };

        executeServiceRequest(purchaseFlowTask);
    }

    private void consumeAsync(final Purchase purchase) {
        // A token whose consume is already in progress is skipped, so repeated updates for one
        // purchase send a single consume request.
        if (mTokensToBeConsumed.containsKey(purchase.getPurchaseToken())) {
            return;
        }
        mTokensToBeConsumed.put(purchase.getPurchaseToken(), purchase.getSku());

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // The listener receives only the token, so the product id is recovered from
                // the map. The token is released whatever the result, so a failed consume can be
                // tried again by a later update.
                String sku = mTokensToBeConsumed.get(purchaseToken);
                mTokensToBeConsumed.remove(purchaseToken);

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    UnityPlayer.UnitySendMessage("GameEngine", "RegisterPurchase", sku);
                }
            }
        };

        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        };

        executeServiceRequest(consumeRequest);
    }

    private void acknowledgePurchase(final Purchase purchase) {
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // Only OK reports the purchase. Otherwise it stays unacknowledged, and
                // handlePurchase acknowledges it again the next time purchases are queried.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    UnityPlayer.UnitySendMessage("GameEngine", "RegisterPurchase", purchase.getSku());
                }
            }
        };

        Runnable ack = new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        };
        executeServiceRequest(ack);
    }

    //====================================================================================//
}
