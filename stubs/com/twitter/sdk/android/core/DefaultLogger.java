/*
 * Stand-in for Twitter Kit's DefaultLogger, which no registry here serves (see TwitterCore).
 */
package com.twitter.sdk.android.core;

public class DefaultLogger
{
    public DefaultLogger(int logLevel) {}
}
