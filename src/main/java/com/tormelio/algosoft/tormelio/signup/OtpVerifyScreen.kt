/*
 * Inflates the OTP form and exposes the typed code through otpText; checking the code is left to
 * the host that reads it.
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
 * Signup step 2: the OTP sent to the phone. Its button calls SignupActivity.onOtpVerifyClicked.
 */
class OtpVerifyScreen : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_otp_verify_screen, container, false)
    }

    /**
     * Reads the field afresh on each access; view!! throws when called before onCreateView or
     * after the view is destroyed.
     */
    val otpText: String
        get() = view!!.findViewById<EditText>(R.id.txtOtp).text.toString()

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            OtpVerifyScreen().apply {
                // Both strings go into the arguments bundle, which Android keeps across the
                // fragment's re-creation.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
