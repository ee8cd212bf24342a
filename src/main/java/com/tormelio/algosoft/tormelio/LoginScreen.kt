/*
 * Sends the entered email and password, together with a fixed API user and the app's key string,
 * to the login route. On success it stores the returned customer record, its id and a logged-in
 * flag in Prefs. The next screen depends on whether a category was chosen earlier:
 * TormeLioMainActivity if so, CategoryChoiceActivity if not. signUp, goback and login take a View,
 * the signature Android needs for a layout's android:onClick handlers, and the first two each open
 * another screen and finish this one.
 */
package com.tormelio.algosoft.tormelio

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Toast

import com.google.gson.JsonObject
import com.koushikdutta.async.future.Future
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.pixplicity.easyprefs.library.Prefs

class LoginScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_screen)
    }

    fun signUp(v: View) {
        startActivity(Intent(this, SignupActivity::class.java))
        finish()
    }

    fun goback(v: View) {
        startActivity(Intent(this, WelcomePage::class.java))
        finish()
    }

    fun login(v : View) {
        val txtEmail : TextInputEditText = findViewById(R.id.email)
        val strEmail = txtEmail.text.toString()
        val txtPassword : TextInputEditText = findViewById(R.id.password)
        val strPassword = txtPassword.text.toString()

        // Both fields must be non-empty, though whitespace alone still passes; otherwise only a
        // toast is shown and no request is sent.
        if (strEmail.length>0 && strPassword.length>0) {
            // The dialog is indeterminate and not cancelable, so it blocks input until the
            // callback cancels it.
            val pd = ProgressDialog.show(this, "My Arnab", "Logging in", true, false)
            val futureJson : Future<JsonObject> = Ion.with(this)
                    .load(ApiRoutes.login())
                    .setBodyParameter("user", "apiuser")
                    .setBodyParameter("key",getString(R.string.api_key))
                    .setBodyParameter("email", strEmail)
                    .setBodyParameter("password", strPassword)
                    .asJsonObject()

            futureJson.setCallback(object : FutureCallback<JsonObject> {
                override fun onCompleted(e: Exception?, result: JsonObject?) {
                    // Cancelled before any branch so the dialog goes away on every outcome, error
                    // or not.
                    pd.cancel()
                    if (e != null) {
                        Log.e("API TOKEN", e.toString())
                        Toast.makeText(this@LoginScreen, "Failed to connect to server", Toast.LENGTH_SHORT).show()
                    }

                    else {
                        try {
                            val status = result!!.get("status").asString
                            // Only the exact value "success" logs the user in; any other status
                            // leaves the form filled in for another try.
                            if (status.contentEquals("success")) {
                                Toast.makeText(this@LoginScreen, "Login successful", Toast.LENGTH_SHORT).show()
                                val jsonObject = result.get("customer").asJsonObject
                                val customer_id = jsonObject.get("customer_id").asString;
                                // The whole customer object is stored as JSON text;
                                // TormeLioMainActivity parses it back to fill the drawer header
                                // with firstname, lastname and email.
                                Prefs.putString(Constants.PREFS_CUSTOMER_DATA, "" + jsonObject)
                                Prefs.putString(Constants.PREFS_CUSTOMER_ID, customer_id);
                                Prefs.putBoolean(Constants.PREFS_LOGGED_IN,true)

                                if (Prefs.getBoolean(Constants.PREFS_CATEGORY_SELECTED, false)) {
                                    startActivity(Intent(this@LoginScreen, TormeLioMainActivity::class.java))
                                } else {
                                    startActivity(Intent(this@LoginScreen, CategoryChoiceActivity::class.java))
                                }
                                finish()
                            } else {
                                Toast.makeText(this@LoginScreen, "Failed to login.", Toast.LENGTH_SHORT).show()
                            }
                        } catch (ex : Exception) {
                            // Reached when the result is null, when status, customer or
                            // customer_id is missing, or when one of those values has the wrong
                            // JSON type.
                            Toast.makeText(this@LoginScreen, "Error response from server. Please try later.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })

        } else {
            Toast.makeText(this, "Please enter your email and password", Toast.LENGTH_SHORT).show()
        }

    }
}
