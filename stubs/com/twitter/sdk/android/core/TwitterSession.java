/*
 * Stand-in for Twitter Kit's TwitterSession (see TwitterCore): a signed-in user.
 */
package com.twitter.sdk.android.core;

public class TwitterSession
{
}
