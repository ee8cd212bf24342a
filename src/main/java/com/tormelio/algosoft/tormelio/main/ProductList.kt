/*
 * Shows a rotating banner slider above a product list filtered by category tabs, all fetched from
 * the server with Ion POST requests that send "user" and "key" body parameters. onCreateView
 * starts the banner request and then the category request. The category callback builds the tabs,
 * attaches the tab listener and calls initView, which creates productsAdapter and loads every
 * product. After that, each tab selection goes through onCategoryChanged to loadProducts, whose
 * callback fills productsAdapter. Rotation runs on bannerRotationHandler every 5000 ms: the banner
 * callback and onResume start it, and onPause removes it.
 */
package com.tormelio.algosoft.tormelio.main

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.tormelio.algosoft.tormelio.ApiRoutes
import com.tormelio.algosoft.tormelio.TormeLio
import com.tormelio.algosoft.tormelio.ProductDetails
import com.tormelio.algosoft.tormelio.ProductListAdapter
import com.tormelio.algosoft.tormelio.R
import com.tormelio.algosoft.tormelio.beans.ResponseAllCategories
import com.tormelio.algosoft.tormelio.beans.ResponseAllProducts
import com.tormelio.algosoft.tormelio.beans.ResponseCategory
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator

/**
 * Bundle keys that newInstance writes and onCreate reads back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [ProductList.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class ProductList : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Holds the banner count from the last successful banner response and stays 0 until then. It
     * gives the rotation its last index and gates onResume and onPause.
     */
    private var bannersCount  : Int = 0
    /**
     * Runnables posted here run on the looper of the thread that constructed the fragment.
     */
    private var bannerRotationHandler = Handler()
    /**
     * Assigned in onCreateView after populateSlider starts its request. The banner callback posts
     * it, so it relies on that callback running after the assignment.
     */
    private lateinit var  bannerRotation  : Runnable
    /**
     * Null until the categories response is parsed; index i corresponds to tab i + 1.
     */
    private var categories : List<ResponseCategory>? = null
    /**
     * Set only by initView; loadProducts' callback writes into it.
     */
    lateinit var productsAdapter: ProductListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view : View =  inflater.inflate(R.layout.fragment_product_list, container, false)
        // The banner request runs independently of the category request below, so either may
        // finish first.
        populateSlider(view)
        bannerRotation = Runnable {
            // Advances one page and wraps to the first after the last. With bannersCount 3 the
            // pages go 0, 1, 2, 0. With 0 banners the test is 0 < -1, which is false, so it stays
            // on page 0. Each run posts itself again, giving an endless chain until
            // removeCallbacks.
            if (view.findViewById<ViewPager>(R.id.sliderViewPager).currentItem  < bannersCount -1)
                view.findViewById<ViewPager>(R.id.sliderViewPager).setCurrentItem(view.findViewById<ViewPager>(R.id.sliderViewPager).currentItem + 1)
            else
                view.findViewById<ViewPager>(R.id.sliderViewPager).setCurrentItem(0)
            bannerRotationHandler.postDelayed(bannerRotation,5000)
        }
        // The API token goes in the URL, and the credentials go in the body.
        Ion.with(this)
            .load(ApiRoutes.getCategories(TormeLio.apiToken))
            .setBodyParameter("user", "apiuser")
            .setBodyParameter("key", getString(R.string.api_key))
            .asJsonObject()
            .setCallback(object : FutureCallback<JsonObject> {
                override fun onCompleted(e: Exception?, jsonObject: JsonObject?) {
                    // A null exception only means the request completed; the body may still lack
                    // the expected fields.
                    if (e == null){
                        Log.e("API TOKEN", jsonObject?.toString())
                        try {
                            Log.e("API TOKEN", "Before printing response")
                            // The categories sit under the "success" object, which is serialized
                            // back to text and parsed again. A missing "success" key throws, and
                            // the catch below leaves the tabs unbuilt and shows the error toast.
                            val json = Gson().toJson(jsonObject!!.get("success")!!.asJsonObject)
                            Log.e("API TOKEN", "Response $json")
                            val jsonCategories : ResponseAllCategories = Gson().fromJson(json, ResponseAllCategories::class.java)
                            // Added as selected before any listener is attached, so no load starts
                            // here; initView triggers the first load instead.
                            view.findViewById<TabLayout>(R.id.tabs).addTab(view.findViewById<TabLayout>(R.id.tabs).newTab().setText("All Category"),true)
                            categories = jsonCategories.categories
                            // Tabs follow the server's order, which keeps tab position minus one
                            // aligned with the categories index.
                            for (category in jsonCategories.categories){
                                view.findViewById<TabLayout>(R.id.tabs).addTab((view.findViewById<TabLayout>(R.id.tabs)).newTab().setText(category.name))
                            }
                            view.findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
                                override fun onTabReselected(p0: TabLayout.Tab?) {
                                }

                                override fun onTabUnselected(p0: TabLayout.Tab?) {

                                }

                                // onTabReselected is empty, so tapping the current tab again does
                                // not reload.
                                override fun onTabSelected(p0: TabLayout.Tab?) {
                                    // the first tab is "All Category", so tab positions are shifted by one
                                    onCategoryChanged(p0?.position!! - 1)
                                }
                            })
                            // Called only after the tabs and listener exist, so the initial load
                            // of all products shows under the already selected first tab.
                            initView(view)

                        }catch (ex: Exception){
                            Log.e("API TOKEN", "Error " + ex.message)
                            ex.printStackTrace()
                            Toast.makeText(activity, "Error response from server. Please try later.", Toast.LENGTH_SHORT).show()
                        }
                    }
                    else{
                        // On this path initView never runs, so the list gets no adapter and no
                        // tabs appear.
                        Toast.makeText(activity, "Failed to connect to server", Toast.LENGTH_SHORT).show()
                    }
                }

            })

        return view
    }

    override fun onResume() {
        // Rotation is posted only once banners have loaded; onPause removes it so the slider stops
        // while the fragment is paused. A chain already posted is replaced, so only one runs.
        if (bannersCount > 0) {
            bannerRotationHandler.removeCallbacks(bannerRotation)
            bannerRotationHandler.postDelayed(
                bannerRotation,
                5000
            )
        }
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Stops the pending rotation so the slider does not advance while the fragment is paused.
        if (bannersCount > 0) {
            bannerRotationHandler.removeCallbacks(bannerRotation)
        }
    }

    /**
     * Reads the banners from the "products" array inside "success" and hands them to
     * SliderPagerAdapter. It links the dots indicator to the pager, then starts a single rotation
     * chain. Any parse failure shows the error toast and leaves bannersCount unchanged.
     */
    private fun populateSlider(view: View) {
        Ion.with(this)
            .load(ApiRoutes.getBanners())
            .setBodyParameter("user", "apiuser")
            .setBodyParameter("key", getString(R.string.api_key))
            .asJsonObject()
            .setCallback(object : FutureCallback<JsonObject> {
                override fun onCompleted(e: Exception?, result: JsonObject?) {
                    if (e != null){
                        Log.e("API TOKEN", "PRODUCTS RETRIEVED: " + e.toString())
                        Toast.makeText(activity, "Failed to connect to server", Toast.LENGTH_SHORT).show()
                    }else {
                        try {
                            // If "success" is missing, getAsJsonObject returns null and the next
                            // call throws; the catch below handles it.
                            val bannersList = result!!.getAsJsonObject("success").getAsJsonArray("products")

                            // Set before the rotation starts so the runnable wraps at the new
                            // size.
                            bannersCount = bannersList.size()
                            view.findViewById<ViewPager>(R.id.sliderViewPager).adapter =
                                SliderPagerAdapter(activity?.supportFragmentManager, bannersList)
                            view.findViewById<WormDotsIndicator>(R.id.spring_dots_indicator)
                                .setViewPager(view.findViewById(R.id.sliderViewPager))
                            // Removing before posting keeps a single chain even if onResume
                            // already started one.
                            bannerRotationHandler.removeCallbacks(bannerRotation)
                            bannerRotationHandler.postDelayed(bannerRotation,5000)
                        } catch (ex: Exception) {
                            Toast.makeText(
                                activity,
                                "Error response from server. Please try later.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            })
    }

    /**
     * Position -1 means all categories and maps to id 0. Otherwise the position indexes
     * categories, so tab 3 gives position 2 and categories[2]. A null list or a non-numeric
     * categoryId throws here, outside any catch.
     */
    internal fun onCategoryChanged(position: Int){
        if (position == -1){
            loadProducts(0)
        }else {
            val categoryId : String = categories?.get(position)!!.categoryId
            loadProducts(categoryId.toLong())
        }
    }
    /**
     * Blocks input with a non-cancelable dialog while it fetches. The category id goes both in the
     * URL and in the "path" body parameter. The whole response object is parsed, unlike the
     * categories response, which is unwrapped from "success".
     */
    private fun loadProducts(categoryId: Long){
        val pd = ProgressDialog(activity)
        pd.setMessage("Please wait")
        pd.setCancelable(false)
        pd.show()

        Ion.with(this)
            .load(ApiRoutes.getProductsByCategoryId(TormeLio.apiToken, categoryId.toString()))
            .setBodyParameter("user", "apiuser")
            .setBodyParameter("key", getString(R.string.api_key))
            .setBodyParameter("path", categoryId.toString())
            .asJsonObject()
            .setCallback(object : FutureCallback<JsonObject> {
                override fun onCompleted(e: Exception?, result: JsonObject?) {
                    // Cancelled first so the dialog closes on success, network error and parse
                    // error alike.
                    pd.cancel()
                    if (e != null){
                        Log.e("API TOKEN", "PRODUCTS RETRIEVED: " + e.toString())
                        Toast.makeText(activity, "Failed to connect to server", Toast.LENGTH_SHORT).show()
                    }else {

                        try {
                            val products : ResponseAllProducts = Gson().fromJson(result, ResponseAllProducts::class.java)
                            // A response without a products list leaves the adapter showing
                            // whatever it held before.
                            products.products?.let {
                                productsAdapter.setProducts(it)
                            }
                        } catch (ex: Exception) {
                            Toast.makeText(
                                activity,
                                "Error response from server. Please try later.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            })
    }

    /**
     * Builds a fresh adapter and attaches it to the RecyclerView, then loads all products through
     * onCategoryChanged(-1). activity!! throws if the fragment is not attached.
     */
    internal fun initView(v: View){


        productsAdapter = ProductListAdapter()
        productsAdapter.setOnClicked(object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val intent = Intent(context,ProductDetails::class.java)
                // The item id reaches ProductDetails as a String extra, not a Long.
                intent.putExtra("product_id",id.toString())
                startActivity(intent)
            }
        })
        v.findViewById<RecyclerView>(R.id.productList).apply {
            layoutManager = LinearLayoutManager(activity!!)
            v.findViewById<RecyclerView>(R.id.productList).setHasFixedSize(true)

            adapter = productsAdapter
        }
        onCategoryChanged(-1)

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment ProductList.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ProductList().apply {
                // These keys are the ones onCreate reads into param1 and param2.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
