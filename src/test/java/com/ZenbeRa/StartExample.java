package com.ZenbeRa;

import com.ZenbeRa.Bowling.MyUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: does Unity's part under Robolectric and no more. It starts
 * MyUnityPlayerActivity, calls a few bridge methods as the game would and prints what came back
 * and what was sent to the game. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void run()
    {
        MyUnityPlayerActivity activity = Robolectric.setupActivity(MyUnityPlayerActivity.class);
        Sent.messages();

        for (String sku : new String[]{ "com.zenbera.bowling.goldpack_1", "com.zenbera.bowling.unlockall", "com.zenbera.bowling.unknown" })
        {
            System.out.println(sku + ": title \"" + activity._BillingGetTitle(sku) + "\", price \"" + activity._BillingGetPrice(sku)
                    + " " + activity._BillingGetPriceCurrencyCode(sku) + "\", ready " + activity._BillingIsReady(sku));
        }
        activity._BillingPurchase("com.zenbera.bowling.goldpack_1", "true");
        activity._BillingPurchase("com.zenbera.bowling.unknown", "true");
        System.out.println("files dir: " + activity.GetFilesDir());
        System.out.println("sent to the game: " + Sent.messages());
    }
}
