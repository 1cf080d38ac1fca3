/*
 * Stand-in for Twitter Kit's TwitterAuthConfig (see TwitterCore): the app's consumer key and secret, and the request code that sign-in answers under.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig
{
    public static final int DEFAULT_AUTH_REQUEST_CODE = 140;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {}
}
