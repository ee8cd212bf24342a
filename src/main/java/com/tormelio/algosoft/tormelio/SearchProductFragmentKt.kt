@file:JvmName("SearchProductFragmentKt")

package com.tormelio.algosoft.tormelio

/**
 * These keys are shared by newInstance and onCreate. Both sides must use the same strings for the
 * arguments to round-trip.
 */
internal const val ARG_PARAM1 = "param1"
internal const val ARG_PARAM2 = "param2"
