/*
 * Collects a bank account's name, number, bank name and IFSC code and returns them to the calling
 * activity. onRefund first runs validate. If all four fields are filled, it joins them into one
 * multi-line text, returns it under "bank_data" with RESULT_OK and finishes; otherwise it shows a
 * toast and the screen stays open. The up arrow returns RESULT_CANCELED instead.
 */
package com.tormelio.algosoft.tormelio

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast

class BankAccountDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_account_details)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    fun onRefund(v: View) {
        if (validate()) {
            val data = Intent()
            // The text lists name, number, bank and IFSC in that order, one "Label: value" per
            // line. The caller receives it as a single string, not as separate extras.
            val dataText = String.format(
                "Account Name: %s\nAccount Number: %s\nBank Name: %s\nIFSC Code: %s",
                this.findViewById<EditText>(R.id.acName).text.toString(),
                this.findViewById<EditText>(R.id.acNo).text.toString(),
                this.findViewById<EditText>(R.id.bankName).text.toString(),
                this.findViewById<EditText>(R.id.ifscCode).text.toString()
            )
            data.putExtra("bank_data", dataText)
            setResult(Activity.RESULT_OK, data)
            finish()
        } else {
            Toast.makeText(this, "Pleas eenter the form properly.", Toast.LENGTH_SHORT).show()

        }
    }

    /**
     * length() counts characters, so a field holding only spaces passes. Each of the four fields
     * needs at least one character.
     */
    fun validate(): Boolean {
        return findViewById<EditText>(R.id.acName).length() > 0
                && findViewById<EditText>(R.id.bankName).length() > 0
                && findViewById<EditText>(R.id.acNo).length() > 0
                && findViewById<EditText>(R.id.ifscCode).length() > 0
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // item must be non-null. Only the home (up) arrow sets RESULT_CANCELED before going back.
        // Every item still reaches super below.
        if (item!!.itemId == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED)
            super.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

}
