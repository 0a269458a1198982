/*
 * Stand-in for Google Play Services' GoogleAuthUtil (not served on Maven Central): hands on to the
 * platform's AccountManager for the "com.google" account of the given name.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
    private static final String ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        String token;
        try {
            // Play Services throws UserRecoverableAuthException when the user must act; this stub
            // asks only AccountManager, and a null token becomes a plain GoogleAuthException.
            token = AccountManager.get(context)
                    .blockingGetAuthToken(new Account(accountName, ACCOUNT_TYPE), scope, true);
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new GoogleAuthException(e.toString());
        }
        if (token == null) {
            throw new GoogleAuthException("No token for " + accountName);
        }
        return token;
    }

    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
        AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
    }
}
