/*
 * Shows one product fetched from the server by the id passed in the launching intent, lets the
 * user pick a quantity, and posts that quantity to the cart endpoint. onCreate starts the fetch,
 * and its callback hands the parsed product to populateProductData, which sets price, maxQuantity
 * and curQuantity. increaseQuantity and decreaseQuantity then move curQuantity within those
 * bounds, and updatePrice redraws the total from price. addToCart reads product_id and
 * curQuantity, so it relies on onCreate and the fetch having run first; the cart screen it can
 * open reports back through onActivityResult.
 */
package com.tormelio.algosoft.tormelio

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.koushikdutta.ion.Ion
import com.tormelio.algosoft.tormelio.beans.ProductDetailsResponse
import com.tormelio.algosoft.tormelio.beans.ProductEObj

import kotlinx.android.synthetic.main.activity_product_details.*

import kotlin.math.min

class ProductDetails : AppCompatActivity() {
    /**
     * Set in onCreate from the launching intent and sent as a body field in both the product
     * request and the cart request.
     */
    lateinit var product_id:String
    /**
     * Unit price of the fetched product; it stays 0 until populateProductData runs, so any total
     * drawn before then is zero.
     */
    var price:Float=0.0f
    /**
     * Before the product loads, both bounds are 1, so increaseQuantity refuses to step and reports
     * a max of 1.
     */
    var curQuantity= 1L
    var maxQuantity=1L
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle item selection
        when (item?.getItemId()) {
            // The action bar's up arrow behaves like the back button.
            android.R.id.home -> {
                super.onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_details)
        // Any failure enabling the up arrow is ignored so the rest of the screen still loads.
        try {
            val ab = supportActionBar
            ab?.setDisplayHomeAsUpEnabled(true)
        }catch (ex:Exception){
        }
        // Both non-null assertions throw if the intent has no extras or no product_id string.
        product_id = intent.extras!!.getString("product_id")!!
        // Indeterminate and not cancellable by the user; the callback dismisses it on both success
        // and failure.
        val progressDialog = ProgressDialog.show(this, "Loading product details",
                "Please wait...", true, false)
        // Credentials and product id go as form body fields, and the reply is read as a raw string
        // so Gson can parse it below.
        Ion.with(this)
                .load(ApiRoutes.getProductById(TormeLio.apiToken))
                .setBodyParameter("user", "apiuser")
                .setBodyParameter("key", getString(R.string.api_key)).setBodyParameter("product_id", product_id)
                .asString().setCallback { ex, result ->
                    run {
                        progressDialog.cancel()
                        // A non-null ex means the request itself failed, and result is not used.
                        if(ex!=null){
                            Log.e("API TOKEN",ex.toString())
                            Toast.makeText(this@ProductDetails, "Failed to connect to server", Toast.LENGTH_SHORT).show()
                        }else {
                             // Malformed JSON lands in this catch; errors while filling the views
                             // are caught inside populateProductData instead.
                             try {
                                val responseObj: ProductDetailsResponse = Gson().fromJson(result, ProductDetailsResponse::class.java)
                                populateProductData(responseObj.getProduct())
                            }catch (ex:Exception){
                                Toast.makeText(this@ProductDetails, "Error response from server. Please try later.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
    }

    private fun populateProductData(product: ProductEObj?) {
        // A null product makes the first non-null assertion throw, and the catch below turns that
        // into the error toast; views set before that point keep their new values.
        try {
            txtTitle.text=Helper.cleanHtml(product?.name)

            txtDescription.text=Helper.cleanHtml(product?.description)
            // Stock count becomes the upper bound that increaseQuantity further caps at 2.
            maxQuantity=product?.quantity?.toLong()!!
            curQuantity=1L
            // Zero or negative stock shows quantity 0 and disables the cart button, which also
            // stops the image tap from adding.
            if(product?.quantity!!.toLong()<=0){
                curQuantity=0L
                btnCart.text="OUT OF STOCK"
                btnCart.isEnabled=false
            }
            price=product?.price!!
            // Two decimals after the rupee sign, e.g. a price of 49.5 displays as ₹49.50.
            tPrice.text=String.format("₹%.2f", product?.price)
            txtQuantity.text=curQuantity.toString()
            // The product's image path is appended to a fixed base route.
            Glide.with(this).load(Constants.IMAGE_ROUTE+product?.image).into(imgProduct)
            // Tapping the image also adds to cart, using the current quantity, while the cart
            // button is enabled.
            imgProduct.setOnClickListener(object:View.OnClickListener{
                override fun onClick(p0: View?) {
                    if (btnCart.isEnabled) addToCart(p0!!)
                }
            })
        }catch (ex:Exception){
            Toast.makeText(this@ProductDetails, "Error response from server. Please try later.", Toast.LENGTH_SHORT).show()
        }
    }

    fun increaseQuantity(view: View){
        Log.e("API TOKEN",curQuantity.toString()+":"+maxQuantity.toString())
        // At most 2 items can be ordered, and never more than in stock
        if(curQuantity< min(maxQuantity,2)){
            curQuantity++
        }else{
            Toast.makeText(this,"Max. quantity is "+min(maxQuantity,2),Toast.LENGTH_SHORT).show()
        }
        // Runs even when the quantity did not change, so the display is refreshed either way.
        updatePrice()
    }

    fun decreaseQuantity(view: View){
        // The floor is 1, so an out-of-stock quantity of 0 stays 0 and a tap only shows this
        // message.
        if(curQuantity>1){
            curQuantity--
        }else{
            Toast.makeText(this,"Min. quantity is 1",Toast.LENGTH_SHORT).show()
        }
        updatePrice()
    }
    private fun updatePrice() {
        // Total is unit price times quantity, e.g. 49.5 × 2 = 99.0, shown as ₹99.00.
        var p=price*(curQuantity)
        txtQuantity.text = (curQuantity).toString()
        tPrice.text=String.format("₹%.2f", p)
    }

    /**
     * Posts product_id and the current quantity, then on success offers to view the cart or to
     * leave this screen.
     */
    fun addToCart(view: View) {
        val progressDialog = ProgressDialog.show(this, "Adding to cart",
                "Please wait...", true, false)
        Ion.with(this)
                .load(ApiRoutes.addToCart(TormeLio.apiToken))
                .setBodyParameter("user", "apiuser")
                .setBodyParameter("key", getString(R.string.api_key))
                .setBodyParameter("product_id", product_id)
                .setBodyParameter("quantity",curQuantity.toString())
                .asJsonObject()
                .setCallback { ex, result ->
                    run {
                        progressDialog.cancel()
                        if(ex!=null){
                            Log.e("API TOKEN",ex.toString())
                            Toast.makeText(this@ProductDetails, "Failed to connect to server", Toast.LENGTH_SHORT).show()
                        }else {
                             try {
                                val successResult=result?.get("success")?.asString
                                 if(successResult!=null){
                                     // Not cancellable, so the user must pick: View Order opens
                                     // the cart with request code 1000, Add More closes this
                                     // screen.
                                     val dialog=AlertDialog.Builder(this)
                                             .setMessage("Item has been added to cart.")
                                             .setPositiveButton("View Order", DialogInterface.OnClickListener { _, _ ->
                                                 startActivityForResult(Intent(this@ProductDetails,ViewCart::class.java),1000)
                                             }).setNegativeButton("Add More", DialogInterface.OnClickListener { _, _ ->
                                                 finish()
                                             }).setTitle("TormeLio")
                                             .setCancelable(false)
                                             .create()
                                     dialog.show()
                                 }else{
                                     Toast.makeText(this@ProductDetails, "Error response from server. Please try later.", Toast.LENGTH_SHORT).show()
                                 }

                            }catch (ex:Exception){
                                Toast.makeText(this@ProductDetails, "Error response from server. Please try later.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1000 matches the request code addToCart uses when opening ViewCart.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                // An OK from the cart is passed on to whoever started this screen before it
                // closes.
                setResult(Activity.RESULT_OK)
                finish()
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                // Backing out of the cart shows a hint and closes this screen as well.
                Toast.makeText(this@ProductDetails, "Browse for products", Toast.LENGTH_SHORT).show()
                finish()
                setResult(Activity.RESULT_CANCELED)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
