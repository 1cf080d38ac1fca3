/*
 * Robolectric tests that drive MyUnityPlayerActivity's billing bridge and BillingAdapter against
 * the BillingClient stub, which loads products from catalogue.json and ends every purchase flow
 * cancelled. Every billing answer is posted to the main looper, so nothing arrives until
 * Sent.messages drains it. That list is cumulative for the whole test, which is why bare calls to
 * it only serve to drain. A separate test checks which display mode the activity pins on its
 * window.
 */
package com.ZenbeRa.Bowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Display;

import com.ZenbeRa.Sent;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    private static final String GOLD = "com.zenbera.bowling.goldpack_1";

    /**
     * Drains once so the stub's posted connection and catalogue answers have arrived before any
     * assertion; the list is dropped because later reads repeat it.
     */
    private static MyUnityPlayerActivity start()
    {
        MyUnityPlayerActivity activity = Robolectric.setupActivity(MyUnityPlayerActivity.class);
        Sent.messages();
        return activity;
    }

    /**
     * Counts product-details answers with code 0 logged so far; ShadowLog keeps the whole test's
     * log, so tests compare the count before and after a call to prove exactly one more query ran.
     */
    private static long detailsAnswers()
    {
        return ShadowLog.getLogsForTag("Renown BillingAdapter").stream().filter(log -> log.msg.startsWith("onSkuDetailsResponse: 0")).count();
    }

    @Test
    public void startSetsUpUnityAndLoadsTheCatalogue()
    {
        MyUnityPlayerActivity activity = start();

        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, MyUnityPlayerActivity.instance());
        for (String sku : Arrays.asList(GOLD, "com.zenbera.bowling.goldpack_5", "com.zenbera.bowling.upgrade", "com.zenbera.bowling.unlockall"))
        {
            // Each id must exist in catalogue.json with the queried type, since the stub returns
            // only entries whose id and type both match.
            assertTrue(sku, activity._BillingIsReady(sku));
        }
        assertEquals("Gold Pack 1", activity._BillingGetTitle(GOLD));
        assertEquals("1,000 gold", activity._BillingGetDescription(GOLD));
        assertEquals("$0.99", activity._BillingGetPrice(GOLD));
        assertEquals("USD", activity._BillingGetPriceCurrencyCode(GOLD));
    }

    @Test
    public void unknownProductGivesNothingAndCannotBeBought()
    {
        MyUnityPlayerActivity activity = start();

        // An id with no loaded details reads as empty strings, not null.
        assertEquals("", activity._BillingGetTitle("unknown"));
        assertEquals("", activity._BillingGetDescription("unknown"));
        assertEquals("", activity._BillingGetPrice("unknown"));
        assertEquals("", activity._BillingGetPriceCurrencyCode("unknown"));
        assertFalse(activity._BillingIsReady("unknown"));

        activity._BillingPurchase("unknown", "true");
        // This is the only message, so starting up sent nothing to the game.
        assertEquals(Collections.singletonList("GameEngine.PurchaseUnavailable(unknown)"), Sent.messages());
    }

    @Test
    public void purchaseOfALoadedProductIsAnsweredUnpaid()
    {
        MyUnityPlayerActivity activity = start();

        activity._BillingPurchase(GOLD, "true");
        activity._BillingPurchase("com.zenbera.bowling.unlockall", "false");

        // The stub answers each flow USER_CANCELED with no purchase, and that answer sends the
        // game nothing.
        assertEquals(Collections.emptyList(), Sent.messages());
    }

    @Test
    public void productMissingFromTheStoreIsUnavailableAndAskedForAgain()
    {
        start();
        BillingAdapter.getInstance().Setup("", new String[]{ "com.zenbera.bowling.withdrawn" }, new String[0]);
        // Drained before taking the count, so the count already includes this setup's own query.
        Sent.messages();
        long answers = detailsAnswers();

        assertFalse(BillingAdapter.getInstance().isPurchasable("com.zenbera.bowling.withdrawn"));
        // Buying the missing product reports it unavailable and, by the count below, runs one more
        // details query.
        BillingAdapter.getInstance().initiatePurchaseFlow("com.zenbera.bowling.withdrawn", false);

        assertEquals(Collections.singletonList("GameEngine.PurchaseUnavailable(com.zenbera.bowling.withdrawn)"), Sent.messages());
        assertEquals(answers + 1, detailsAnswers());
    }

    @Test
    public void restorePurchasesQueriesTheCatalogueAgain()
    {
        MyUnityPlayerActivity activity = start();
        long answers = detailsAnswers();

        activity._BillingRestorePurchases();
        Sent.messages();

        assertEquals(answers + 1, detailsAnswers());
    }

    @Test
    public void alreadyOwnedAsksTheGameToRestore()
    {
        start();

        // Code 7 arrives with a null list; the adapter answers with a restore request without
        // needing any purchases.
        BillingAdapter.getInstance().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_ALREADY_OWNED).build(), null);

        assertEquals(Collections.singletonList("GameEngine.RestorePurchases()"), Sent.messages());
    }

    @Test
    public void purchaseWithAnUnverifiedSignatureIsNeverRegistered() throws Exception
    {
        start();
        // A purchase for two ids whose signature none of the keys tried below verifies.
        Purchase purchase = new Purchase("{\"productIds\":[\"" + GOLD + "\",\"com.zenbera.bowling.upgrade\"],\"purchaseToken\":\"token\",\"purchaseState\":1,\"acknowledged\":true}", "c2lnbmF0dXJl");

        BillingAdapter.getInstance().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), Collections.singletonList(purchase));

        // Nothing reaches the game for either id, so neither product was registered.
        assertEquals(Collections.emptyList(), Sent.messages());
        // Each call gives false on its own path: an empty signature or empty key returns at the
        // guard before any decoding, while the other two keys reach the try block, where any
        // decode, key or signature failure gives false.
        assertFalse(Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature(), "YOUR_BASE64_ENCODED_RSA_PUBLIC_KEY"));
        assertFalse(Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature(), "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA"));
        assertFalse(Security.verifyPurchase(purchase.getOriginalJson(), "", "YOUR_BASE64_ENCODED_RSA_PUBLIC_KEY"));
        assertFalse(Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature(), ""));
    }

    /**
     * Replaces the default display's supported modes, then starts a fresh activity and returns the
     * mode id it pinned on its window.
     */
    private static int pinnedMode(Display.Mode... modes)
    {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        return Robolectric.setupActivity(MyUnityPlayerActivity.class).getWindow().getAttributes().preferredDisplayModeId;
    }

    @Test
    public void refreshRatePinsTheLowestModeOfAtLeast59_5HzAtTheCurrentResolution()
    {
        // The current mode is read before any modes are replaced, giving the resolution that
        // candidates must match.
        Display.Mode current = start().getWindowManager().getDefaultDisplay().getMode();
        int width = current.getPhysicalWidth();
        int height = current.getPhysicalHeight();

        // At the current resolution the rates are 120, 60, 90 and 59; 59 is below 59.5 and mode 5
        // has the wrong resolution despite 59.5, so the lowest qualifying rate, 60, gives id 2.
        assertEquals(2, pinnedMode(new Display.Mode(1, width, height, 120f), new Display.Mode(2, width, height, 60f),
                new Display.Mode(3, width, height, 90f), new Display.Mode(4, width, height, 59f), new Display.Mode(5, width * 2, height * 2, 59.5f)));
        // No mode at the current resolution reaches 59.5 and the 120 Hz mode has the wrong
        // resolution, so the test expects the fastest remaining mode, 48 Hz, id 7.
        assertEquals(7, pinnedMode(new Display.Mode(6, width, height, 30f), new Display.Mode(7, width, height, 48f),
                new Display.Mode(8, width * 2, height * 2, 120f)));
    }
}
