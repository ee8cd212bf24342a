/*
 * Fragment that lists the current customer's orders. initView builds the RecyclerView around an
 * OrderListAdapter, shows the progress view, and posts to the orders route with the API token and
 * the stored customer id. The asynchronous callback swaps the progress view for the list, parses
 * the JSON body with Gson into an OrderResponseContainer and passes its orders to the adapter.
 * Arguments set by newInstance are unpacked in onCreate, which runs before onCreateView and
 * therefore before the request.
 */
package com.tormelio.algosoft.tormelio

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.gson.Gson
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.tormelio.algosoft.tormelio.beans.OrderResponseContainer
import com.pixplicity.easyprefs.library.Prefs
import kotlinx.android.synthetic.main.fragment_my_orders.view.*

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class MyOrders : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Created in initView before the request starts, so the callback always finds it initialized.
     */
    private lateinit var ordersAdapter: OrderListAdapter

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
        val v = inflater.inflate(R.layout.fragment_my_orders, container, false)
        initView(v)
        return v
    }

    private fun initView(v: View) {
        ordersAdapter = OrderListAdapter()
        // The list stays hidden behind the progress view until a response arrives.
        v.progress.visibility = View.VISIBLE
        v.rcViewOrders.visibility = View.GONE
        v.rcViewOrders.layoutManager = LinearLayoutManager(activity)
        v.rcViewOrders.setHasFixedSize(true)
        v.rcViewOrders.adapter = ordersAdapter
        // The customer id is read from Prefs twice with the same fallback, once for the route and
        // once as the customer_id body field, so both carry the same value.
        Ion.with(this)
                .load(ApiRoutes.getOrders(TormeLio.apiToken, Prefs.getString(Constants.PREFS_CUSTOMER_ID, "999999")))
                .setBodyParameter("user", "apiuser")
                .setBodyParameter("key", getString(R.string.api_key))
                .setBodyParameter("customer_id", Prefs.getString(Constants.PREFS_CUSTOMER_ID, "999999"))
                .asString()
                .setCallback(object : FutureCallback<String> {
                    override fun onCompleted(e: Exception?, result: String?) {
                        // On a transport error only a toast appears; the progress view stays shown
                        // and the list stays hidden.
                        if (e != null) {
                            Log.e("API TOKEN", e.toString())
                            Toast.makeText(activity!!, "Failed to connect to server", Toast.LENGTH_SHORT).show()
                        } else {
                            // The views are swapped before parsing, so a body that fails to parse
                            // still reveals the list, unchanged by this response, together with
                            // the error toast.
                            v.progress.visibility = View.GONE
                            v.rcViewOrders.visibility = View.VISIBLE
                            Log.e("API TOKEN", result)
                            try {
                                // Any exception thrown while parsing or inside setOrders is caught
                                // below and turned into a toast.
                                val responseContainer = Gson().fromJson<OrderResponseContainer>(result, OrderResponseContainer::class.java)
                                val list = responseContainer.orders
                                ordersAdapter.setOrders(list)
                            }catch (e: Exception){
                                Toast.makeText(this@MyOrders.activity, "Error response from server. Please try later.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                })
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                MyOrders().apply {
                    // The two strings travel in the arguments Bundle, which the framework keeps
                    // across fragment re-creation, and are read back in onCreate.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
