/*
 * Shows the native Android dialogs for a Unity game's Google Play Games menu and forwards each
 * choice to the Unity object "GameEngine" through UnitySendMessage. The public Show methods can be
 * called from any thread. Each one posts an empty message whose what is the enum ordinal to a
 * Handler on the main looper. handleMessage then calls the matching private _Show method, so the
 * AlertDialog is always built on the UI thread. Setup must have stored the Activity before a
 * posted message is handled, because every dialog and resource lookup goes through mActivity.
 * getInstance lazily creates the one shared adapter.
 */
package com.ZenbeRa.GooglePlayAdapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ZenbeRa.Bowling.Item;
import com.unity3d.player.UnityPlayer;

public class GooglePlayGamesAdapter {

    // constants:
    public enum MESSAGE_TYPE
    {
        SHOW_LOGGED_IN_WINDOW,
        SHOW_LOGGED_OUT_WINDOW,
        CONFIRM_LOGOUT_WINDOW
    }

    private static GooglePlayGamesAdapter _instance = null; // singleton instance

    // consts
    private static final String TAG = "Renown GooglePlayGamesAdapter";

    /**
     * Stays null until Setup runs; the _Show methods dereference it, so a Show call handled before
     * Setup fails with a NullPointerException on the main thread.
     */
    private Activity mActivity = null;
    /**
     * Built once per adapter and bound to the main looper, so handleMessage runs on the UI thread
     * whatever thread sent the message; a what value matching no constant is ignored.
     */
    private Handler handler =
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MESSAGE_TYPE.SHOW_LOGGED_IN_WINDOW.ordinal()) {
                        _ShowLoggedInWindow();
                    } else if (msg.what == MESSAGE_TYPE.SHOW_LOGGED_OUT_WINDOW.ordinal()) {
                        _ShowLoggedOutWindow();
                    } else if (msg.what == MESSAGE_TYPE.CONFIRM_LOGOUT_WINDOW.ordinal()) {
                        _ShowConfirmLogoutWindow();
                    }
                }
            };

    // returns the singleton instance of the GooglePlayGames adapter
    public static GooglePlayGamesAdapter getInstance() {
        // Creates the adapter on first use; later calls return the same object and its stored
        // Activity.
        if (null == _instance ) {
            _instance = new GooglePlayGamesAdapter();
        }
        return _instance;
    }

    // private constructor
    private GooglePlayGamesAdapter() {
    }

    public void Setup(Activity activity) {
        mActivity = activity;
    }

    // shows the menu for logging out, viewing leaderboards and syncing progress
    public void ShowLoggedInWindow() {
        // Returns at once; the dialog appears only when the main thread reaches the queued
        // message.
        handler.sendEmptyMessage(MESSAGE_TYPE.SHOW_LOGGED_IN_WINDOW.ordinal());
    }
    private void _ShowLoggedInWindow() {

        // Array order matters: the click listener maps which 0 to leaderboards and which 1 to
        // cloud load, so reordering items means changing those branches too. getIdentifier returns
        // 0 for a name it cannot find.
        final Item[] items = {
                new Item("View Leaderboards",       mActivity.getResources().getIdentifier("games_leaderboards_green","drawable", "com.ZenbeRa.Bowling")),
                new Item("Sync Game Progress",      mActivity.getResources().getIdentifier("games_savedgames_green","drawable", "com.ZenbeRa.Bowling"))};

        ListAdapter adapter = new ArrayAdapter<Item>(
                mActivity,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                items){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                //use super class to create the View
                View v = super.getView(position, convertView, parent);
                // text1 is the TextView that the select_dialog_item layout gives the adapter to
                // fill.
                TextView tv = v.findViewById(android.R.id.text1);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                //put the image on the text view
                int iconsize = Math.round(9405.252f / mActivity.getResources().getDisplayMetrics().xdpi);
                // The cast requires the resource to be a bitmap drawable. The icon is loaded and
                // scaled again on every getView call, because rows are not cached here.
                BitmapDrawable drawable = (BitmapDrawable) mActivity.getResources().getDrawable(items[position].icon, mActivity.getTheme());
                Bitmap bitmap = drawable.getBitmap();
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, iconsize, iconsize, true);

                // The relative start slot puts the icon left of the text in left-to-right layouts
                // and right of it in right-to-left ones, sized to the scaled bitmap.
                tv.setCompoundDrawablesRelativeWithIntrinsicBounds(new BitmapDrawable(mActivity.getResources(), resizedBitmap), null, null, null);
                tv.setCompoundDrawablePadding(iconsize);

                return v;
            }
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Google Play Games")
                .setIcon(mActivity.getResources().getIdentifier("games_controller", "drawable", "com.ZenbeRa.Bowling"))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        if (which == 0) {
                            // Only notifies Unity, which then opens the leaderboards; this code
                            // does no Play Games work itself.
                            UnityPlayer.UnitySendMessage("GameEngine", "GooglePlayShowLeaderboards", "");
                        } else if (which == 1) {
                            UnityPlayer.UnitySendMessage("GameEngine", "GooglePlayCloudLoad", "");
                        }
                    }
                })

                .setPositiveButton("Sign-Out", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Signing out is left to the Unity side; this button only sends the
                        // request and closes the menu.
                        UnityPlayer.UnitySendMessage("GameEngine", "GooglePlaySignOut", "");
                        dialog.dismiss();
                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // shows the window for logging into google play games
    public void ShowLoggedOutWindow() {
        handler.sendEmptyMessage(MESSAGE_TYPE.SHOW_LOGGED_OUT_WINDOW.ordinal());
    }
    private void _ShowLoggedOutWindow() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Google Play Games")
                .setIcon(mActivity.getResources().getIdentifier("games_controller", "drawable", "com.ZenbeRa.Bowling"))
                .setMessage("Sign in now to compete in leaderboards,\nsave your game data, and\nshare your progress with friends.\n")
                .setPositiveButton("Sign-In", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Sign-in likewise runs in Unity; the dialog closes without waiting for
                        // the result.
                        UnityPlayer.UnitySendMessage("GameEngine", "GooglePlaySignIn", "");
                        dialog.dismiss();
                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // user is disabling cloud saves, confirm that theyre okay with logging out
    public void ShowConfirmLogoutWindow() {
        handler.sendEmptyMessage(MESSAGE_TYPE.CONFIRM_LOGOUT_WINDOW.ordinal());
    }
    private void _ShowConfirmLogoutWindow() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Google Play Games")
                .setIcon(mActivity.getResources().getIdentifier("games_controller", "drawable", "com.ZenbeRa.Bowling"))
                .setMessage("Disabling cloud saves will also log you out of Google Play Services.\nAre you sure?")
                .setPositiveButton("Disable cloud", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Sends the same sign-out message as the logged-in menu's Sign-Out button,
                        // so both paths end in the same Unity handler.
                        UnityPlayer.UnitySendMessage("GameEngine", "GooglePlaySignOut", "");
                        dialog.dismiss();
                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();

        // put an icon on the positive button
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                Drawable dr = mActivity.getResources().getDrawable(mActivity.getResources().getIdentifier("games_savedgames_grey","drawable", "com.ZenbeRa.Bowling"), mActivity.getTheme());
                // setCompoundDrawables uses the drawable's own bounds, unlike the
                // WithIntrinsicBounds variant, so without these fixed 100×100 px bounds the icon
                // would have no size and would not draw.
                dr.setBounds(0,0,100, 100);
                btnPositive.setCompoundDrawables(dr, null, null, null);
            }
        });

        dialog.show();
    }
}
