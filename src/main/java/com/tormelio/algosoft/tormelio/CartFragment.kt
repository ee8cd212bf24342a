/*
 * Shows the server-side cart and turns it into an order. When the view is created it fetches the
 * cart, fills the totals labels and hands the products to CartItemListAdapter. A delete tap there
 * removes the item on the server and fetches the cart again. Checkout first requires a login and a
 * saved address, which the user confirms in SetAddressActivity. The RESULT_OK that comes back
 * starts eight requests, each sent only from the previous one's success callback, all sharing one
 * progress dialog. The browse button either closes the host activity or asks TormeLioMainActivity
 * to go home, depending on param1.
 */
package com.tormelio.algosoft.tormelio

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.tormelio.algosoft.tormelio.beans.CartProduct
import com.tormelio.algosoft.tormelio.beans.CustomerObj
import com.tormelio.algosoft.tormelio.beans.OrderObj
import com.tormelio.algosoft.tormelio.beans.ResponseCartObj
import com.pixplicity.easyprefs.library.Prefs

/**
 * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back into
 * param1 and param2.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class CartFragment : Fragment() {
    /**
     * The browse button reads this with !!, so the fragment must be created through newInstance.
     * The value "activity" selects the behaviour that finishes the host.
     */
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Arguments are read here, before onCreateView, so param1 is set by the time initView wires
     * the buttons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * Assigned in onCreateView before initView runs. Every later view lookup goes through it,
     * including those inside network callbacks, so those callbacks assume the view was created.
     */
    private lateinit var mainView: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mainView = inflater.inflate(R.layout.fragment_cart, container, false)
        // Must come after the assignment above, because initView and the cart fetch it starts both
        // read mainView.
        initView()
        return mainView
    }

    /**
     * 2000 is the request code checkout uses when an address is already saved. Only a RESULT_OK
     * from that screen starts the order. Any other code or result falls through to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
            checkoutCurrentOrder()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Created once per view in initView but attached to the RecyclerView only in populateCart. An
     * empty cart therefore leaves the list with no adapter.
     */
    lateinit var adapter: CartItemListAdapter
    private fun initView() {
        // Tells the list that its own size does not depend on the adapter's contents, so it can
        // skip a relayout when items change.
        mainView.findViewById<RecyclerView>(R.id.rcViewCart).setHasFixedSize(true)
        mainView.findViewById<RecyclerView>(R.id.rcViewCart).layoutManager = LinearLayoutManager(activity)
        adapter = CartItemListAdapter()
        mainView.findViewById<Button>(R.id.btnCheckout).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                // Checked first. A guest is sent to WelcomePage and the host activity is finished,
                // so after logging in the user comes back to a new screen, not to this cart.
                if(!Prefs.getBoolean(Constants.PREFS_LOGGED_IN,false)){
                    Toast.makeText(activity,
                        "Please login or signup to access your account",
                        Toast.LENGTH_SHORT).show()
                    startActivity(Intent(activity,WelcomePage::class.java))
                    activity?.finish()
                }else {
                    // With a saved address, the user confirms it in SetAddressActivity and the
                    // result comes back to onActivityResult. Without one, the same screen opens
                    // for entering an address, its result is not awaited, and checkout must be
                    // tapped again afterwards.
                    if (Prefs.getBoolean(Constants.ADDRESS_IS_SET, false)) {
                        var intent = Intent(activity, SetAddressActivity::class.java)
                        intent.putExtra("confirm", true)
                        // Calling the fragment's own startActivityForResult sends the reply to
                        // this fragment's onActivityResult, where the same 2000 is matched.
                        startActivityForResult(intent, 2000)
                    } else {
                        startActivity(Intent(activity, SetAddressActivity::class.java))
                    }
                }
            }

        })
        mainView.findViewById<Button>(R.id.btnBrowse).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                // "activity" means the cart has its own host activity. That activity ends with
                // RESULT_CANCELED, so its caller sees the cart closed without an order.
                if(param1!!.contentEquals("activity")){
                    activity!!.setResult(Activity.RESULT_CANCELED)
                    activity!!.finish()
                }else{
                    // Otherwise the host is expected to be TormeLioMainActivity. Any exception from
                    // the cast or from home() is swallowed, so the button then does nothing.
                    try {
                        (activity as TormeLioMainActivity).home()
                    }catch (e:Exception){
                    }
                }
            }

        })
        // The cart is fetched each time the view is created, so coming back to this fragment shows
        // current server data.
        fetchCart()
    }

    /**
     * Gathers processCheckout's inputs from shared preferences: the stored customer JSON and the
     * saved address text. Nothing is sent unless the address flag is set and the text has at least
     * three lines.
     */
    private fun checkoutCurrentOrder() {
        var customerObject:CustomerObj? = null
        try{
            val gson =  Gson()
            // The "{}" default parses to a CustomerObj whose fields are null. A parse failure is
            // only logged and leaves customerObject null. In either case the name, email and phone
            // sent later can be null.
            customerObject = gson.fromJson(Prefs.getString(Constants.PREFS_CUSTOMER_DATA,"{}"),CustomerObj::class.java)
        }catch (e:Exception){
            Log.e("API TOKEN","PROFILE SETUP ERROR "+e.message)
        }

        if(Prefs.getBoolean(Constants.ADDRESS_IS_SET,false)){
            var addrText = Prefs.getString(Constants.ADDRESS,"")
            Log.e("API TOKEN","PROFILE SETUP ERROR "+addrText)
            if(addrText != null && addrText.isNotEmpty()){
                // lines() splits on \n, \r\n and \r, so "A\nB\nC" gives [A, B, C]. Lines after the
                // third are kept but never read by processCheckout.
                var addrComponents:List<String> = addrText.lines()
                // A non-empty string always yields at least one line, so index 0 exists here even
                // before the size check.
                Log.e("API TOKEN","PROFILE SETUP ERROR "+addrComponents[0])
                // Fewer than three lines ends checkout silently, with no request and no toast.
                if(addrComponents.size>=3){
                    processCheckout(addrComponents, customerObject)
                }
            }
        }
    }

    /**
     * Sends the order as eight dependent requests. Each callback does one of three things: it
     * reports a connection failure, it reports an unreadable reply, or, when the reply contains
     * the expected text, it retitles the shared dialog and sends the next request. The nesting
     * fixes the order of the steps. addrComponents must hold at least three entries.
     */
    private fun processCheckout(addrComponents: List<String>, customerObject: CustomerObj?) {
        // A logged-out user returns here before any dialog is shown or request sent.
        if(!Prefs.getBoolean(Constants.PREFS_LOGGED_IN,false)){
            return
        }
        // Indeterminate and not cancelable by the user, so it stays on screen until a callback
        // below cancels it.
        val pd = ProgressDialog.show(activity,"Completing order: 1/8","Please wait...",true,false)
        // Step 1 sets the payment address. With address lines A, B and C, address_1 becomes "B, A
        // C, West Bengal, India" and city becomes A. Country and zone are fixed values.
        Ion.with(this)
            .load(ApiRoutes.setPaymentAddress(TormeLio.apiToken))
            .setBodyParameter("user","apiuser")
            .setBodyParameter("key",getString(R.string.api_key))
            .setBodyParameter("firstname",customerObject?.firstname)
            .setBodyParameter("lastname",customerObject?.lastname)
            .setBodyParameter("address_1",addrComponents[1]+", "+addrComponents[0]+" "+addrComponents[2]+", West Bengal, India")
            .setBodyParameter("country_id","IND")
            .setBodyParameter("zone_id","WB")
            .setBodyParameter("city",addrComponents[0])
            .asString()
            .setCallback(object:FutureCallback<String>{
                // e holds transport errors; otherwise result is the reply body. A null result
                // throws at the !! below and is handled by this step's catch.
                override fun onCompleted(e: Exception?, result: String?) {
                    if(e!=null){
                        pd.cancel()
                        Log.e("API TOKEN",e.toString())
                        Toast.makeText(activity,"Failed to connect to server",Toast.LENGTH_SHORT).show()
                    }else{
                        try {
                            // A case-insensitive substring test: any reply whose text contains
                            // "success", in any letter case, counts as passing this step.
                            if (result!!.contains("success",true)) {
                                pd.setTitle("Completing order: 2/8")
                                // this@CartFragment is needed because a plain this here refers to
                                // the callback object. Ion ties the request to the fragment.
                                Ion.with(this@CartFragment)
                                    .load(ApiRoutes.setShippingAddress(TormeLio.apiToken))
                                    .setBodyParameter("user","apiuser")
                                    .setBodyParameter("key",getString(R.string.api_key))
                                    .setBodyParameter("firstname",customerObject?.firstname)
                                    .setBodyParameter("lastname",customerObject?.lastname)
                                    .setBodyParameter("address_1",addrComponents[1]+", "+addrComponents[0]+" "+addrComponents[2]+", West Bengal, India")
                                    .setBodyParameter("country_id","IND")
                                    .setBodyParameter("zone_id","WB")
                                    .setBodyParameter("city",addrComponents[0])
                                    .asString()
                                    .setCallback(object:FutureCallback<String>{
                                        // Step 2 sends the same parameters as step 1 to the
                                        // shipping-address route, so both addresses end up
                                        // identical.
                                        override fun onCompleted(e: Exception?, result: String?) {
                                            if(e!=null){
                                                pd.cancel()
                                                Log.e("API TOKEN",e.toString())
                                                Toast.makeText(activity,"Failed to connect to server",Toast.LENGTH_SHORT).show()
                                            }else{
                                                try {
                                                    if (result!!.contains("success", true)){
                                                        pd.setTitle("Completing order: 3/8")
                                                        // Step 3 only fetches the payment methods. Its reply
                                                        // is not parsed, only checked for the text
                                                        // payment_methods before moving on.
                                                        Ion.with(this@CartFragment)
                                                            .load(ApiRoutes.getPaymentMethods(TormeLio.apiToken))
                                                            .setBodyParameter("user","apiuser")
                                                            .setBodyParameter("key",getString(R.string.api_key))
                                                            .asString()
                                                            .setCallback(object:FutureCallback<String>{
                                                                override fun onCompleted(
                                                                    e: Exception?,
                                                                    result: String?
                                                                ) {
                                                                    if(e!=null){
                                                                        pd.cancel()
                                                                        Log.e("API TOKEN",e.toString())
                                                                        Toast.makeText(activity,"Failed to connect to server",Toast.LENGTH_SHORT).show()
                                                                    }else{
                                                                        try {
                                                                            if (result!!.contains("payment_methods",true)){
                                                                                pd.setTitle("Completing order: 4/8")
                                                                                // Step 4 sets the payment method to "cod" without
                                                                                // looking at the list returned in step 3.
                                                                                Ion.with(this@CartFragment)
                                                                                    .load(ApiRoutes.setPaymentMethod(TormeLio.apiToken))
                                                                                    .setBodyParameter("user","apiuser")
                                                                                    .setBodyParameter("key",getString(R.string.api_key))
                                                                                    .setBodyParameter("payment_method","cod")
                                                                                    .asString()
                                                                                    .setCallback(object:FutureCallback<String>{
                                                                                        override fun onCompleted(
                                                                                            e: Exception?,
                                                                                            result: String?
                                                                                        ) {
                                                                                            if(e!=null){
                                                                                                pd.cancel()
                                                                                                Log.e("API TOKEN",e.toString())
                                                                                                Toast.makeText(activity,"Failed to connect to server",Toast.LENGTH_SHORT).show()
                                                                                            }else{
                                                                                                try {
                                                                                                    if (result!!.contains("success",true)){
                                                                                                        pd.setTitle("Completing order: 5/8")
                                                                                                        // Step 5 fetches the shipping methods. Again the
                                                                                                        // reply passes on the presence of the text
                                                                                                        // shipping_methods alone.
                                                                                                        Ion.with(this@CartFragment)
                                                                                                            .load(ApiRoutes.getShippingMethods(TormeLio.apiToken))
                                                                                                            .setBodyParameter("user","apiuser")
                                                                                                            .setBodyParameter("key",getString(R.string.api_key))
                                                                                                            .asString()
                                                                                                            .setCallback(object:FutureCallback<String>{
                                                                                                                override fun onCompleted(
                                                                                                                    e: Exception?,
                                                                                                                    result: String?
                                                                                                                ) {
                                                                                                                    if(e!=null){
                                                                                                                        pd.cancel()
                                                                                                                        Log.e("API TOKEN",e.toString())
                                                                                                                        Toast.makeText(activity,"Failed to connect to server",Toast.LENGTH_SHORT).show()
                                                                                                                    }else{
                                                                                                                        try {
                                                                                                                            if (result!!.contains("shipping_methods",true)){
                                                                                                                                pd.setTitle("Completing order: 6/8")
                                                                                                                                // Step 6 picks the shipping method "flat.flat"
                                                                                                                                // whatever step 5 returned.
                                                                                                                                Ion.with(this@CartFragment)
                                                                                                                                    .load(ApiRoutes.setShippingMethod(TormeLio.apiToken))
                                                                                                                                    .setBodyParameter("user","apiuser")
                                                                                                                                    .setBodyParameter("key",getString(R.string.api_key))
                                                                                                                                    .setBodyParameter("shipping_method","flat.flat")
                                                                                                                                    .asString()
                                                                                                                                    .setCallback(object:FutureCallback<String>{
                                                                                                                                        override fun onCompleted(
                                                                                                                                            e: Exception?,
                                                                                                                                            result: String?
                                                                                                                                        ) {
                                                                                                                                            if(e!=null){
                                                                                                                                                pd.cancel()
                                                                                                                                                Log.e("API TOKEN",e.toString())
                                                                                                                                                Toast.makeText(activity,"Failed to connect to server",Toast.LENGTH_SHORT).show()
                                                                                                                                            }else{
                                                                                                                                                try {
                                                                                                                                                    if (result!!.contains("success",true)){
                                                                                                                                                        pd.setTitle("Completing order: 7/8")
                                                                                                                                                        // Step 7 sends the customer's name, email and phone
                                                                                                                                                        // from the stored profile. Any of them can be null
                                                                                                                                                        // if that profile was missing or could not be read.
                                                                                                                                                        Ion.with(this@CartFragment)
                                                                                                                                                            .load(ApiRoutes.setCustomer(TormeLio.apiToken))
                                                                                                                                                            .setBodyParameter("user","apiuser")
                                                                                                                                                            .setBodyParameter("key",getString(R.string.api_key))
                                                                                                                                                            .setBodyParameter("firstname",customerObject?.firstname)
                                                                                                                                                            .setBodyParameter("lastname",customerObject?.lastname)
                                                                                                                                                            .setBodyParameter("email",customerObject?.email)
                                                                                                                                                            .setBodyParameter("telephone",customerObject?.telephone)
                                                                                                                                                            .asString()
                                                                                                                                                            .setCallback(object:FutureCallback<String>{
                                                                                                                                                                override fun onCompleted(
                                                                                                                                                                    e: Exception?,
                                                                                                                                                                    result: String?
                                                                                                                                                                ) {
                                                                                                                                                                    if(e!=null){
                                                                                                                                                                        pd.cancel()
                                                                                                                                                                        Log.e("API TOKEN",e.toString())
                                                                                                                                                                        Toast.makeText(activity,"Failed to connect to server",Toast.LENGTH_SHORT).show()
                                                                                                                                                                    }else{
                                                                                                                                                                        try {
                                                                                                                                                                            if (result!!.contains("success",true)){
                                                                                                                                                                                pd.setTitle("Completing order: 8/8")
                                                                                                                                                                                // Step 8 creates the order for the customer id in
                                                                                                                                                                                // preferences, using "0" when none is stored.
                                                                                                                                                                                Ion.with(this@CartFragment)
                                                                                                                                                                                    .load(ApiRoutes.createOrder(TormeLio.apiToken,Prefs.getString(Constants.PREFS_CUSTOMER_ID,"0")))
                                                                                                                                                                                    .setBodyParameter("user","apiuser")
                                                                                                                                                                                    .setBodyParameter("key",getString(R.string.api_key))
                                                                                                                                                                                    .asString()
                                                                                                                                                                                    .setCallback(object:FutureCallback<String>{
                                                                                                                                                                                        override fun onCompleted(
                                                                                                                                                                                            e: Exception?,
                                                                                                                                                                                            result: String?
                                                                                                                                                                                        ) {
                                                                                                                                                                                            // The last step closes the dialog first, so it is
                                                                                                                                                                                            // gone whether the order succeeds, fails to connect
                                                                                                                                                                                            // or returns unreadable text.
                                                                                                                                                                                            pd.cancel()
                                                                                                                                                                                            if(e!=null){
                                                                                                                                                                                                pd.cancel()
                                                                                                                                                                                                Log.e("API TOKEN",e.toString())
                                                                                                                                                                                                Toast.makeText(activity,"Failed to connect to server",Toast.LENGTH_SHORT).show()
                                                                                                                                                                                            }else{
                                                                                                                                                                                                Log.e("API TOKEN","ORDER: "+result)
                                                                                                                                                                                                try {
                                                                                                                                                                                                    var gson = Gson()
                                                                                                                                                                                                    // A reply that Gson cannot parse as OrderObj throws
                                                                                                                                                                                                    // into the catch below, which shows the error toast
                                                                                                                                                                                                    // instead of the confirmation dialog.
                                                                                                                                                                                                    val orderObj = gson.fromJson(result,
                                                                                                                                                                                                        OrderObj::class.java)
                                                                                                                                                                                                    // The order-placed dialog is the only confirmation
                                                                                                                                                                                                    // the user sees.
                                                                                                                                                                                                    showDialog()
                                                                                                                                                                                                }catch (e:Exception){
                                                                                                                                                                                                    Toast.makeText(activity, "Error response from server. Please try later.",Toast.LENGTH_SHORT).show()
                                                                                                                                                                                                }
                                                                                                                                                                                            }
                                                                                                                                                                                        }

                                                                                                                                                                                    })
                                                                                                                                                                            }
                                                                                                                                                                        }catch (e:java.lang.Exception){
                                                                                                                                                                            // Catches anything thrown while handling step 7's
                                                                                                                                                                            // reply or building step 8's request, including a
                                                                                                                                                                            // null result. It closes the dialog, and the chain
                                                                                                                                                                            // ends there.
                                                                                                                                                                            pd.cancel()
                                                                                                                                                                            Toast.makeText(activity, "Error response from server. Please try later.",Toast.LENGTH_SHORT).show()
                                                                                                                                                                        }
                                                                                                                                                                    }
                                                                                                                                                                }

                                                                                                                                                            })
                                                                                                                                                    }
                                                                                                                                                }catch (e:java.lang.Exception){
                                                                                                                                                    pd.cancel()
                                                                                                                                                    Toast.makeText(activity, "Error response from server. Please try later.",Toast.LENGTH_SHORT).show()
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }

                                                                                                                                    })
                                                                                                                            }
                                                                                                                        }catch (e:java.lang.Exception){
                                                                                                                            pd.cancel()
                                                                                                                            Toast.makeText(activity, "Error response from server. Please try later.",Toast.LENGTH_SHORT).show()
                                                                                                                        }
                                                                                                                    }
                                                                                                                }

                                                                                                            })
                                                                                                    }
                                                                                                }catch (e:java.lang.Exception){
                                                                                                    pd.cancel()
                                                                                                    Toast.makeText(activity, "Error response from server. Please try later.",Toast.LENGTH_SHORT).show()
                                                                                                }
                                                                                            }
                                                                                        }

                                                                                    })
                                                                            }

                                                                        }catch (e:java.lang.Exception){
                                                                            pd.cancel()
                                                                            Toast.makeText(activity, "Error response from server. Please try later.",Toast.LENGTH_SHORT).show()
                                                                        }
                                                                    }
                                                                }

                                                            })
                                                    }
                                                }catch (e:java.lang.Exception){
                                                    pd.cancel()
                                                    Toast.makeText(activity, "Error response from server. Please try later.",Toast.LENGTH_SHORT).show()
                                                }
                                            }
                                        }
                                    })
                            }
                        }catch (e:java.lang.Exception){
                            // The outermost catch handles step 1's reply the same way. Every step
                            // has such a catch, so a failure at any step closes the dialog and the
                            // later steps are never sent.
                            pd.cancel()
                            Toast.makeText(activity, "Error response from server. Please try later.",Toast.LENGTH_SHORT).show()
                        }
                    }
                }

            })
    }
    /**
     * Shows the order-placed dialog. Its OK button closes the dialog and passes a back press to
     * the host activity.
     */
    fun showDialog() {
        // activity!! requires the fragment to still be attached when the final reply arrives.
        val dialog = Dialog(activity!!)
        dialog.setContentView(R.layout.order_placed)
        dialog.setTitle("My Arnab")

        dialog.findViewById<Button>(R.id.btnOk).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                dialog.dismiss()
                activity?.onBackPressed()
            }

        })
        dialog.show()
    }
    /**
     * Loads the cart and fills both the totals labels and the list. It is called from initView and
     * again after each successful removal, so totals and rows follow the server.
     */
    fun fetchCart(){
        val pd = ProgressDialog.show(activity,"Updating cart","Please wait",true,false)
        Ion.with(this)
            .load(ApiRoutes.viewCart(TormeLio.apiToken))
            .setBodyParameter("user","apiuser")
            .setBodyParameter("key",getString(R.string.api_key))
            .asString()
            .setCallback(object:FutureCallback<String>{
                override fun onCompleted(e: Exception?, result: String?) {
                    // Closed before branching, so neither the failure path nor the success path
                    // leaves the dialog showing.
                    pd.cancel()
                    if(e!=null){
                        Log.e("API TOKEN",e.toString())
                        Toast.makeText(activity,"Failed to connect to server",Toast.LENGTH_SHORT).show()
                    }else{
                        try {
                            var gson = Gson()
                            // A reply that does not parse, or a failure inside populateCart,
                            // reaches the outer catch and shows the error toast.
                            val responseObj = gson.fromJson(result,
                                ResponseCartObj::class.java)
                            // Stays 0 when the reply has two or fewer totals entries.
                            var tax = 0f
                            try {
                                // Example with four entries of amounts 100, 5, 5 and 110, and
                                // shipping text "40": the total shows ₹150.00 and tax becomes
                                // 10.0. With two entries of amounts 100 and 100, the total shows
                                // ₹140.00 and tax stays 0.
                                if(responseObj.totals.size>2) {
                                    // shipping.text goes through toFloat, so it must be a plain
                                    // number. A non-numeric value throws into the empty catch
                                    // below, which leaves the labels unchanged while the list is
                                    // still filled.
                                    mainView.findViewById<TextView>(R.id.txtTotal).setText(String.format("₹%.2f",responseObj.totals[3].amount+responseObj.shipping.text.toFloat()))
                                    tax= responseObj.totals[1].amount + responseObj.totals[2].amount
                                }else{
                                    mainView.findViewById<TextView>(R.id.txtTotal).setText(String.format("₹%.2f",responseObj.totals[1].amount+responseObj.shipping.text.toFloat()))
                                }
                                // The tax uses Float's default text, so it shows as ₹10.0 rather
                                // than ₹10.00. It follows totals[0]'s text.
                                mainView.findViewById<TextView>(R.id.txtBreak).setText(responseObj.totals[0].text+" + "+"₹"+tax+" Tax")
                                // This label uses the shipping amount, while the total above adds
                                // the shipping text parsed as a number.
                                mainView.findViewById<TextView>(R.id.txtDeliveryCharge).setText(" + "+responseObj.shipping.amount+" "+responseObj.shipping.description)
                            }catch (e:Exception){
                            }
                            // Runs even when the label code above threw, because that inner catch
                            // is empty.
                            populateCart(responseObj.products)
                        }catch (e:Exception){
                            Toast.makeText(activity, "Error response from server. Please try later.",Toast.LENGTH_SHORT).show()
                        }
                    }
                }

            })
    }

    /**
     * Switches between the empty view and the data panel. Only a non-empty list gets the delete
     * listener, the adapter and the products.
     */
    private fun populateCart(products: List<CartProduct>?) {
        if(products!=null && products.size>0){
            mainView.findViewById<RelativeLayout>(R.id.emptyView).visibility = View.GONE
            mainView.findViewById<RelativeLayout>(R.id.dataPanel).visibility = View.VISIBLE
            // Replaced on every fetch. position and id come from CartItemListAdapter's delete
            // button, id being that row's cartId.
            adapter.setListenter(object:AdapterView.OnItemSelectedListener{
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Not cancelable; it is closed at the start of the reply callback.
                    val pd = ProgressDialog.show(activity,"Modifying cart","Please wait",true,false)
                    Ion.with(activity)
                        .load(ApiRoutes.removeFromCart(TormeLio.apiToken))
                        .setBodyParameter("user","apiuser")
                        .setBodyParameter("key",id.toString())
                        .asString()
                        .setCallback(object:FutureCallback<String>{
                            override fun onCompleted(e: Exception?, result: String?) {
                                pd.cancel()
                                if(e!=null){
                                    Log.e("API TOKEN",e.toString())
                                    Toast.makeText(activity,"Failed to connect to server",Toast.LENGTH_SHORT).show()
                                }else{
                                    try {
                                        if(result!!.contains("success",true)){
                                            // The row is removed locally first, then fetchCart
                                            // reloads the rows and totals from the server and
                                            // replaces the list again.
                                            adapter.deleteAt(position)
                                            fetchCart()
                                        }else{
                                            // A reply without "success" leaves the row in place.
                                            Toast.makeText(activity, "Error response from server. Please try later.",Toast.LENGTH_SHORT).show()
                                        }
                                    }catch (e:java.lang.Exception){
                                        Toast.makeText(activity, "Error response from server. Please try later.",Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }

                        })
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

            })
            // Attached only when there are products, and after the listener is set, so a row's
            // delete button always has a listener to call.
            mainView.findViewById<RecyclerView>(R.id.rcViewCart).adapter = adapter
            adapter.setProducts(products)
        }else{
            // A null or empty list hides the data panel. The adapter keeps whatever rows it held
            // before.
            mainView.findViewById<RelativeLayout>(R.id.emptyView).visibility = View.VISIBLE
            mainView.findViewById<RelativeLayout>(R.id.dataPanel).visibility = View.GONE
        }
    }


    /**
     * Pass "activity" as param1 when the cart has its own host activity. Any other value makes
     * browse ask TormeLioMainActivity to go home.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            CartFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
