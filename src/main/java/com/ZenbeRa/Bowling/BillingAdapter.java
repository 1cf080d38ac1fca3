/*
 * Connects a Unity game to Google Play Billing for one-time in-app products and reports results to
 * a Unity object named GameEngine through UnitySendMessage. Setup builds the BillingClient and
 * creates a product-details LiveData and a state LiveData for each SKU. Once
 * onBillingSetupFinished succeeds, it loads product details and current purchases. Purchases from
 * queries and from onPurchasesUpdated all pass through processPurchaseList, which checks
 * signatures, updates per-SKU state, and then consumes, acknowledges or just registers each
 * purchase. Disconnects and failed setups reschedule startConnection on the main-thread handler
 * with a doubling delay, and the price and title getters read whatever details were last posted.
 */
package com.ZenbeRa.Bowling;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingAdapter implements PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener
{
    private final static String TAG = "Renown BillingAdapter";

    /**
     * Lifecycle of one SKU as posted into skuStateMap. Values come from setSkuStateFromPurchase,
     * from setSkuState after a consume or acknowledgment, and from processPurchaseList for SKUs
     * missing from a full query.
     */
    private enum SkuState {
        SKU_STATE_UNPURCHASED,
        SKU_STATE_PENDING,
        SKU_STATE_PURCHASED,
        SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
    }

    /**
     * Fixed-size list backed by the array passed to Setup; it drives product-details queries and
     * the unpurchased reset in processPurchaseList.
     */
    private List<String> knownInappSKUs;
    /**
     * SKUs whose verified purchases are consumed instead of acknowledged, so they can be bought
     * again.
     */
    private Set<String> knownAutoConsumeSKUs;
    /**
     * Created on the first getInstance call; the private constructor leaves every field at its
     * default, so Setup must run before any billing call.
     */
    private static BillingAdapter _instance = null;
    /**
     * Bound to the main looper, so reconnect attempts run on the UI thread whichever thread
     * scheduled them.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private BillingClient billingClient;
    private boolean billingSetupComplete = false;
    /**
     * Keyed by the SKUs given to Setup. setSkuState and setSkuStateFromPurchase ignore SKUs
     * missing here, and processPurchaseList only records SKUs present here as seen.
     */
    private final Map<String, MutableLiveData> skuStateMap = new HashMap<>();
    /**
     * Holds the latest ProductDetails for each SKU, posted by onProductDetailsResponse. A null
     * value means details have not arrived, which makes isPurchasable false and makes the getters
     * return empty strings.
     */
    private final Map<String, MutableLiveData> skuDetailsLiveDataMap = new HashMap<>();
    private String BASE_64_ENCODED_PUBLIC_KEY = "";
    /**
     * Purchases with a consume request outstanding, compared by Purchase equality, so processing
     * the same purchase twice sends only one consume.
     */
    private final Set<Purchase> purchaseConsumptionInProcess = new HashSet<>();

    /**
     * Reconnect delays double from this start value. Because the retry doubles before posting, the
     * first retry waits 2000 ms, then 4000, 8000 and so on up to the 900000 ms (15 minute)
     * ceiling.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;
    /**
     * Product details are re-queried at most once per 4 hours (14400000 ms) when a details
     * LiveData becomes active.
     */
    private static final long SKU_DETAILS_REQUERY_TIME = 4L * 60L * 60L * 1000L;

    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * Starting at minus the requery window makes elapsedRealtime() minus this value exceed the
     * window on the first check, so the first activation always queries. onProductDetailsResponse
     * restores this value after a failure for the same effect.
     */
    private long skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;
    /**
     * Set to true after a successful launchBillingFlow and cleared by onPurchasesUpdated on its
     * fall-through paths; resume skips refreshing while it is true.
     */
    private final MutableLiveData billingFlowInProcess = new MutableLiveData();

    private BillingAdapter()
    {
    }
    /**
     * Returns the single shared instance, creating it on the first call.
     */
    public static BillingAdapter getInstance()
    {
        if(_instance == null)
        {
            _instance = new BillingAdapter();
        }

        return _instance;
    }

    /**
     * Runs on the ON_RESUME event of an observed lifecycle owner. Once setup has finished, it
     * refreshes purchases that may have changed while the app was paused.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume()
    {
        // The value is null if Setup has not run, and the check below treats that as no flow in
        // progress.
        Boolean inFlight = (Boolean)billingFlowInProcess.getValue();

        // Don't attempt to query purchases while a purchase flow is in progress.
        if(billingSetupComplete && (null == inFlight || !inFlight))
        {
            refreshPurchasesAsync();
        }
    }

    // Attempt to consume a previous purchase. Purchases already being consumed are skipped.
    private void consumePurchase(final Purchase purchase)
    {
        // Weed out purchases that we're already consuming
        if (purchaseConsumptionInProcess.contains(purchase)) {
            return;
        }

        // Marked before the async call so that a second processing pass arriving before the
        // callback is skipped. The callback removes the mark whether consumption succeeded or
        // failed, which allows a later retry.
        purchaseConsumptionInProcess.add(purchase);
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), (billingResult, s) -> {
            purchaseConsumptionInProcess.remove(purchase);
            // On success, each SKU of the purchase returns to unpurchased and is reported through
            // RegisterPurchase, so consumables are granted only after Play confirms consumption.
            if (billingResult.getResponseCode() == BillingResponseCode.OK && null != purchase.getProducts()) {
                for(String sku : purchase.getProducts()) {
                    setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
                    UnityPlayer.UnitySendMessage("GameEngine", "RegisterPurchase", sku);
                }
            }
        });
    }

    /**
     * Runs the request at once only when the client is ready. Otherwise it schedules a reconnect,
     * and the request itself is neither kept nor rerun after reconnection.
     */
    private void executeServiceRequest(Runnable runnable)
    {
        if (billingClient.isReady())
        {
            runnable.run();
        }
        else
        {
            //Not ready yet so retry
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    /**
     * Must be called before anything else and on the main thread, because
     * billingFlowInProcess.setValue requires the main thread. The connection is started before the
     * SKU maps are filled, and details are requested later from onBillingSetupFinished. A SKU
     * repeated in inappSkus keeps the LiveData objects from its last occurrence.
     */
    public void Setup(String publicKey, String[] inappSkus, String[] autoConsumeSkus)
    {
        billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .build();
        billingClient.startConnection(this);

        knownInappSKUs = Arrays.asList(inappSkus);
        knownAutoConsumeSKUs = new HashSet<>();
        knownAutoConsumeSKUs.addAll(Arrays.asList(autoConsumeSkus));

        for (String sku : knownInappSKUs) {
            MutableLiveData newSkuState = new MutableLiveData();
            // onActive fires when this LiveData gains its first active observer. It queries
            // details for all known SKUs only if the last stamp is older than the requery window,
            // and it stamps the time first so that other SKUs activating soon after do not query
            // again.
            MutableLiveData newSkuDetailsLiveData = new MutableLiveData() {
                @Override
                protected void onActive() {
                    if (SystemClock.elapsedRealtime() - skuDetailsResponseTime > SKU_DETAILS_REQUERY_TIME) {
                        skuDetailsResponseTime = SystemClock.elapsedRealtime();
                        querySkuDetailsAsync();
                    }
                }
            };
            skuStateMap.put(sku, newSkuState);
            skuDetailsLiveDataMap.put(sku, newSkuDetailsLiveData);
        }
        // Starts with no flow in progress, so resume can refresh as soon as setup finishes.
        billingFlowInProcess.setValue(false);
        BASE_64_ENCODED_PUBLIC_KEY = publicKey;
    }

    /**
     * Looks up owned one-time purchases and consumes the first one that contains the SKU; the
     * return leaves the callback after that match. Nothing happens if the query fails or no
     * purchase matches. It calls the client directly, without the readiness retry used by
     * initiatePurchaseFlow.
     */
    public void consumeInappPurchase(final String sku) {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(ProductType.INAPP)
                        .build(),
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        for (Purchase purchase : list) {
                            if (null == purchase) {
                                continue;
                            }
                            if (null == purchase.getProducts()) {
                                continue;
                            }
                            for (String skuTmp : purchase.getProducts()) {
                                if (skuTmp.equals(sku)) {
                                    consumePurchase(purchase);
                                    return;
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Launches a plain one-time purchase for a SKU through executeServiceRequest. The isConsumable
     * flag is not read; consumption is decided later by knownAutoConsumeSKUs. Each failure path
     * tells the game through PurchaseUnavailable, and missing details also start a fresh query so
     * a later attempt can succeed.
     */
    public void initiatePurchaseFlow(final String sku, final boolean isConsumable)
    {
        executeServiceRequest(() -> {

            if (null == billingClient || !billingClient.isReady()) {
                Log.e(TAG, "initiatePurchaseFlow: billingClient not ready for sku: " + sku);
                notifyPurchaseUnavailable(sku);
                return;
            }

            LiveData skuDetailsLiveData = skuDetailsLiveDataMap.get(sku);
            if (null == skuDetailsLiveData) {
                Log.e(TAG, "initiatePurchaseFlow: no ProductDetails registered for sku: " + sku);
                notifyPurchaseUnavailable(sku);
                return;
            }

            ProductDetails skuDetails = (ProductDetails) skuDetailsLiveData.getValue();
            if (null == skuDetails) {
                Log.e(TAG, "initiatePurchaseFlow: ProductDetails not yet loaded for sku: " + sku + " - re-querying");
                notifyPurchaseUnavailable(sku);
                querySkuDetailsAsync();
                return;
            }

            final List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
            productDetailsParams.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(skuDetails).build()
            );
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParams)
                    .build();
            billingClient.launchBillingFlow(UnityPlayer.currentActivity, flowParams);
        });
    }

    /**
     * True only when the client is ready and details for the SKU have been posted. An unknown SKU,
     * or details not yet loaded, gives false.
     */
    public boolean isPurchasable(String sku)
    {
        boolean purchasable = true;
        if (null == billingClient || !billingClient.isReady()) {
            purchasable = false;
        } else {
            LiveData skuDetailsLiveData = skuDetailsLiveDataMap.get(sku);
            if (null == skuDetailsLiveData ||
                    null == skuDetailsLiveData.getValue()) {
                purchasable = false;
            }
        }
        return purchasable;
    }

    /**
     * Starts a purchase for sku from the given activity. With no old SKUs it launches directly.
     * With old SKUs it first queries owned subscriptions and launches a replacement only when
     * exactly one owned purchase matches. The early checks report PurchaseUnavailable, and a
     * successful launch sets billingFlowInProcess so that resume waits for onPurchasesUpdated.
     */
    public void launchBillingFlow(Activity activity, String sku, String ...oldSkus)
    {
        if (null == activity)
        {
            Log.e(TAG, "launchBillingFlow: null activity for sku: " + sku);
            notifyPurchaseUnavailable(sku);
            return;
        }
        if (null == billingClient || !billingClient.isReady())
        {
            Log.e(TAG, "launchBillingFlow: billingClient not ready for sku: " + sku);
            notifyPurchaseUnavailable(sku);
            return;
        }

        LiveData skuDetailsLiveData = skuDetailsLiveDataMap.get(sku);
        if (null == skuDetailsLiveData)
        {
            Log.e(TAG, "launchBillingFlow: no ProductDetails LiveData registered for sku: " + sku);
            notifyPurchaseUnavailable(sku);
            return;
        }

        ProductDetails skuDetails = (ProductDetails) skuDetailsLiveData.getValue();
        if (null == skuDetails)
        {
            Log.e(TAG, "launchBillingFlow: ProductDetails not yet loaded for sku: " + sku + " - re-querying");
            notifyPurchaseUnavailable(sku);
            querySkuDetailsAsync();
            return;
        }
        if (null != oldSkus && oldSkus.length > 0)
        {
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(ProductType.SUBS)
                            .build(),
                    (result, list) -> {
                        // Collects each owned subscription that contains any of the old SKUs, once
                        // each; the contains check stops a purchase that holds two old SKUs from
                        // being added twice. A failed query leaves the list empty.
                        List<Purchase> purchases = new LinkedList<>();
                        if (result.getResponseCode() == BillingResponseCode.OK) {
                            for (Purchase purchase : list) {
                                if (null == purchase) {
                                    continue;
                                }
                                if (null == purchase.getProducts()) {
                                    continue;
                                }
                                for (String oldSku : oldSkus) {
                                    for (String productSKU : purchase.getProducts()) {
                                        if (productSKU.equals(oldSku) && !purchases.contains(purchase)) {
                                            purchases.add(purchase);
                                        }
                                    }
                                }
                            }
                        }

                        final List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
                        productDetailsParams.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(skuDetails).build()
                        );
                        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                        flowParamsBuilder.setProductDetailsParamsList(productDetailsParams);

                        // The replacement needs exactly one old purchase token. With zero or
                        // several matches, no flow is launched and the game is not notified. For
                        // example, old SKUs a and b owned in two separate purchases give two
                        // entries, so nothing launches.
                        if (purchases.size() == 1) {

                            flowParamsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(purchases.get(0).getPurchaseToken())
                                    .build());

                            BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParamsBuilder.build());
                            if (BillingResponseCode.OK == billingResult.getResponseCode()) {
                                // postValue works from any thread and delivers the value on the
                                // main thread.
                                billingFlowInProcess.postValue(true);
                            }
                        }
                    }
            );
        } else {
            final List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
            productDetailsParams.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(skuDetails).build()
            );
            BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
            flowParamsBuilder.setProductDetailsParamsList(productDetailsParams);

            BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParamsBuilder.build());
            if (BillingResponseCode.OK == billingResult.getResponseCode()) {
                billingFlowInProcess.postValue(true);
            }
        }
    }

    /**
     * Returns the localized, formatted one-time price. It returns an empty string when the SKU is
     * unknown, details are not loaded, or the product has no one-time offer.
     */
    public String GetPrice(String sku) {
        LiveData skuDetailsLiveData = skuDetailsLiveDataMap.get(sku);
        if (null == skuDetailsLiveData) {
            return "";
        }

        ProductDetails skuDetails = (ProductDetails) skuDetailsLiveData.getValue();
        if (null != skuDetails) {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = skuDetails.getOneTimePurchaseOfferDetails();
            if (null != offerDetails) {
                return offerDetails.getFormattedPrice();
            }
        }
        return "";
    }

    /**
     * Uses the same lookup as GetPrice but returns the ISO 4217 currency code, again empty when
     * anything is missing.
     */
    public String GetPriceCurrencyCode(String sku) {
       LiveData skuDetailsLiveData = skuDetailsLiveDataMap.get(sku);
       if (null == skuDetailsLiveData) {
           return "";
       }

       ProductDetails skuDetails = (ProductDetails) skuDetailsLiveData.getValue();
       if (null != skuDetails) {
           ProductDetails.OneTimePurchaseOfferDetails offerDetails = skuDetails.getOneTimePurchaseOfferDetails();
           if (null != offerDetails) {
               return offerDetails.getPriceCurrencyCode();
           }
       }
       return "";
    }

    public String GetTitle(String sku) {
        LiveData skuDetailsLiveData = skuDetailsLiveDataMap.get(sku);
        if (null == skuDetailsLiveData) {
            return "";
        }
        ProductDetails skuDetails = (ProductDetails) skuDetailsLiveData.getValue();
        // The split keeps only the text before the first opening parenthesis and trims it, so a
        // title like "Gold Pack (Bowling Game)" becomes "Gold Pack". A title with no parenthesis
        // is only trimmed, and one that starts with a parenthesis becomes empty.
        if (null != skuDetails && null != skuDetails.getTitle()) {
            // Drop the app name Google Play appends in parentheses
            return skuDetails.getTitle().split("\\(")[0].trim();
        }
        return "";
    }

    /**
     * Returns the description unchanged, or an empty string when the SKU is unknown or details are
     * not loaded.
     */
    public String GetDescription(String sku) {
        LiveData skuDetailsLiveData = skuDetailsLiveDataMap.get(sku);
        if (null == skuDetailsLiveData) {
            return "";
        }
        ProductDetails skuDetails = (ProductDetails) skuDetailsLiveData.getValue();
        if (null != skuDetails && null != skuDetails.getDescription()) {
            return skuDetails.getDescription();
        }
        return "";
    }

    // BillingClientStateListener implementation
    @Override
    public void onBillingServiceDisconnected() {
        //Try to restart the connection.
        billingSetupComplete = false;
        // Clearing billingSetupComplete just above keeps resume from refreshing until a later
        // onBillingSetupFinished succeeds. The delay continues from its current value rather than
        // restarting.
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    // BillingClientStateListener implementation
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Any non-OK setup result retries with the next, longer delay and leaves
        // billingSetupComplete unchanged.
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            retryBillingServiceConnectionWithExponentialBackoff();
            return;
        }

        // Resetting the delay after success means a later disconnect starts backing off from 2000
        // ms again.
        reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
        billingSetupComplete = true;

        // Both queries run on every successful connection, so details and purchases are refreshed
        // after each reconnect.
        querySkuDetailsAsync();
        refreshPurchasesAsync();
    }

    // PurchasesUpdatedListener implementation
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
       // An OK result with purchases is processed and returns early, leaving billingFlowInProcess
       // unchanged. Every other case, including OK with a null list and a user cancel, falls
       // through to clear it.
       switch (result.getResponseCode()) {
          case BillingResponseCode.OK:
             if (null != purchases) {
                processPurchaseList(purchases, null);
                return;
             }
             break;
          case BillingResponseCode.USER_CANCELED:
             break;
          case BillingResponseCode.ITEM_ALREADY_OWNED:
             // Item is already owned; ask the game to restore its purchases.
             UnityPlayer.UnitySendMessage("GameEngine", "RestorePurchases", "");
             break;
       }
       billingFlowInProcess.postValue(false);
    }

    // ProductDetailsResponseListener implementation
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult)
    {
       // Only an OK result counts as success, even when the product list comes back empty.
       boolean success = false;
       switch (billingResult.getResponseCode()) {
          case BillingResponseCode.OK:
             success = true;
             Log.i(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
             if (productDetailsResult.getProductDetailsList() == null || productDetailsResult.getProductDetailsList().isEmpty()) {
                Log.e(TAG, "onSkuDetailsResponse: Found null or empty SkuDetails. Check to see if the SKUs you requested are correctly published in the Google Play Console.");
             } else {
                for (ProductDetails details : productDetailsResult.getProductDetailsList()) {
                   String sku = details.getProductId();
                   // Details are matched to SKUs by product id; details for ids not registered in
                   // Setup are logged and dropped.
                   MutableLiveData skuDetailsMutableLiveData = skuDetailsLiveDataMap.get(sku);
                   if (null != skuDetailsMutableLiveData) {
                      skuDetailsMutableLiveData.postValue(details);
                   } else {
                      Log.e(TAG, "Unknown sku: " + sku);
                   }
                }
             }
             break;
          case BillingResponseCode.USER_CANCELED:
             Log.i(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
             break;
          case BillingResponseCode.NETWORK_ERROR:
          case BillingResponseCode.SERVICE_DISCONNECTED:
          case BillingResponseCode.SERVICE_UNAVAILABLE:
          case BillingResponseCode.BILLING_UNAVAILABLE:
          case BillingResponseCode.ITEM_UNAVAILABLE:
          case BillingResponseCode.DEVELOPER_ERROR:
          case BillingResponseCode.ERROR:
             Log.e(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
             break;
          default:
             Log.wtf(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
             break;
       }
       // A success stamps the time, so onActive waits out the requery window. Any failure restores
       // the negative start value, so the next activation queries again at once.
       if (success)
       {
          skuDetailsResponseTime = SystemClock.elapsedRealtime();
       }
       else
       {
          skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;
       }
    }

    /**
     * Doubles before scheduling, so the delay grows 2000, 4000, 8000 ms and so on, capped at
     * 900000 ms. Each call posts its own startConnection, and that attempt's callbacks may call
     * this method again.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff()
    {
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
        handler.postDelayed(() -> billingClient.startConnection(BillingAdapter.this),
                reconnectMilliseconds);
    }

    public void querySkuDetailsAsync()
    {
        // Does nothing before Setup or when the SKU list is empty. Otherwise it requests details
        // for every known SKU in one call, all as in-app products, and this object receives
        // onProductDetailsResponse.
        if (null != knownInappSKUs && !knownInappSKUs.isEmpty())
        {
            final List<QueryProductDetailsParams.Product> skuDetailsParamsList = new ArrayList<>();
            for (String sku : knownInappSKUs)
            {
                skuDetailsParamsList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(ProductType.INAPP)
                        .build());
            }

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(skuDetailsParamsList).build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
        }
    }

    /**
     * Queries all owned one-time purchases and passes the full list together with knownInappSKUs,
     * so any known SKU that is not owned is reset to unpurchased. A failed query is only logged
     * and leaves states as they were.
     */
    public void refreshPurchasesAsync()
    {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(ProductType.INAPP)
                        .build(),
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                        Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                        return;
                    }
                    processPurchaseList(list, knownInappSKUs);
                });
    }

    /**
     * A null SKU is sent as an empty string, because the message carries a string.
     */
    private void notifyPurchaseUnavailable(String sku)
    {
       UnityPlayer.UnitySendMessage("GameEngine", "PurchaseUnavailable", sku == null ? "" : sku);
    }

    /**
     * Handles both full query results (knownSKUs set) and purchase updates (knownSKUs null). A
     * purchased item must pass the signature check; then its state is posted and it is consumed,
     * acknowledged and then registered, or registered directly if already acknowledged. Pending
     * and other purchases only get their state posted.
     */
    private void processPurchaseList(List<Purchase> purchases, List<String> knownSKUs) {
        final Set<String> purchasedSkus = new HashSet<>();
        if (null != purchases) {
            for (Purchase purchase : purchases) {
                if (purchase == null) {
                    continue;
                }
                if (null != purchase.getProducts()) {
                    for (String sku : purchase.getProducts()) {
                        MutableLiveData skuStateLiveData = skuStateMap.get(sku);
                        if (null == skuStateLiveData) {
                            continue;
                        }
                        // SKUs are recorded before the state and signature checks, so pending
                        // purchases and purchases that fail verification still keep their SKUs out
                        // of the unpurchased reset below.
                        purchasedSkus.add(sku);
                    }
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // A purchase that fails verification is skipped entirely: no state update,
                        // no consume, no acknowledgment and no RegisterPurchase.
                        if (!isSignatureValid(purchase)) {
                            continue;
                        }
                        setSkuStateFromPurchase(purchase);
                        // A purchase mixing consumable and non-consumable SKUs is not auto-consumed
                        boolean shouldAutoConsume = false;
                        // The flag turns true at an auto-consume SKU and is cleared only when a
                        // non-auto-consume SKU follows one. For [auto, plain] it ends false; for
                        // [plain, auto] or [auto] it ends true.
                        for (String purchaseSKU : purchase.getProducts()) {
                            if (knownAutoConsumeSKUs.contains(purchaseSKU)) {
                                shouldAutoConsume = true;
                                continue;
                            }
                            if (shouldAutoConsume) {
                                shouldAutoConsume = false;
                                break;
                            }
                        }
                        if (shouldAutoConsume)
                        {
                            // Consumed purchases skip acknowledgment, and the game hears about
                            // them only from the consume callback.
                            consumePurchase(purchase);
                            continue;
                        }
                        // An unacknowledged purchase is reported only after Play confirms the
                        // acknowledgment, and then for every SKU in the purchase.
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, (billingResult) -> {
                               if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                    for (String sku : purchase.getProducts()) {
                                       setSkuState(sku, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                                       UnityPlayer.UnitySendMessage("GameEngine", "RegisterPurchase", sku);
                                    }
                               }
                            });
                        } else {
                           // An already acknowledged purchase is reported again on each pass,
                           // except for SKUs in knownAutoConsumeSKUs, so the game sees owned
                           // non-consumables after every refresh or resume.
                           if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                              for (String newPurchaseSKU : purchase.getProducts()) {
                                 if (!knownAutoConsumeSKUs.contains(newPurchaseSKU)) {
                                    UnityPlayer.UnitySendMessage("GameEngine", "RegisterPurchase", newPurchaseSKU);
                                 }
                              }
                           }
                        }
                    } else {
                        // Pending and unspecified purchases only update their state; they are
                        // neither acknowledged nor reported.
                        setSkuStateFromPurchase(purchase);
                    }
                }
            }
        }

        // Only full query results reset unseen known SKUs. An update list from onPurchasesUpdated
        // names just the changed purchases, so resetting from it would mark other owned SKUs as
        // unpurchased.
        if (null != knownSKUs) {
            for (String sku : knownSKUs) {
                if (!purchasedSkus.contains(sku)) {
                    setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
                }
            }
        }
    }

    /**
     * Posts the state for a registered SKU and ignores unknown ones; postValue lets it be called
     * from any thread.
     */
    private void setSkuState(String sku, SkuState newSkuState)
    {
        MutableLiveData skuStateLiveData = skuStateMap.get(sku);
        if (null == skuStateLiveData)
        {
            return;
        }
        skuStateLiveData.postValue(newSkuState);
    }

    /**
     * Maps Play's purchase state to a SkuState for each registered SKU in the purchase. PURCHASED
     * splits on the acknowledgment flag, and an unrecognized state is logged without posting
     * anything.
     */
    private void setSkuStateFromPurchase(Purchase purchase)
    {
        if (null == purchase.getProducts()) {
            return;
        }
        for (String purchaseSku : purchase.getProducts()) {
            MutableLiveData purchaseSkuLiveData = skuStateMap.get(purchaseSku);
            if (null == purchaseSkuLiveData) {
                continue;
            }
            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PENDING:
                    purchaseSkuLiveData.postValue(SkuState.SKU_STATE_PENDING);
                    break;
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    purchaseSkuLiveData.postValue(SkuState.SKU_STATE_UNPURCHASED);
                    break;
                case Purchase.PurchaseState.PURCHASED:
                   if (purchase.isAcknowledged()) {
                       purchaseSkuLiveData.postValue(SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                   } else {
                       purchaseSkuLiveData.postValue(SkuState.SKU_STATE_PURCHASED);
                   }
                   break;
                default:
                    Log.e(TAG, "Purchase in unknown state: " + purchase.getPurchaseState());
            }
        }
    }

   /**
    * Passes the purchase JSON, its signature and the key given to Setup to
    * Security.verifyPurchase; processPurchaseList skips any purchase for which this returns false.
    */
   private boolean isSignatureValid(Purchase purchase) {
      return Security.verifyPurchase(
              purchase.getOriginalJson(), purchase.getSignature(), BASE_64_ENCODED_PUBLIC_KEY);
   }
}
