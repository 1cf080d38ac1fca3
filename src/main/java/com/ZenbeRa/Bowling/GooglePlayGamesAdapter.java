/*
 * Shows the game's Google Play Games menus as native Android dialogs for the Unity side.
 * ShowLoggedInWindow and ShowLoggedOutWindow only post a message code to a handler on the main
 * looper, so they can be called from any thread and return at once. The handler then builds the
 * dialog on the UI thread. Each dialog is skipped unless UnityPlayer.currentActivity is live, and
 * the user's choice goes back to the Unity object "GameEngine" through UnitySendMessage with an
 * empty parameter. One shared instance comes from getInstance.
 */
package com.ZenbeRa.Bowling;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class GooglePlayGamesAdapter
{
    /**
     * Each constant's ordinal is the Message.what code, and both the senders and the handler use
     * ordinal, so reordering the constants keeps them consistent.
     */
    public enum MESSAGE_TYPE
    {
        SHOW_LOGGED_IN_WINDOW,
        SHOW_LOGGED_OUT_WINDOW
    }

    private static final String TAG = "Renown GooglePlayGamesAdapter";

    /**
     * Runs on the main thread whichever thread posted the message; a code that matches no constant
     * is ignored.
     */
    private final Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MESSAGE_TYPE.SHOW_LOGGED_IN_WINDOW.ordinal())
            {
                _ShowLoggedInWindow();
            }
            else if (msg.what == MESSAGE_TYPE.SHOW_LOGGED_OUT_WINDOW.ordinal())
            {
                _ShowLoggedOutWindow();
            }
        }
    };

    private static GooglePlayGamesAdapter _instance;

    private GooglePlayGamesAdapter() {}

    private void _ShowLoggedInWindow()
    {
        // A dialog needs a live activity window, so the request is dropped without a trace when
        // there is no activity or it is finishing or destroyed.
        if (UnityPlayer.currentActivity != null && !UnityPlayer.currentActivity.isFinishing() && !UnityPlayer.currentActivity.isDestroyed())
        {
            // Order matters: positions 0 and 1 here are the which values that the click handler
            // maps to leaderboards and cloud load.
            Item[] items = {  new Item("View Leaderboards", R_2.drawable.games_leaderboards_green),
                              new Item("Sync Game Progress", R_2.drawable.games_savedgames_green) };

            ListAdapter adapter = new ArrayAdapter<Item>(UnityPlayer.currentActivity, android.R.layout.select_dialog_item, android.R.id.text1, items)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    // The base view is the platform select_dialog_item row; only its text1 is
                    // restyled, with an 18 sp size and a start icon.
                    View view = super.getView(position, convertView, parent);
                    TextView textView = view.findViewById(android.R.id.text1);

                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                    // icon size and padding scale inversely with the horizontal screen density
                    int iconSize = Math.round(9405.252f / UnityPlayer.currentActivity.getResources().getDisplayMetrics().xdpi);

                    // The cast requires each icon resource to be a BitmapDrawable; any other
                    // drawable type throws ClassCastException here.
                    Bitmap image = ((BitmapDrawable) UnityPlayer.currentActivity.getResources().getDrawable(items[position].icon, UnityPlayer.currentActivity.getTheme())).getBitmap();
                    // The bitmap is scaled to an iconSize square, and the same value is used as
                    // the gap to the text; for example, xdpi 420 gives 9405.252 / 420 ≈ 22.39,
                    // rounded to 22.
                    BitmapDrawable iconDrawable = new BitmapDrawable(UnityPlayer.currentActivity.getResources(), Bitmap.createScaledBitmap(image, iconSize, iconSize, true));
                    textView.setCompoundDrawablesRelativeWithIntrinsicBounds(iconDrawable, null, null, null);
                    textView.setCompoundDrawablePadding(iconSize);

                    return view;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
            // Tapping an item closes the dialog by itself after the listener runs, while the
            // Cancel button only dismisses and sends nothing to Unity.
            builder.setTitle("Google Play Games")
                    .setIcon(R_2.drawable.games_controller)
                    .setAdapter(adapter, (dialog, which) ->
                    {
                        // which is the tapped row index; any other value sends nothing.
                        if (which == 0)
                        {
                            UnityPlayer.UnitySendMessage("GameEngine", "GooglePlayShowLeaderboards", "");
                        }
                        else if (which == 1)
                        {
                            UnityPlayer.UnitySendMessage("GameEngine", "GooglePlayCloudLoad", "");
                        }
                    })
                    .setNegativeButton("Cancel", (dialog, id) -> dialog.dismiss());
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void _ShowLoggedOutWindow()
    {
        if (UnityPlayer.currentActivity != null && !UnityPlayer.currentActivity.isFinishing() && !UnityPlayer.currentActivity.isDestroyed())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
            builder.setTitle("Google Play Games")
                    .setIcon(R_2.drawable.games_controller)
                    .setMessage("Sign in now to compete in leaderboards,\nsave your game data, and\nshare your progress with friends.\n")
                    .setPositiveButton("Sign-In", (dialog, id) ->
                    {
                        // Sign-in is requested from Unity before the dialog closes; Cancel sends
                        // nothing.
                        UnityPlayer.UnitySendMessage("GameEngine", "GooglePlaySignIn", "");
                        dialog.dismiss();
                    })
                    .setNegativeButton("Cancel", (dialog, id) -> dialog.dismiss());

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public static GooglePlayGamesAdapter getInstance()
    {
        if (_instance == null)
        {
            _instance = new GooglePlayGamesAdapter();
        }

        return _instance;
    }

    public void ShowLoggedInWindow()
    {
        handler.sendEmptyMessage(MESSAGE_TYPE.SHOW_LOGGED_IN_WINDOW.ordinal());
    }

    public void ShowLoggedOutWindow()
    {
        handler.sendEmptyMessage(MESSAGE_TYPE.SHOW_LOGGED_OUT_WINDOW.ordinal());
    }
}
