/*
 * Builds a banner page from two string arguments. newInstance stores the title under ARG_PARAM1
 * and the image name under ARG_PARAM2 in the fragment's arguments bundle. onCreateView reads them
 * back while inflating: it sets the title text and gives Glide a path made by appending the image
 * name to Constants.IMAGE_ROUTE.
 */
package com.tormelio.algosoft.tormelio

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * One page of the home banner slider: the banner's image under Constants.IMAGE_ROUTE and its
 * title.
 */
class BannerItemFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_banner_item, container, false)
        view.findViewById<TextView>(R.id.bannerTitle).text = arguments?.getString(ARG_PARAM1)
        Glide.with(this).load(Constants.IMAGE_ROUTE + arguments?.getString(ARG_PARAM2)).into(view.findViewById<ImageView>(R.id.bannerImage))
        return view
    }

    companion object {
        @JvmStatic
        fun newInstance(title: String, image: String) =
            BannerItemFragment().apply {
                // The values travel in the arguments bundle rather than in fields, so Android
                // restores them when it recreates the fragment.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, title)
                    putString(ARG_PARAM2, image)
                }
            }
    }
}
