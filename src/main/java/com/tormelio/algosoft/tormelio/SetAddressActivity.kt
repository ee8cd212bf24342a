/*
 * Edits and stores the user's primary address as three fields: city, street and pincode. Prefs
 * holds the address as one newline-joined string together with a flag that marks it as set. On
 * creation the activity refills the fields from that string. It relabels the button when it was
 * launched with a "confirm" extra and seeds the pincode field with a fixed four-character prefix
 * that a TextWatcher keeps restoring. updateAddress saves the address and returns RESULT_OK, and
 * the back button returns RESULT_CANCELED, so the calling activity can tell the two outcomes
 * apart.
 */
package com.tormelio.algosoft.tormelio

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.pixplicity.easyprefs.library.Prefs

class SetAddressActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_address)
        supportActionBar!!.title = "Set Primary Address"

        if (Prefs.getBoolean(Constants.ADDRESS_IS_SET, false)) {
            //Ok the address is set
            val address = Prefs.getString(Constants.ADDRESS, "")
            if (address != null && address.length > 0) { //We have got the saved address
                // The string was joined with newlines in updateAddress, so "A\nB\nC" splits into
                // three entries. Any other line count leaves all three fields empty.
                val addressLines = address.lines()
                if (addressLines.size == 3) {
                    findViewById<EditText>(R.id.txtCity).setText(addressLines[0])
                    findViewById<EditText>(R.id.txtStreet).setText(addressLines[1])
                    findViewById<EditText>(R.id.txtPincode).setText(addressLines[2])
                }
            }
        }

        //Check if there is an intent to confirm and place order only
        try {
            val intent = intent!!
            // The extra defaults to false. Setting it to true only changes the button label;
            // saving works the same way.
            val confirm = intent.getBooleanExtra("confirm", false)
            if (confirm) {
                findViewById<Button>(R.id.btnConfirm).text = "Confirm and place order"
            }
        } catch (ex: Exception) {

        }
        if (findViewById<EditText>(R.id.txtPincode).text != null) {
            // An empty pincode field is given the fixed prefix, and the cursor is placed at index
            // 4, right after it, so typing appends digits.
            if (findViewById<EditText>(R.id.txtPincode).text.toString() == "") {
                findViewById<EditText>(R.id.txtPincode).setText("7216")
                findViewById<EditText>(R.id.txtPincode).setSelection(4)
            }
        } else {
            findViewById<EditText>(R.id.txtPincode).setText("7216")
            findViewById<EditText>(R.id.txtPincode).setSelection(4)
        }
        // Keep the fixed pincode prefix in the field
        findViewById<EditText>(R.id.txtPincode).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun onTextChanged(txt: CharSequence?, start: Int, before: Int, count: Int) {
                // Any edit that leaves fewer than four characters resets the field. For example,
                // deleting one digit from "7216" leaves three characters and restores "7216". The
                // setText call fires this listener again, but the new length of 4 ends the loop.
                if (findViewById<EditText>(R.id.txtPincode).length() < 4) {
                    findViewById<EditText>(R.id.txtPincode).setText("7216")
                    findViewById<EditText>(R.id.txtPincode).setSelection(4)
                }
            }

        })

    }

    override fun onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    fun updateAddress(view: View) {
        val city = findViewById<EditText>(R.id.txtCity).text.toString()
        val street = findViewById<EditText>(R.id.txtStreet).text.toString()
        val pincode = findViewById<EditText>(R.id.txtPincode).text.toString()

        // All three fields must be non-empty. Because of the pincode prefix, this test in practice
        // depends on city and street.
        if (city.length > 0 && street.length > 0 && pincode.length > 0) {
            //Those are validated, now join the address
            val address = "$city\n$street\n$pincode"
            Prefs.putBoolean(Constants.ADDRESS_IS_SET, true)
            Prefs.putString(Constants.ADDRESS, address)
            Toast.makeText(this, "Address updated successfully", Toast.LENGTH_SHORT).show()
            setResult(Activity.RESULT_OK)
            finish()

        } else { //Something wrong in the address
            Toast.makeText(this, "Please update your address", Toast.LENGTH_SHORT).show()
        }
    }
}
