/*
 * Stand-in for Google Play Services' ConnectionResult (not served on Maven Central): the one
 * status code that the app compares against.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
