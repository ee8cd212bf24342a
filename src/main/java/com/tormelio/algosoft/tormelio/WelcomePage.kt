/*
 * Entry screen with three paths: login, sign-up, or skipping login. The first two finish this
 * screen as they leave it. Skipping sets a flag in preferences and then opens the main screen.
 */
package com.tormelio.algosoft.tormelio

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.pixplicity.easyprefs.library.Prefs

class WelcomePage : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_page)
    }

    fun onLoginPage(v: View) {
        startActivity(Intent(this@WelcomePage, LoginScreen::class.java))
        finish()
    }

    fun onSignupPage(v: View) {
        startActivity(Intent(this@WelcomePage, SignupActivity::class.java))
        finish()
    }

    fun skipLogin(v: View) {
        Prefs.putBoolean(Constants.PREFS_SKIPPED, true)
        // Unlike the other two handlers, this one does not call finish, so this screen stays on
        // the back stack.
        startActivity(Intent(this@WelcomePage, TormeLioMainActivity::class.java))
    }
}
