/*
 * Hosts a single CartFragment that fills the activity's content view, created with the mode
 * "activity" and an empty second argument.
 */
package com.tormelio.algosoft.tormelio

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * The cart in an activity of its own, opened by ProductDetails for a result. In the "activity"
 * mode Browse closes it with RESULT_CANCELED.
 */
class ViewCart : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On re-creation the fragment manager restores the existing fragment, so replacing it
        // again would build a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, CartFragment.newInstance("activity", "")).commit()
        }
    }
}
