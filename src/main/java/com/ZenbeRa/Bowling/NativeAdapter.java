/*
 * Gives the Unity side native Android alerts and two-button dialogs, plus app storage paths. Each
 * public Show method packs its strings into a Bundle under fixed keys and posts it, tagged with a
 * MESSAGE_TYPE ordinal, to a handler on the main looper. The handler reads the same keys back and
 * builds an AlertDialog on the UI thread. Button taps report back with UnitySendMessage to the
 * object, method and parameter the caller supplied. The path getters, by contrast, run on the
 * caller's thread and read UnityPlayer.currentActivity directly.
 */
package com.ZenbeRa.Bowling;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class NativeAdapter
{
    /**
     * Ordinals serve as the Message.what codes that handleMessage matches.
     */
    public enum MESSAGE_TYPE
    {
        SHOW_ALERT,
        SHOW_ALERT_WITH_CALLBACK,
        SHOW_CUSTOM_DIALOG_2BUTTON
    }

    private static final String TAG = "Renown NativeAdapter";

    private final Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Keys here must match the ones the Show methods write; a misspelt or absent key reads
            // as null.
            Bundle data = msg.getData();

            if (msg.what == MESSAGE_TYPE.SHOW_ALERT.ordinal())
            {
                _ShowAlert(data.getString("title"), data.getString("message"));
            }
            else if (msg.what == MESSAGE_TYPE.SHOW_ALERT_WITH_CALLBACK.ordinal())
            {
                _ShowAlertWithCallback(data.getString("title"), data.getString("message"),
                        data.getString("callbackClassName"), data.getString("buttonCallback"),
                        data.getString("buttonCallbackParameter"));
            }
            else if (msg.what == MESSAGE_TYPE.SHOW_CUSTOM_DIALOG_2BUTTON.ordinal())
            {
                _ShowCustomDialog2Button(data.getString("title"), data.getString("body"),
                        data.getString("callbackClassName"), data.getString("button1Text"),
                        data.getString("button1Callback"), data.getString("button1CallbackParameter"),
                        data.getString("cancelButtonText"), data.getString("cancelCallback"),
                        data.getString("cancelCallbackParameter"));
            }
        }
    };

    private static NativeAdapter _instance;

    private NativeAdapter() {}

    private void _ShowAlert(String title, String message)
    {
        // Requests that arrive while no live activity exists are dropped, since a dialog needs one
        // to attach to.
        if (UnityPlayer.currentActivity != null && !UnityPlayer.currentActivity.isFinishing() && !UnityPlayer.currentActivity.isDestroyed())
        {
            AlertDialog alertDialog = new AlertDialog.Builder(UnityPlayer.currentActivity).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            // The lone OK button sits in the negative slot and only dismisses.
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * The parameters used by the click listener are final so the anonymous class can capture them.
     */
    private void _ShowAlertWithCallback(String title, String message, final String callbackClassName, final String buttonCallback, final String buttonCallbackParameter)
    {
        if (UnityPlayer.currentActivity != null && !UnityPlayer.currentActivity.isFinishing() && !UnityPlayer.currentActivity.isDestroyed())
        {
            AlertDialog alertDialog = new AlertDialog.Builder(UnityPlayer.currentActivity).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Unity is told before the dialog closes. Closing with back or an outside
                    // touch runs no button listener, so no message is sent in that case.
                    UnityPlayer.UnitySendMessage(callbackClassName, buttonCallback, buttonCallbackParameter);
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Same pattern with two buttons, each with its own Unity method and parameter but the same
     * target object.
     */
    private void _ShowCustomDialog2Button(String title, String body, final String callbackClassName, String button1Text, final String button1Callback, final String button1CallbackParameter, String cancelButtonText, final String cancelCallback, final String cancelCallbackParameter)
    {
        if (UnityPlayer.currentActivity != null && !UnityPlayer.currentActivity.isFinishing() && !UnityPlayer.currentActivity.isDestroyed())
        {
            AlertDialog alertDialog = new AlertDialog.Builder(UnityPlayer.currentActivity).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(body);
            // Where the positive and negative buttons appear depends on the dialog's theme, not on
            // the order of these calls.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, button1Text, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    UnityPlayer.UnitySendMessage(callbackClassName, button1Callback, button1CallbackParameter);
                    dialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancelButtonText, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Only an explicit tap on the cancel button sends cancelCallback; cancelling
                    // with back does not.
                    UnityPlayer.UnitySendMessage(callbackClassName, cancelCallback, cancelCallbackParameter);
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    public static NativeAdapter getInstance()
    {
        if (_instance == null)
        {
            _instance = new NativeAdapter();
        }

        return _instance;
    }

    /**
     * Runs synchronously and needs UnityPlayer.currentActivity to be set; when it is null this
     * throws NullPointerException.
     */
    public String GetFilesDir()
    {
        return UnityPlayer.currentActivity.getFilesDir().getPath();
    }

    public String GetExternalFilesDir()
    {
        // getExternalFilesDir(null) returns null when shared storage is unavailable, and then the
        // internal files path is returned instead, so callers get a path either way.
        File externaldir = UnityPlayer.currentActivity.getExternalFilesDir(null);

        if (externaldir != null)
        {
            return externaldir.getPath();
        }

        return GetFilesDir();
    }

    public void ShowAlert(String title, String message)
    {
        // obtainMessage takes a Message from the shared pool with this handler as its target; the
        // call returns as soon as the message is queued.
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        msg.setData(bundle);
        msg.what = MESSAGE_TYPE.SHOW_ALERT.ordinal();
        handler.sendMessage(msg);
    }

    public void ShowAlertWithCallback(String title, String message, String callbackClassName, String buttonCallback, String buttonCallbackParameter)
    {
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("callbackClassName", callbackClassName);
        bundle.putString("buttonCallback", buttonCallback);
        bundle.putString("buttonCallbackParameter", buttonCallbackParameter);
        msg.setData(bundle);
        msg.what = MESSAGE_TYPE.SHOW_ALERT_WITH_CALLBACK.ordinal();
        handler.sendMessage(msg);
    }

    /**
     * Nine values travel as separate keys, and a null argument is stored as null and comes back as
     * null in the handler.
     */
    public void ShowCustomDialog2Button(String title, String body, String callbackClassName, String button1Text, String button1Callback, String button1CallbackParameter, String cancelButtonText, String cancelCallback, String cancelCallbackParameter)
    {
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("body", body);
        bundle.putString("callbackClassName", callbackClassName);
        bundle.putString("button1Text", button1Text);
        bundle.putString("button1Callback", button1Callback);
        bundle.putString("button1CallbackParameter", button1CallbackParameter);
        bundle.putString("cancelButtonText", cancelButtonText);
        bundle.putString("cancelCallback", cancelCallback);
        bundle.putString("cancelCallbackParameter", cancelCallbackParameter);
        msg.setData(bundle);
        msg.what = MESSAGE_TYPE.SHOW_CUSTOM_DIALOG_2BUTTON.ordinal();
        handler.sendMessage(msg);
    }

}
