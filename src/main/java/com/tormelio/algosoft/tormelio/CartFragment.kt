package com.tormelio.algosoft.tormelio

/**
 * Private to this file, like the matching keys in BannerItemFragment.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
