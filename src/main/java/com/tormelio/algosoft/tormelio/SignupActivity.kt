/*
 * Runs a three-step sign-up in one fragment container: phone entry, one-time code check, then
 * profile details. Each step swaps in the next fragment only when the server's JSON reply has
 * "status" equal to "success". The public handlers that take a View read input from whichever
 * fragment is first in the fragment manager, so they only work when called in step order. The
 * phone number is saved to shared preferences in the first step, and the later two requests read
 * it back from there. Each request shows a non-cancelable progress dialog, and the callback closes
 * it before handling the outcome.
 */
package com.tormelio.algosoft.tormelio

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Toast

import com.koushikdutta.ion.Ion
import com.tormelio.algosoft.tormelio.signup.MobileNumberVerifyFragment
import com.tormelio.algosoft.tormelio.signup.OtpVerifyScreen
import com.tormelio.algosoft.tormelio.signup.ProfileSetup
import com.pixplicity.easyprefs.library.Prefs

class SignupActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        // Because this uses replace, the phone step takes over the container on every creation,
        // including when a restored fragment is already there.
        startCreateAccountFragment()
    }

    /**
     * Finishing this activity keeps it off the back stack once the welcome screen is open.
     */
    fun goback(v: View) {
        startActivity(Intent(this@SignupActivity, WelcomePage::class.java))
        finish()
    }

    private fun startCreateAccountFragment() {
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, MobileNumberVerifyFragment.newInstance("", ""))
                .commit()
    }

    fun onMobileVerifyClicked(v: View) {
        // The cast throws ClassCastException if the first fragment is not the phone step.
        val mobileFragment = supportFragmentManager.fragments[0] as MobileNumberVerifyFragment
        Log.e("API KEY", mobileFragment.strPhone)
        val pd = ProgressDialog.show(this@SignupActivity, "TormeLio", "Sending OTP", true, false)
        Log.e("API TOKEN", ApiRoutes.sendOtp())

        // The number is stored before the request runs, so it changes even when sending the code
        // fails.
        Prefs.putString(Constants.PREFS_PHONE, mobileFragment.strPhone)

        // Posts user, key and phone as form body fields, and Ion calls the callback once the
        // request completes.
        Ion.with(this@SignupActivity)
                .load(ApiRoutes.sendOtp())
                .setBodyParameter("user", "apiuser")
                .setBodyParameter("key", getString(R.string.api_key))
                .setBodyParameter("phone", mobileFragment.strPhone)
                .asJsonObject()
                .setCallback { e, result ->
                    pd.cancel()
                    // When e is set, result is never read; the server reply is parsed only in the
                    // else branch.
                    if (e != null) {
                        Log.e("API TOKEN", "" + e.toString())
                        Toast.makeText(this, "Failed to connect to server", Toast.LENGTH_SHORT).show()
                    } else {
                        try {
                            // If "status" is missing, get returns null and the access throws, so
                            // the catch below shows the generic server-error toast.
                            val strStatus = result.get("status").asString!!
                            // Any status other than exactly "success", including a different
                            // letter case, counts as a failure.
                            if (strStatus == "success") {
                                supportFragmentManager.beginTransaction()
                                        .replace(R.id.fragmentContainer, OtpVerifyScreen.newInstance("", ""))
                                        .commit()

                            } else {
                                Toast.makeText(this, "Failed to send OTP.", Toast.LENGTH_SHORT).show()
                            }
                        } catch (ex: Exception) {
                            Toast.makeText(this, "Error response from server. Please try later.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
    }

    fun onOtpVerifyClicked(v: View) {
        // Same first-fragment cast as the phone step: it fails unless the code screen is showing.
        val otpVerifyScreen = supportFragmentManager.fragments[0] as OtpVerifyScreen
        val pd = ProgressDialog.show(this@SignupActivity, "My Arnab", "Verifying OTP", true, false)
        Ion.with(this@SignupActivity)
                .load(ApiRoutes.verifyOtp())
                .setBodyParameter("user", "apiuser")
                .setBodyParameter("key", getString(R.string.api_key))
                .setBodyParameter("phone", Prefs.getString(Constants.PREFS_PHONE, ""))
                .setBodyParameter("otp", otpVerifyScreen.otpText)
                .asJsonObject()
                .setCallback { e, result ->
                    pd.cancel()
                    if (e != null) {
                        Log.e("API TOKEN", "" + e.toString())
                        Toast.makeText(this, "Failed to connect to server", Toast.LENGTH_SHORT).show()
                    } else {
                        try {
                            // Parsed the same way as the send-code reply, so a missing status
                            // field ends in the catch.
                            val strStatus = result.get("status").asString!!
                            if (strStatus == "success") {
                                supportFragmentManager.beginTransaction()
                                        .replace(R.id.fragmentContainer, ProfileSetup.newInstance("", ""))
                                        .commit()

                            } else {
                                Toast.makeText(this, "Failed to verify OTP.", Toast.LENGTH_SHORT).show()
                            }
                        } catch (ex: Exception) {
                            Toast.makeText(this, "Error response from server. Please try later.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
    }

    fun onProfileSetupClicked(v: View) {
        val profileSetup = supportFragmentManager.fragments[0] as ProfileSetup

        // Stops without a request when any of the three fields is null or empty.
        if (isNullOrEmpty(profileSetup.strCustomerName) ||
                isNullOrEmpty(profileSetup.strEmail) ||
                isNullOrEmpty(profileSetup.strPassword)) {
            Toast.makeText(this, "Please complete your profile", Toast.LENGTH_SHORT).show()
        } else {
            val pd = ProgressDialog.show(this@SignupActivity, "My Arnab", "Creating account", true, false)
            // First word is the first name; the remaining words form the last name
            val strName: List<String> = profileSetup.strCustomerName.trim().split(Regex(" +"))
            // A name of only spaces passes the check above but trims to "", so the split gives
            // [""] and an empty first name.
            val strFirstname = strName[0]
            var strLastname = ""
            // Example: "Ann Mary Lee" gives firstname "Ann" and lastname "Mary Lee". A single word
            // "Ann" gives lastname "". Consecutive spaces count as one.
            if (strName.size >= 2) {
                for (i in 1..strName.size - 1) {
                    // Each word after the first gets a trailing space, and trim() removes the last
                    // one when the field is sent.
                    strLastname = strLastname + strName[i] + " "
                }
            }
            Ion.with(this@SignupActivity)
                    .load(ApiRoutes.registerAccount())
                    .setBodyParameter("user", "apiuser")
                    .setBodyParameter("key", getString(R.string.api_key))
                    .setBodyParameter("telephone", Prefs.getString(Constants.PREFS_PHONE, ""))
                    .setBodyParameter("firstname", strFirstname)
                    .setBodyParameter("lastname", strLastname.trim())
                    .setBodyParameter("email", profileSetup.strEmail)
                    .setBodyParameter("password", profileSetup.strPassword)
                    .setBodyParameter("confirm", profileSetup.strPassword)
                    .setBodyParameter("newsletter", "0")
                    .setBodyParameter("agree", "1")
                    .setBodyParameter("customer_group_id", "1")
                    .asJsonObject()
                    .setCallback { e, result ->
                        pd.cancel()
                        // The failure handling is the same as in the two earlier steps: connection
                        // errors, non-success status and unreadable replies each get their own
                        // toast.
                        if (e != null) {
                            Log.e("API TOKEN", "" + e.toString())
                            Toast.makeText(this, "Failed to connect to server", Toast.LENGTH_SHORT).show()
                        } else {
                            try {
                                val strStatus = result.get("status").asString!!
                                if (strStatus == "success") {
                                    Toast.makeText(this, "Registration successful", Toast.LENGTH_SHORT).show()
                                    // On success, the app opens the launch screen and finishes
                                    // this activity.
                                    startActivity(Intent(this@SignupActivity, LaunchScreen::class.java))
                                    finish()
                                } else {
                                    Toast.makeText(this, "Failed to register.", Toast.LENGTH_SHORT).show()
                                }
                            } catch (ex: Exception) {
                                Toast.makeText(this, "Error response from server. Please try later.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
        }
    }

    private fun isNullOrEmpty(str: String?): Boolean {
        // Returns true only for null or zero-length strings, so a value of only spaces counts as
        // filled in.
        return (str == null || (str.length <= 0) || str == "")
    }
}
