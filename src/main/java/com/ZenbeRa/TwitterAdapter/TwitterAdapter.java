/*
 * Wraps Twitter Kit login, logout and tweeting for a Unity game. Setup initializes the SDK with a
 * consumer key and secret and builds the TwitterAuthClient. Login runs asynchronously through
 * client.authorize, which needs the host Activity to forward its onActivityResult here. The Show
 * methods post enum ordinals to a main-looper Handler as the Google Play adapter does. The
 * logged-out dialog's Login starts authorization; success reopens the logged-in menu, and failure
 * shows an alert through NativeAdapter. The logged-in menu asks Unity to tweet or clears the
 * session, and Tweet opens the composer with text, a link and a drawable image.
 */
package com.ZenbeRa.TwitterAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ZenbeRa.Bowling.NativeAdapter;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.unity3d.player.UnityPlayer;

import java.net.MalformedURLException;
import java.net.URL;

public class TwitterAdapter {

    // constants:
    public enum MESSAGE_TYPE
    {
        SHOW_LOGGED_IN_WINDOW,
        SHOW_LOGGED_OUT_WINDOW
    }

    private static TwitterAdapter _instance = null; // singleton instance

    // consts
    private static final String TAG = "Renown TwitterAdpater";

    private Activity mActivity = null;
    /**
     * Null until Setup runs; onActivityResult and _Login both dereference it.
     */
    private TwitterAuthClient client;

    private Handler handler =
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == TwitterAdapter.MESSAGE_TYPE.SHOW_LOGGED_IN_WINDOW.ordinal()) {
                        _ShowLoggedInWindow();
                    } else if (msg.what == TwitterAdapter.MESSAGE_TYPE.SHOW_LOGGED_OUT_WINDOW.ordinal()) {
                        _ShowLoggedOutWindow();
                    }
                }
            };

    // returns the singleton instance of the Twitter adapter
    public static TwitterAdapter getInstance() {
        if (null == _instance ) {
            _instance = new TwitterAdapter();
        }
        return _instance;
    }

    // private constructor
    private TwitterAdapter() {
    }

    public void Setup(Activity activity, String key, String secret) {
        mActivity = activity;
        TwitterAuthConfig authConfig = new TwitterAuthConfig(key, secret); // consumer key and secret
        // Debug mode and a DEBUG-level logger make the SDK log verbosely.
        TwitterConfig config = new TwitterConfig.Builder(mActivity)
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(authConfig)
                .debug(true)
                .build();
        // Initialization comes before the TwitterAuthClient is built and before any TwitterCore
        // session query in IsSessionActive or _Logout.
        Twitter.initialize(config);
        client = new TwitterAuthClient();
    }

    // let the api take hold of events that its waiting on
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host Activity must call this for each result; otherwise the authorize callback never
        // fires.
        client.onActivityResult(requestCode, resultCode, data);
    }

    // login to twitter
    private void _Login() {
        client.authorize(mActivity, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // Goes through the public method, which posts to the main-looper handler, so the
                // menu is built on the UI thread whichever thread delivers the callback.
                TwitterAdapter.this.ShowLoggedInWindow();
            }

            @Override
            public void failure(TwitterException e) {
                // If the exception has no message, string concatenation shows the text "null"
                // after the prefix.
                NativeAdapter.getInstance().ShowAlert("Twitter", "Login Error! "+e.getMessage());
            }
        });
    }

    // queries the state of the user session (if you are sign in, or not)
    public boolean IsSessionActive() {
        // True whenever the SDK holds a stored session; the session is not checked with the server
        // here.
        return TwitterCore.getInstance().getSessionManager().getActiveSession() != null;
    }

    // shows the menu for tweeting and logging out
    public void ShowLoggedInWindow() {
        handler.sendEmptyMessage(TwitterAdapter.MESSAGE_TYPE.SHOW_LOGGED_IN_WINDOW.ordinal());
    }
    private void _ShowLoggedInWindow() {
        final CharSequence[] items = {"Tweet Score"};
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Twitter")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        if (which == 0) {
                            UnityPlayer.UnitySendMessage("GameEngine", "TwitterTweet", "");
                        }
                        // With one item, only which 0 does anything, and the dialog closes on any
                        // selection.
                        dialog.dismiss();
                    }
                })

                .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // sign the user out
                        _Logout();
                        dialog.dismiss();
                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // sign the user out of online features
    private void _Logout() {
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    // shows the menu for logging into twitter
    public void ShowLoggedOutWindow() {
        handler.sendEmptyMessage(TwitterAdapter.MESSAGE_TYPE.SHOW_LOGGED_OUT_WINDOW.ordinal());
    }
    private void _ShowLoggedOutWindow() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Twitter")
                .setMessage("Login now to share your progress with friends.")
                .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // sign the user in
                        _Login();
                        dialog.dismiss();
                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // tweet from within the game project
    public void Tweet(final String text, final String url, final String imagePath, final String packageName) {
        // Runs directly on the caller's thread rather than through the handler.
        _Tweet(text, url, imagePath, packageName);
    }
    private void _Tweet(final String text, final String url, final String imagePath, final String packageName) {
        try {
            // The url is parsed first; a MalformedURLException jumps to the catch before any
            // resource lookup, is logged there, and no composer is shown.
            URL u = new URL(url);
            Resources res = mActivity.getResources();
            // imagePath is a drawable resource name without extension, looked up in packageName;
            // an unknown name gives id 0, and the composer then opens without an image.
            int resID = res.getIdentifier(imagePath, "drawable", packageName);
            Uri imageUri = resID == 0 ? null : Uri.parse("android.resource://" + res.getResourcePackageName(resID)
                    + '/' + res.getResourceTypeName(resID) + '/' + res.getResourceEntryName(resID));

            TweetComposer.Builder builder = new TweetComposer.Builder(mActivity)
                    .text(text)
                    .image(imageUri)
                    .url(u);
            // Opens the composer prefilled with the text, image and link; the user still chooses
            // whether to post.
            builder.show();
        } catch (MalformedURLException mue){
            Log.e(TAG, "Tweet: malformed url: " + url, mue);
        }
    }
}
