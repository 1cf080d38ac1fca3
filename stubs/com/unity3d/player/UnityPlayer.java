/*
 * Stand-in for Unity's UnityPlayer, the host engine, which is not rebuilt here. It holds the
 * activity that Unity runs in and, instead of handing messages to a game object, logs each
 * UnitySendMessage call with android.util.Log under the tag "UnitySendMessage" as
 * "object.method(argument)", so that a run can read back what the plug-in sent.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String argument)
    {
        Log.i("UnitySendMessage", gameObject + "." + method + "(" + argument + ")");
    }
}
