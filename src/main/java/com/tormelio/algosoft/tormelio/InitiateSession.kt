/*
 * Decides which screen follows the splash. A stored API token is reused at once; without one, a
 * token is fetched from the server with Ion. Either path passes the token to TormeLio, then opens
 * WelcomePage when the user has neither logged in nor skipped, or TormeLioMainActivity otherwise,
 * and finishes this activity. The fetch runs asynchronously, and its callback updates the status
 * TextView, which becomes a retry button after a network error.
 */
package com.tormelio.algosoft.tormelio

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.TextView

import com.google.gson.JsonObject
import com.koushikdutta.async.future.Future
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.pixplicity.easyprefs.library.Prefs

class InitiateSession : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_initiate_session)


            // Prefs returns the default "-" when no key is stored, so "-" means a token must be
            // requested before going on.
            val api_new = Prefs.getString(Constants.API_KEY, "-");
            if (api_new.equals("-")) {
            loginToOpenCart()
        } else {
            TormeLio.setApiToken(api_new)
            // Both flags false means the user has neither logged in nor chosen to skip, so the
            // welcome flow comes first.
            if (!Prefs.getBoolean(Constants.PREFS_LOGGED_IN, false) && !Prefs.getBoolean(Constants.PREFS_SKIPPED, false)) {
                startActivity(Intent(this, WelcomePage::class.java))
            } else {
                startActivity(Intent(this, TormeLioMainActivity::class.java))
            }
            finish()
        }
    }

    private fun loginToOpenCart() {
        val txtStatus : TextView = findViewById(R.id.txtStatus)
        txtStatus.text = getString(R.string.str_status_wait)
        // Clearing the listener keeps taps from starting a second request while this one is
        // pending; the error branch sets it again.
        txtStatus.setOnClickListener(null)
        val url = ApiRoutes.initiateApi()
        val futureJson : Future<JsonObject> = Ion.with(this)
                .load(url)
                .setBodyParameter("username", "apiuser")
                .setBodyParameter("key", getString(R.string.api_key))
                .asJsonObject()

        futureJson.setCallback(object : FutureCallback<JsonObject> {
            override fun onCompleted(e: Exception?, result: JsonObject?) {
                if (e != null) {
                    // On a network error the status says so, and a tap on it tries again.
                    Log.e("API CALLS FAILED",""+e.message)
                    txtStatus.text = "Failed to connect to server. Tap to retry."
                    txtStatus.setOnClickListener { loginToOpenCart() }
                }
                else {
                    try {
                        // A null result, a missing field or a value that isn't a string throws
                        // here and ends in the catch, which puts the exception message into the
                        // status text.
                        val success = result!!.get("success").asString
                        // Any non-empty success value counts as a started session, and the token
                        // is then read from api_token.
                        if (success!=null && success.length > 0) {
                            val apiToken = result!!.get("api_token").asString
                            TormeLio.setApiToken(apiToken)
                            // Session started - open the next screen
                            if (!Prefs.getBoolean(Constants.PREFS_LOGGED_IN, false) && !Prefs.getBoolean(Constants.PREFS_SKIPPED, false)) {
                                startActivity(Intent(this@InitiateSession, WelcomePage::class.java))
                            } else {
                                startActivity(Intent(this@InitiateSession, TormeLioMainActivity::class.java))
                            }
                            finish()
                        } else {
                            Log.e("API TOKEN", "Error")
                        }
                    } catch (ex : Exception) {
                        val txtStatus : TextView = findViewById(R.id.txtStatus)
                        txtStatus.text = ex.message
                        ex.printStackTrace()
                    }
                }
            }
        })
    }
}
