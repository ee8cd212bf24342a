package com.tormelio.algosoft.tormelio

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity

class LaunchScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch_screen)

        val handler = Handler()
        val runnable : Runnable? = object : Runnable {
            override fun run() {
                startActivity(Intent(this@LaunchScreen,InitiateSession::class.java))
                finish()
            }
        }

        // The launch layout shows for 2000 ms before InitiateSession opens. Finishing keeps the
        // splash off the back stack.
        handler.postDelayed(runnable, 2000)
    }
}
