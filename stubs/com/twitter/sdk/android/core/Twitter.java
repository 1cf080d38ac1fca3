/*
 * Stand-in for Twitter Kit's Twitter (see TwitterCore).
 */
package com.twitter.sdk.android.core;

public class Twitter
{
    static boolean initialized = false;

    public static void initialize(TwitterConfig config)
    {
        initialized = true;
    }
}
