/*
 * Supplies a ViewPager with one BannerItemFragment per element of the banner JsonArray, built from
 * each element's "title" and "image" strings.
 */
package com.tormelio.algosoft.tormelio.main

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.google.gson.JsonArray
import com.tormelio.algosoft.tormelio.BannerItemFragment

class SliderPagerAdapter( supportFragmentManager: FragmentManager?, banners: JsonArray) :
    FragmentStatePagerAdapter(supportFragmentManager) {

    private var bannerList: JsonArray? = banners

    override fun getItem(position: Int): Fragment {
        // An element missing "title" or "image" throws when its page is created.
        val json = bannerList?.get(position)!!.asJsonObject;
        return BannerItemFragment.newInstance(json.get("title")!!.asString, json.get("image")!!.asString)

    }

    override fun getCount(): Int {
        return bannerList?.size()!!
    }


}
