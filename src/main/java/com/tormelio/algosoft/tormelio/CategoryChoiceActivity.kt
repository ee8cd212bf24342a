package com.tormelio.algosoft.tormelio

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class CategoryChoiceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_choice)

        // Forwards at once and finishes, so back from the main screen does not return here.
        val intent = Intent(this, TormeLioMainActivity::class.java)
        startActivity(intent)
        finish()
    }
}
