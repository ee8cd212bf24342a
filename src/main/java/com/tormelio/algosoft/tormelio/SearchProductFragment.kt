/*
 * Runs a product search screen: submitting a query in the SearchView calls the search API through
 * Ion and shows the parsed products in a RecyclerView. Tapping a product opens ProductDetails with
 * its id. onCreateView must create productsAdapter before it calls setupSearch, because
 * setupSearch attaches the adapter to the list and loadProducts later fills it. The search request
 * shows a blocking progress dialog and removes it in the callback whether the call succeeds or
 * fails. The newInstance factory stores two strings in the arguments Bundle, and onCreate reads
 * them back into param1 and param2.
 */
package com.tormelio.algosoft.tormelio

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Toast

import com.google.gson.Gson
import com.koushikdutta.ion.Ion
import com.tormelio.algosoft.tormelio.beans.ResponseAllProducts

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [SearchProductFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class SearchProductFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * This is assigned only in onCreateView, so reading it earlier, for example from a callback
     * that fires before the view exists, throws UninitializedPropertyAccessException.
     */
    private lateinit var productsAdapter: ProductListAdapter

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
        val view = inflater.inflate(R.layout.fragment_search_product, container, false)
        productsAdapter = ProductListAdapter()
        // Item taps arrive through onItemSelected. The adapter's id is passed on as the product
        // id, and onNothingSelected does nothing.
        productsAdapter.setOnClicked(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val intent = Intent(context, ProductDetails::class.java)
                // The numeric id is sent as a String extra, so an id of 42 reaches ProductDetails
                // as "42" under the key "product_id".
                intent.putExtra("product_id", id.toString())
                startActivity(intent)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        })
        setupSearch(view)
        return view
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment SearchProductFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                SearchProductFragment().apply {
                    // Values kept in the arguments Bundle are restored when the system recreates
                    // the fragment, which is why onCreate reads them there and not from
                    // constructor parameters.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }

    private fun setupSearch(view: View) {
        view.findViewById<SearchView>(R.id.searchView).setQueryHint("Search for products")
        view.findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {

                // Only submitting the query starts a request. onQueryTextChange does nothing, so
                // typing alone never contacts the server.
                loadProducts(query!!)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                return false
            }

        })
        view.findViewById<RecyclerView>(R.id.rcViewSearch).layoutManager = LinearLayoutManager(activity!!)
        view.findViewById<RecyclerView>(R.id.rcViewSearch).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.rcViewSearch).adapter = productsAdapter
        view.findViewById<SearchView>(R.id.searchView).requestFocus()
        // The view is expanded and focused right away so the user can start typing without first
        // tapping the search icon.
        view.findViewById<SearchView>(R.id.searchView).onActionViewExpanded()


    }

    private fun loadProducts(searchText: String) {
        // The dialog is indeterminate and cannot be cancelled (the true and false arguments), so
        // it stays until the callback cancels it.
        val pd = ProgressDialog.show(activity, "Searching products", "Please wait", true, false)
        // The request URL carries the API token and the search text, and the "user" and "key"
        // values are sent as body parameters, with the key read from a string resource.
        Ion.with(this)
                .load(ApiRoutes.searchProducts(TormeLio.apiToken, searchText))
                .setBodyParameter("user", "apiuser")
                .setBodyParameter("key", getString(R.string.api_key))
                .asJsonObject()
                .setCallback { e, result ->
                    pd.cancel()
                    if (e != null) {
                        Log.e("API TOKEN", "${e.toString()}")
                        Toast.makeText(activity, "Failed to connect to server", Toast.LENGTH_SHORT).show()
                    } else {
                        try {
                            // Any exception while mapping the JSON is caught below and shown as a
                            // toast. A response whose products field is null leaves the adapter
                            // unchanged, so the previous results stay on screen.
                            val products = Gson().fromJson(result, ResponseAllProducts::class.java)
                            if (products.products != null) {
                                productsAdapter.setProducts(products.products)
                            }
                        } catch (ex: Exception) {
                            Toast.makeText(activity, "Error response from server. Please try later.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
    }

}
