/*
 * Hosts the Unity player and is the Java entry point for the Unity side. onCreate publishes the
 * activity as UnityPlayer.currentActivity, raises the main thread's priority, pins the display
 * refresh rate and hands the product ids to BillingAdapter. onResume and regained window focus pin
 * the rate again, and onResume also resumes billing. The underscore methods and the directory
 * getters only forward to the BillingAdapter, GooglePlayGamesAdapter and NativeAdapter singletons,
 * and activity results carrying Twitter's auth request code go to TwitterAdapter.
 */
package com.ZenbeRa.Bowling;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ZenbeRa.TwitterAdapter.TwitterAdapter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MyUnityPlayerActivity extends UnityPlayerActivity
{
	protected static final String TAG = "Bowling | MyUnityPlayActivity";

	/**
	 * Set in onCreate after super.onCreate and returned by instance(); it is null until then.
	 */
	private static MyUnityPlayerActivity m_instance;
	private final String base64EncodedRSAPublicKey = "YOUR_BASE64_ENCODED_RSA_PUBLIC_KEY";
	/**
	 * Consumable ids reach BillingAdapter.Setup twice: once in the merged list and again on their
	 * own.
	 */
	private final String[] consumables = {  "com.zenbera.bowling.goldpack_1",
											"com.zenbera.bowling.goldpack_2",
											"com.zenbera.bowling.goldpack_3",
											"com.zenbera.bowling.goldpack_4",
											"com.zenbera.bowling.goldpack_5" };
	private final String[] nonConsumables = {   "com.zenbera.bowling.upgrade",
												"com.zenbera.bowling.2xgold",
												"com.zenbera.bowling.4xgold",
												"com.zenbera.bowling.unlockall" };
    /**
     * Main-looper handler used only for the delayed re-pins; pinRefreshRate clears its queue each
     * time it runs.
     */
    private final Handler mPinHandler = new Handler(Looper.getMainLooper());

	//
	//  UNITY BRIDGING
	//
	public void _BillingRestorePurchases()
	{
		BillingAdapter.getInstance().querySkuDetailsAsync();
	}

	public void _BillingPurchase(String sku, String consumable_str)
	{
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other string, or
		// null, means non-consumable.
		BillingAdapter.getInstance().initiatePurchaseFlow(sku, Boolean.parseBoolean(consumable_str));
	}

	public String _BillingGetTitle(String sku)
	{
		return BillingAdapter.getInstance().GetTitle(sku);
	}

	public String _BillingGetDescription(String sku)
	{
		return BillingAdapter.getInstance().GetDescription(sku);
	}

	public String _BillingGetPrice(String sku)
	{
		return BillingAdapter.getInstance().GetPrice(sku);
	}

	public String _BillingGetPriceCurrencyCode(String sku)
	{
		return BillingAdapter.getInstance().GetPriceCurrencyCode(sku);
	}

	public boolean _BillingIsReady(String sku)
	{
		return BillingAdapter.getInstance().isPurchasable(sku);
	}

	/**
	 * The Google Play and alert forwards only queue work on the main thread and return before
	 * anything is shown.
	 */
	public void _GooglePlayShowLoggedInWindow()
	{
		GooglePlayGamesAdapter.getInstance().ShowLoggedInWindow();
	}

	public void _GooglePlayShowLoggedOutWindow()
	{
		GooglePlayGamesAdapter.getInstance().ShowLoggedOutWindow();
	}

	public void _ShowAlert(String title, String message)
	{
		NativeAdapter.getInstance().ShowAlert(title, message);
	}

	public void _ShowAlertWithCallback(String title, String message, String callbackClassName, String buttonCallback, String buttonCallbackParameter)
	{
		NativeAdapter.getInstance().ShowAlertWithCallback(title, message, callbackClassName, buttonCallback, buttonCallbackParameter);
	}

	public void _ShowCustomDialog2Button(String title, String body, String callbackClassName, String button1Text, String button1Callback, String button1CallbackParameter, String cancelButtonText, String cancelCallback, String cancelCallbackParameter)
	{
		NativeAdapter.getInstance().ShowCustomDialog2Button(title, body, callbackClassName, button1Text, button1Callback, button1CallbackParameter, cancelButtonText, cancelCallback, cancelCallbackParameter);
	}

	public String GetFilesDir()
	{
		return NativeAdapter.getInstance().GetFilesDir();
	}

	public String GetExternalFilesDir()
	{
		return NativeAdapter.getInstance().GetExternalFilesDir();
	}

	public static Object instance()
	{
		return m_instance;
	}

	// Picks the lowest refresh rate of at least 59.5 Hz at the current resolution,
	// falling back to the highest available one.
	private void applyRefreshPin()
	{
		try
		{
			Display display = getWindowManager().getDefaultDisplay();
			
			Display.Mode mode = display.getMode();

			float bestSubPreferred = Float.MAX_VALUE;
			int bestSubModeId = 0;
			float highestRate = 0.0f;
			int highestModeId = 0;

			for (Display.Mode candidate : display.getSupportedModes())
			{
				// Only modes with the current physical resolution are candidates, so pinning never
				// changes the resolution.
				if (candidate.getPhysicalWidth() != mode.getPhysicalWidth() || candidate.getPhysicalHeight() != mode.getPhysicalHeight())
				{
					continue;
				}

				float refreshRate = candidate.getRefreshRate();

				// Example: at this resolution, modes of 60, 90 and 120 Hz give 60. Modes of only
				// 30 and 50 Hz give nothing here, so the fallback to the highest, 50, is used. The
				// strict < keeps the first of several equal rates.
				if (refreshRate >= 59.5f && refreshRate < bestSubPreferred)
				{
					bestSubPreferred = refreshRate;
					bestSubModeId = candidate.getModeId();
				}

				if (refreshRate > highestRate)
				{
					highestRate = refreshRate;
					highestModeId = candidate.getModeId();
				}
			}

			// A mode id of 0 is the not-found value of both searches; when neither search found
			// anything, the window attributes are left unchanged.
			int modeId = (bestSubModeId != 0) ? bestSubModeId : highestModeId;

			float preferredRate = (bestSubModeId != 0) ? bestSubPreferred : highestRate;

			if (modeId != 0)
			{
				WindowManager.LayoutParams params = getWindow().getAttributes();

				params.preferredRefreshRate = preferredRate;

				params.preferredDisplayModeId = modeId;

				getWindow().setAttributes(params);
			}
		}
		catch (Throwable t)
		{
			Log.w(TAG, "Failed to pin refresh rate", t);
		}
	}

	private void pinRefreshRate()
	{
		applyRefreshPin();

		// Clearing pending passes first stops the several callers, onCreate, onResume and focus
		// gain, from stacking duplicate schedules.
		mPinHandler.removeCallbacksAndMessages(null);

		// After the immediate pass, the same choice is applied again at points from 100 ms to 3 s,
		// so it is reasserted if the window's attributes or the display modes change in the
		// meantime.
		for (int delay : new int[]{ 100, 300, 800, 1500, 3000 })
		{
			mPinHandler.postDelayed(this::applyRefreshPin, delay);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus)
		{
			pinRefreshRate();
		}
	}
	
	@Override
	protected void onCreate(Bundle bundle)
	{
		// Set before super.onCreate so that adapters reading UnityPlayer.currentActivity find this
		// activity even during the player's own startup.
		UnityPlayer.currentActivity = this;
		
		// Applies to the calling thread, which here is the main thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
		
		super.onCreate(bundle);
		
		m_instance = this;
		pinRefreshRate();

		// Consumables come first at indices 0 to 4, then the four non-consumables at 5 to 8.
		String[] skus = new String[consumables.length + nonConsumables.length];
		System.arraycopy(consumables, 0, skus, 0, consumables.length);
		System.arraycopy(nonConsumables, 0, skus, consumables.length, nonConsumables.length);
		BillingAdapter.getInstance().Setup(base64EncodedRSAPublicKey, skus, consumables);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		pinRefreshRate();

		BillingAdapter.getInstance().resume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Twitter's sign-in answers under its own request code, and TwitterAdapter waits for it.
		if (requestCode == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE)
		{
			TwitterAdapter.getInstance().onActivityResult(requestCode, resultCode, data);
		}
	}
}
