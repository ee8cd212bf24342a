package com.tormelio.algosoft.tormelio

/**
 * Bundle keys are private to this file, so CartFragment can reuse the same names.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
