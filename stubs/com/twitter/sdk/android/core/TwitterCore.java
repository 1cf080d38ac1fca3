/*
 * Stand-in for Twitter Kit, which no registry here serves, and whose sign-in service is not
 * rebuilt: TwitterCore keeps the one active session, which the stand-in TwitterAuthClient sets
 * when sign-in answers RESULT_OK. Like the real one, it must follow Twitter.initialize.
 */
package com.twitter.sdk.android.core;

public class TwitterCore
{
    private static TwitterCore instance;

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    public static TwitterCore getInstance()
    {
        if (!Twitter.initialized)
        {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        if (instance == null)
        {
            instance = new TwitterCore();
        }
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager()
    {
        return sessionManager;
    }
}
