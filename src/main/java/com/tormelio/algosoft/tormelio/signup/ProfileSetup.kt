/*
 * Inflates the profile form and exposes its three fields as strings for the host to read when the
 * account is created; nothing is validated or sent here.
 */
package com.tormelio.algosoft.tormelio.signup

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.tormelio.algosoft.tormelio.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Signup step 3: name, email and password. Its button calls SignupActivity.onProfileSetupClicked.
 */
class ProfileSetup : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile_setup, container, false)
    }

    /**
     * Each getter reads its field afresh and throws through view!! when no view exists. The name
     * comes back whole, as typed, and nothing here splits it.
     */
    val strCustomerName: String
        get() = view!!.findViewById<EditText>(R.id.txtName).text.toString()

    val strEmail: String
        get() = view!!.findViewById<EditText>(R.id.txtEmail).text.toString()

    val strPassword: String
        get() = view!!.findViewById<EditText>(R.id.txtPassword).text.toString()

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ProfileSetup().apply {
                // Both strings go into the arguments bundle, which Android keeps across the
                // fragment's re-creation.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
