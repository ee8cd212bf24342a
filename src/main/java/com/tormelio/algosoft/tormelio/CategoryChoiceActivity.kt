package com.tormelio.algosoft.tormelio

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class CategoryChoiceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hosted CategoryListFragment lists the categories; a pick (or an earlier one) opens
        // the main screen and finishes this one, so back from the main screen does not return here.
        setContentView(R.layout.activity_category_choice)
    }
}
