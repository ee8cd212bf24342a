/*
 * Inflates the phone form and hands its content to the host through strPhone; the fragment sends
 * nothing itself, so the host decides when the number is read.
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
 * Signup step 1: the phone number. Its button calls SignupActivity.onMobileVerifyClicked.
 */
class MobileNumberVerifyFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mobile_number_verify, container, false)
    }

    /**
     * Reads the field afresh on each access; view!! throws when called before onCreateView or
     * after the view is destroyed.
     */
    val strPhone: String
        get() = view!!.findViewById<EditText>(R.id.txtPhone).text.toString()

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MobileNumberVerifyFragment().apply {
                // Both strings go into the arguments bundle, which Android keeps across the
                // fragment's re-creation.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
