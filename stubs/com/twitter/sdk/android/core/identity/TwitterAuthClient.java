/*
 * Stand-in for Twitter Kit's TwitterAuthClient (see TwitterCore). authorize asks for a sign-in
 * screen with startActivityForResult under TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE, and the
 * host activity hands the answer back through onActivityResult: RESULT_OK makes the active
 * session and calls success, anything else calls failure. With no sign-in screen on the device,
 * failure is called at once.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient
{
    private Callback<TwitterSession> pending;

    public void authorize(Activity activity, Callback<TwitterSession> callback)
    {
        pending = callback;
        try
        {
            activity.startActivityForResult(new Intent("com.twitter.sdk.android.core.identity.AUTHORIZE"), TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE);
        }
        catch (ActivityNotFoundException e)
        {
            onActivityResult(TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE || pending == null)
        {
            return;
        }
        Callback<TwitterSession> callback = pending;
        pending = null;
        if (resultCode == Activity.RESULT_OK)
        {
            TwitterSession session = new TwitterSession();
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            callback.success(new Result<>(session));
        }
        else
        {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
        }
    }
}
