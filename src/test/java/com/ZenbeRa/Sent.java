package com.ZenbeRa;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** What the plug-in sent to Unity, read back from the UnityPlayer stand-in's log. */
public final class Sent
{
    private Sent() {}

    /** Runs what is queued on the main looper, then lists the messages sent so far. */
    public static List<String> messages()
    {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("UnitySendMessage").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
