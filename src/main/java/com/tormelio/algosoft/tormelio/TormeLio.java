/*
 * Application class that keeps the store session token in a static field for the current run and
 * mirrors it into Prefs. onCreate builds Prefs before anything else, so every later Prefs call,
 * setApiToken's included, has a context to work with.
 */
package com.tormelio.algosoft.tormelio;

import android.app.Application;

import com.pixplicity.easyprefs.library.Prefs;

public class TormeLio extends Application {

    // The store session token that every cart, product and order call sends.
    public static String apiToken;

    /**
     * Keeps the token for this run and stores it under Constants.API_KEY, where InitiateSession
     * finds it on the next start and skips the server.
     */
    public static void setApiToken(String token) {
        apiToken = token;
        Prefs.putString(Constants.API_KEY, token);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new Prefs.Builder().setContext(this).build();
    }
}
