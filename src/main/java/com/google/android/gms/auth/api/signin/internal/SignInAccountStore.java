/*
 * Process-wide singleton that reads stored sign-in data from a private shared preferences file.
 * The default account is found in two steps: read the id stored under
 * "defaultGoogleSignInAccount", then read the record under "googleSignInAccount:<id>" and convert
 * it. A static lock guards singleton creation; a per-instance lock guards each preference read.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.z;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/**
 * Reads stored Google sign-in accounts from shared preferences.
 */
public final class SignInAccountStore {

    private static final Lock instanceLock = new ReentrantLock();
    private static SignInAccountStore instance;
    private final Lock lock = new ReentrantLock();
    private final SharedPreferences preferences;

    private SignInAccountStore( Context context ) {
        // Mode 0 is Context.MODE_PRIVATE.
        this.preferences = context.getSharedPreferences( "com.google.android.gms.signin",
                0 );
    }

    public static SignInAccountStore getInstance( Context context ) {
        z.a( context );
        instanceLock.lock();
        try {
            if ( instance == null ) {
                // Holding the application context keeps the singleton from pinning an Activity;
                // only the first caller's context is used.
                instance = new SignInAccountStore( context.getApplicationContext() );
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * Joins two parts with a colon, for example ("googleSignInAccount", "abc") gives
     * "googleSignInAccount:abc". The capacity is the two lengths plus one; a null part counts and
     * appends as the four characters "null".
     */
    private static String makeKey( String first, String last ) {
        return new StringBuilder(
                ( String.valueOf( first ).length() + 1 ) + String.valueOf( last ).length() )
                        .append( first ).append( ":" ).append( last ).toString();
    }

    private final GoogleSignInAccount loadAccount( String id ) {
        // A null or empty id, a missing record, or a JSONException from the conversion all return
        // null.
        if ( TextUtils.isEmpty( id ) ) {
            return null;
        }
        String valueKey = getStoredString( makeKey( "googleSignInAccount", id ) );
        if ( valueKey != null ) {
            try {
                return GoogleSignInAccount.a( valueKey );
            } catch ( JSONException e ) {
                return null;
            }
        }
        return null;
    }

    public final GoogleSignInAccount getDefaultAccount() {
        return loadAccount( getStoredString( "defaultGoogleSignInAccount" ) );
    }

    protected final String getStoredString( String key ) {
        this.lock.lock();
        try {
            return this.preferences.getString( key, null );
        } finally {
            this.lock.unlock();
        }
    }
}
