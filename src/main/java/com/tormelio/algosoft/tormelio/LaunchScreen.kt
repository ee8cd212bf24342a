package com.tormelio.algosoft.tormelio

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity

class LaunchScreen : AppCompatActivity() {

    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch_screen)

        val runnable : Runnable? = object : Runnable {
            override fun run() {
                startActivity(Intent(this@LaunchScreen,InitiateSession::class.java))
                finish()
            }
        }

        // The launch layout shows for 2000 ms before InitiateSession opens. Finishing keeps the
        // splash off the back stack. Leaving the splash earlier cancels it.
        handler.postDelayed(runnable, 2000)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
