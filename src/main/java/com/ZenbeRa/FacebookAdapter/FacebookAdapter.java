/*
 * Shows the two Facebook menus as Android dialogs for the Unity game and forwards the player's
 * choice to the "GameEngine" object through UnitySendMessage. The public Show methods post a
 * message whose what is a MESSAGE_TYPE ordinal. The handler, bound to the main looper, then builds
 * the dialog on the main thread. Setup must supply the activity before either window is shown,
 * because both dialogs are built on it.
 */
package com.ZenbeRa.FacebookAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

public class FacebookAdapter {

    private static final String TAG = "Renown FacebookAdpater";

    /**
     * Each value's ordinal is the Message.what code sent to the handler. A new value needs a
     * matching branch in handleMessage, or its messages are ignored.
     */
    public enum MESSAGE_TYPE {
        SHOW_LOGGED_IN_WINDOW,
        SHOW_LOGGED_OUT_WINDOW
    }

    private static FacebookAdapter _instance                                    = null;

    /**
     * Creates the single shared instance on the first call.
     */
    public static FacebookAdapter getInstance() {
        if (_instance == null)
            _instance                                                           = new FacebookAdapter();
        return _instance;
    }

    private FacebookAdapter()							                            { }

    private Activity mActivity 							                            = null;

	//====================================================================================//

    public void Setup(Activity mainActivity) {
        mActivity                                                               = mainActivity;
    }

    //====================================================================================//

    public void ShowLoggedInWindow() {
        // Posts a message instead of building the dialog here, so the dialog is created on the
        // main thread whichever thread calls this.
        handler.sendEmptyMessage(MESSAGE_TYPE.SHOW_LOGGED_IN_WINDOW.ordinal());
    }

    private void _ShowLoggedInWindow() {
        final CharSequence[] items                                              = {"Post to Wall", "Visit Fanpage"};
        //context is a private variable to our main activity
        AlertDialog.Builder builder                                             = new AlertDialog.Builder(mActivity);
        builder.setTitle("Facebook")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // i is the index into items: 0 is "Post to Wall" and 1 is "Visit Fanpage".
                        if(i == 0){
                            UnityPlayer.UnitySendMessage("GameEngine", "FacebookPostToWall", "");
                        } else if (i == 1) {
                            UnityPlayer.UnitySendMessage("GameEngine", "FacebookVisitFanpage", "");
                        }
                        di.dismiss();
                    }
                }).setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // Logout only notifies the game; nothing else is changed here.
                        UnityPlayer.UnitySendMessage("GameEngine", "FacebookLogout", "");
                        di.dismiss();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        di.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void ShowLoggedOutWindow() {
        handler.sendEmptyMessage(MESSAGE_TYPE.SHOW_LOGGED_OUT_WINDOW.ordinal());
    }

    private void _ShowLoggedOutWindow() {
        //context is a private variable to our main activity
        AlertDialog.Builder builder                                             = new AlertDialog.Builder(mActivity);
        builder.setTitle("Facebook")
                .setMessage("Login now to challenge your friends, post your scores to your wall, and share your progress with friends.")
                .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // Login only sends "FacebookLogin" to the game; Cancel just closes the
                        // dialog.
                        UnityPlayer.UnitySendMessage("GameEngine", "FacebookLogin", "");
                        di.dismiss();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        di.dismiss();
                    }
                });
        AlertDialog alert                                                      = builder.create();
        alert.show();
    }

    //====================================================================================//

    // Dialogs are shown on the main thread.
    private Handler handler                                                 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Dispatches on the ordinal; any other code is ignored.
            if (msg.what == MESSAGE_TYPE.SHOW_LOGGED_IN_WINDOW.ordinal()) {
                _ShowLoggedInWindow();
            } else if (msg.what == MESSAGE_TYPE.SHOW_LOGGED_OUT_WINDOW.ordinal()) {
                _ShowLoggedOutWindow();
            }
        }
    };

    //====================================================================================//
}
