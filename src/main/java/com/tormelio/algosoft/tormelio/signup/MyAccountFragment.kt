/*
 * Fills a single text view once, when the view is created: a logged-in user sees the customer
 * parsed from Prefs followed by the stored address, anyone else a prompt. Since nothing updates
 * the text later, a login made while the view exists appears only once the view is built again.
 */
package com.tormelio.algosoft.tormelio.signup

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.gson.Gson
import com.tormelio.algosoft.tormelio.Constants
import com.tormelio.algosoft.tormelio.R
import com.tormelio.algosoft.tormelio.beans.CustomerObj
import com.pixplicity.easyprefs.library.Prefs

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * The Account tab: the customer that LoginScreen stored and the saved address. A guest is asked to
 * log in or sign up.
 */
class MyAccountFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_my_account, container, false)
        val txtAccount = v.findViewById<TextView>(R.id.txtAccount)
        if (Prefs.getBoolean(Constants.PREFS_LOGGED_IN, false)) {
            // Without stored data the "{}" default parses to a CustomerObj whose fields are all
            // null, and the template below prints null for each of them.
            val customer = Gson().fromJson(Prefs.getString(Constants.PREFS_CUSTOMER_DATA, "{}"), CustomerObj::class.java)
            // Name, email and phone each on their own line, then a blank line and the address as
            // stored, which may itself span lines; a missing address adds nothing.
            txtAccount.text = "${customer.firstname} ${customer.lastname}\n${customer.email}\n${customer.telephone}\n\n" +
                    Prefs.getString(Constants.ADDRESS, "")
        } else {
            txtAccount.text = "Please login or signup to access your account"
        }
        return v
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MyAccountFragment().apply {
                // Both strings go into the arguments bundle; onCreateView doesn't read them.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
