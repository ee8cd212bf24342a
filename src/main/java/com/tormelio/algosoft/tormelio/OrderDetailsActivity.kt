/*
 * Screen for a single order, identified by the "order_id" intent extra. onCreate calls loadOrder
 * and wires two buttons. loadOrder fetches the order, fills the product list and enables the
 * refund and cancel buttons from the order's history. Refund goes through
 * BankAccountDetailsActivity: its "bank_data" result comes back through onActivityResult into
 * requestRefund, which posts order_status_id 18 with that text as the comment. Cancel posts to the
 * same route with order_status_id 7 and no comment. Every request shows a non-cancelable
 * ProgressDialog that the callback closes first. A confirmed success shows a dialog and disables
 * both buttons.
 */
package com.tormelio.algosoft.tormelio

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.tormelio.algosoft.tormelio.beans.order.OrderDetailsObj

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class OrderDetailsActivity : AppCompatActivity() {

    /**
     * Reached only from onActivityResult with non-null bank details; the order id is re-read from
     * the intent, which onCreate has already required to be present. The server sees notify 1 and
     * the bank details as the comment.
     */
    fun requestRefund(bankData:String) {
        val pd = ProgressDialog(this)
        pd.setMessage("Fetching details")
        pd.setCancelable(false)
        pd.show()
        Ion.with(this).load(ApiRoutes.requestRefund(TormeLio.apiToken, intent?.getStringExtra("order_id")))
                .setBodyParameter("user", "apiuser")
                .setBodyParameter("key", getString(R.string.api_key))
                .setBodyParameter("order_status_id", "18")
                .setBodyParameter("notify", "1")
                .setBodyParameter("comment", bankData)
                .asString()
                .setCallback(object : FutureCallback<String> {
                    override fun onCompleted(e: Exception?, result: String?) {
                        // Closing the progress dialog before any branch means it disappears on
                        // success, on a transport error and on a rejected or malformed response
                        // alike.
                        pd.cancel()
                        if (e != null) {
                            Log.e("API TOKEN", e.toString())
                            Toast.makeText(this@OrderDetailsActivity, "Failed to connect to server", Toast.LENGTH_SHORT).show()
                        } else {

                            try {
                                // A body without "success" is a rejection and ends in the error toast.
                                check(result!!.contains("success", true))
                                // Only a confirmed success reaches this point; the dialog cannot
                                // be dismissed by back or outside taps, only through btnOk.
                                val dialog = Dialog(this@OrderDetailsActivity)
                                dialog.setContentView(R.layout.order_placed)
                                dialog.setTitle("My Arnab")

                                val txtMsg = dialog.findViewById<TextView>(R.id.txtMsg)
                                txtMsg.text = "Your refund request has been raised"

                                val btnOk = dialog.findViewById<Button>(R.id.btnOk)
                                btnOk.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(view: View) {
                                        dialog.dismiss()
                                    }
                                })
                                dialog.setCancelable(false)
                                dialog.show()
                                // Disabling both buttons stops a second refund or cancel from this
                                // screen. The state lives only in the views, so a fresh loadOrder
                                // recomputes it from the server's history.
                                val btnRefund = findViewById<Button>(R.id.btnRefund)
                                btnRefund.text = "Refund Requested"
                                btnRefund.isEnabled = false
                                val btnCancel = findViewById<Button>(R.id.btnCancel)
                                btnCancel.isEnabled = false

                            } catch (e: Exception) {
                                Toast.makeText(this@OrderDetailsActivity, "Error response from server. Please try later.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }


                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 4000 is the request code used by the refund button's click handler. A cancelled picker
        // or a result without "bank_data" sends nothing.
        if (requestCode == 4000  && resultCode == Activity.RESULT_OK) {
            val bankData = data?.getStringExtra("bank_data")
            if(bankData != null){
                requestRefund(bankData)
            }
        }
        // The superclass is called for every result, matched or not.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_details)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        try {
            // Without an order id nothing can be loaded, so the screen closes; any exception
            // during setup closes it too.
            val id = intent?.getStringExtra("order_id")
            if (id != null) {
                loadOrder(id)
                // The refund button never calls the server directly; it first collects bank
                // details in another activity and waits for its result.
                findViewById<Button>(R.id.btnRefund).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                            startActivityForResult(Intent(this@OrderDetailsActivity, BankAccountDetailsActivity::class.java), 4000)
                    }
                })
                findViewById<Button>(R.id.btnCancel).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {

                        val pd = ProgressDialog(this@OrderDetailsActivity)
                        pd.setMessage("Cancelling order")
                        pd.setCancelable(false)
                        pd.show()

                        // Cancellation uses the same requestRefund route as a refund, differing
                        // only in order_status_id 7 and the absent comment.
                        Ion.with(this@OrderDetailsActivity).load(ApiRoutes.requestRefund(TormeLio.apiToken, intent?.getStringExtra("order_id")))
                                .setBodyParameter("user", "apiuser")
                                .setBodyParameter("key", getString(R.string.api_key))
                                .setBodyParameter("order_status_id", "7")
                                .setBodyParameter("notify", "1")
                                .asString()
                                .setCallback(object : FutureCallback<String> {
                                    override fun onCompleted(e: Exception?, result: String?) {
                                        pd.cancel()
                                        if (e != null) {
                                            Log.e("API TOKEN", e.toString())
                                            Toast.makeText(this@OrderDetailsActivity, "Failed to connect to server", Toast.LENGTH_SHORT).show()
                                        } else {

                                            try {
                                                // A body without "success" is a rejection and ends in the error toast.
                                                check(result!!.contains("success", true))
                                                val dialog = Dialog(this@OrderDetailsActivity)
                                                dialog.setContentView(R.layout.order_placed)
                                                dialog.setTitle("My Arnab")

                                                val txtMsg = dialog.findViewById<TextView>(R.id.txtMsg)
                                                txtMsg.text = "Your order has been cancelled"

                                                val btnOk = dialog.findViewById<Button>(R.id.btnOk)
                                                btnOk.setOnClickListener(object : View.OnClickListener {
                                                    override fun onClick(view: View) {
                                                        dialog.dismiss()
                                                    }
                                                })
                                                dialog.setCancelable(false)
                                                dialog.show()
                                                val btnRefund = findViewById<Button>(R.id.btnRefund)
                                                btnRefund.text = "Canceled"
                                                btnRefund.isEnabled = false
                                                val btnCancel = findViewById<Button>(R.id.btnCancel)
                                                btnCancel.isEnabled = false

                                            } catch (e: Exception) {
                                                Toast.makeText(this@OrderDetailsActivity, "Error response from server. Please try later.", Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }
                                })
                    }
                })
            }else{
                finish()
            }
        }catch (e:Exception){
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow behaves like the back key.
        if(item?.itemId == android.R.id.home){
            super.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadOrder(id: String) {
        val pd = ProgressDialog(this)
        pd.setMessage("Fetching details")
        pd.setCancelable(false)
        pd.show()
        Ion.with(this).load(ApiRoutes.orderDetails(TormeLio.apiToken, id))
                .setBodyParameter("user", "apiuser")
                .setBodyParameter("key", getString(R.string.api_key))
                .asString()
                .setCallback(object : FutureCallback<String> {
                    override fun onCompleted(e: Exception?, result: String?) {
                        pd.cancel()
                        if (e != null) {
                            Log.e("API TOKEN", e.toString())
                            Toast.makeText(this@OrderDetailsActivity, "Failed to connect to server", Toast.LENGTH_SHORT).show()
                        } else {

                            try {
                                // A parse failure here, or any later exception in this block,
                                // becomes the error toast, and the buttons keep their layout
                                // defaults.
                                val orderDetailsObj = Gson().fromJson<OrderDetailsObj>(result, OrderDetailsObj::class.java)
                                val rcViewOrder = findViewById<RecyclerView>(R.id.rcViewOrder)
                                rcViewOrder.layoutManager = LinearLayoutManager(this@OrderDetailsActivity)
                                rcViewOrder.setHasFixedSize(true)
                                val adapter = OrderDetailsItemListAdapter()
                                adapter.setProducts(orderDetailsObj.products)
                                rcViewOrder.adapter = adapter
                                // With a null or empty history the buttons are left exactly as the
                                // layout defines them.
                                if (orderDetailsObj.histories != null && orderDetailsObj.histories!!.size > 0) {
                                    // The status that decides both buttons is taken from the final
                                    // entry in the list.
                                    val status_text = orderDetailsObj.histories!!.last()!!.status

                                    var withInTime = false
                                    val currentDate = Date()

                                    // The last completed/delivered entry decides whether the refund window (two days) is still open
                                    for (history in orderDetailsObj.histories!!) {
                                        if (history!!.status.equals("Complete", ignoreCase = true) || history.status.equals("Delivered", ignoreCase = true)) {
                                            // Dates must be in dd/MM/yyyy form; a parse failure
                                            // jumps to the catch after the product list is already
                                            // attached, so products show but the buttons stay
                                            // untouched.
                                            val date = SimpleDateFormat("dd/MM/yyyy").parse(history.dateAdded)
                                            // The absolute value makes a date in the future count
                                            // by its distance from now, just like a past one.
                                            val diff = Math.abs(currentDate.time - date.time)

                                            // DAYS.convert truncates: 2 days 23 hours gives 2 and
                                            // is within the window, while 3 days 1 hour gives 3
                                            // and is not.
                                            withInTime = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) <= 2
                                        }
                                    }
                                    // The red tint marks a closed refund window, whatever the
                                    // current status is.
                                    if(!withInTime){
                                        findViewById<Button>(R.id.btnRefund).setBackgroundColor(Color.parseColor("#CCE26161"))
                                    }
                                    val btnRefund = findViewById<Button>(R.id.btnRefund)
                                    // Both conditions must hold. A last status of "Delivered" with
                                    // a delivery one day ago enables refund. "Complete" five days
                                    // ago does not. A status such as "Completed" passes this
                                    // contains test but fails the equals test in the loop above,
                                    // so withInTime stays false and the button stays disabled.
                                    btnRefund.isEnabled = (status_text!!.contains("Complete", ignoreCase = true) || status_text.contains("Delivered", ignoreCase = true)) && withInTime



                                    // A disabled refund button shows the current status as its
                                    // label, for example "Processing".
                                    if (!findViewById<Button>(R.id.btnRefund).isEnabled) {
                                        findViewById<Button>(R.id.btnRefund).text = status_text
                                    }


                                    val btnCancel = findViewById<Button>(R.id.btnCancel)
                                    // Cancel is allowed only for these three exact statuses,
                                    // ignoring case; "Shipped" or "Processing order" leave it
                                    // disabled.
                                    btnCancel.isEnabled = status_text.equals("Processing", ignoreCase = true) || status_text.equals("Pending", ignoreCase = true) || status_text.equals("Processed", ignoreCase = true)
                                }
                            } catch (e: Exception) {
                                Toast.makeText(this@OrderDetailsActivity, "Error response from server. Please try later.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                })
    }


}
