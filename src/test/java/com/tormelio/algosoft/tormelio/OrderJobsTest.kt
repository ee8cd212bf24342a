/*
 * Robolectric tests of the order screens against a running store. Helpers open their own store
 * session and place orders through its API, so each test starts from a known order; the test then
 * opens My orders or OrderDetailsActivity, checks rows, buttons and dialogs, and reads the order's
 * history back from the store to see what the app changed. Failure paths swap TormeLio's token for
 * one the store rejects and put the real one back afterwards.
 */
package com.tormelio.algosoft.tormelio

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date

/** My orders, order details, cancel and refund. */
class OrderJobsTest : StoreTest() {

    /** A store session opened outside the app. */
    private fun token(): String {
        // Logs in with the app's own api_key resource, which gives a token separate from
        // TormeLio.apiToken.
        val key = RuntimeEnvironment.getApplication().getString(R.string.api_key)
        return post("api/login&api_token=1", "username" to "apiuser", "key" to key).get("api_token").asString
    }

    /** An order of two dozen bananas, placed at the store for [customerId] outside the app. */
    private fun placeOrder(customerId: String): String {
        val token = token()
        // Appends this helper's token to every route, so the whole order is built in its own
        // session.
        fun call(route: String, vararg params: Pair<String, String>) = post("$route&api_token=$token", *params)
        // One product with quantity 2; My orders later shows this order as Rs. 176.00.
        call("api/cart/add", "product_id" to "41", "quantity" to "2")
        val address = arrayOf("firstname" to "Asha", "lastname" to "Roy", "address_1" to "Park Street", "city" to "Kolkata",
                "country_id" to "IND", "zone_id" to "WB")
        // The same address serves as both the payment and the shipping address.
        call("api/payment/address", *address)
        call("api/shipping/address", *address)
        call("api/payment/method", "payment_method" to "cod")
        call("api/shipping/method", "shipping_method" to "flat.flat")
        call("api/customer", "firstname" to "Asha", "lastname" to "Roy", "email" to "asha@example.com", "telephone" to "9800000000")
        // The customer id rides in the query and ties the order to that customer; the new order's
        // id is returned.
        return call("api/order/add&customer_id=$customerId").get("order_id").asString
    }

    private fun details(orderId: String): OrderDetailsActivity {
        // The screen's store calls send TormeLio.apiToken, so a session has to exist first.
        startSession()
        val screen = buildActivity(OrderDetailsActivity::class.java, Intent().putExtra("order_id", orderId)).setup().get()
        // Each placed order holds a single product, so one row means the details have loaded.
        waitUntil("the order's lines") { screen.findViewById<RecyclerView>(R.id.rcViewOrder).adapter?.itemCount == 1 }
        return screen
    }

    /** Runs [request] with a session the store no longer knows and waits for the app's refusal toast. */
    private fun refusedWithExpiredSession(request: () -> Unit) {
        val session = TormeLio.apiToken
        // setApiToken also writes Prefs, so both the field and the stored key carry the rejected
        // token while request runs, and the restore below puts both back.
        TormeLio.setApiToken("expired")
        request()
        waitUntil("the refusal") { toast() == "Error response from server. Please try later." }
        TormeLio.setApiToken(session)
    }

    /**
     * Histories are read in the store's order and the last entry is taken as the order's current
     * status.
     */
    private fun lastStatus(orderId: String) =
            post("api/order/details&api_token=${token()}&order_id=$orderId").getAsJsonArray("histories").last().asJsonObject

    @Test
    fun myOrdersListsOrdersWithColouredStatusAndOpensDetails() {
        startSession()
        val orderId = placeOrder(customer().get("customer_id").asString)
        // Status id 5 is written straight to the store; the row then shows it as Complete.
        post("api/order/history&api_token=${token()}&order_id=$orderId", "order_status_id" to "5", "notify" to "1")
        val main = buildActivity(TormeLioMainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_orders
        // Runs the queued tab switch so the orders fragment and its list exist.
        shadowOf(Looper.getMainLooper()).idle()
        val list = main.findViewById<RecyclerView>(R.id.rcViewOrders)
        waitUntil("the orders") { list.adapter!!.itemCount == 1 }
        val row = list.row(0)
        assertEquals("#$orderId", row.findViewById<TextView>(R.id.txtOrderNumber).text)
        assertEquals("Rs. 176.00", row.findViewById<TextView>(R.id.txtAmount).text)
        val status = row.findViewById<TextView>(R.id.txtStatus)
        assertEquals("Complete", status.text)
        // Complete is drawn in this green.
        assertEquals(Color.parseColor("#32CD32"), status.currentTextColor)
        // The row's date is today's in dd/MM/yyyy, because the order was placed moments earlier.
        assertEquals(SimpleDateFormat("dd/MM/yyyy").format(Date()), row.findViewById<TextView>(R.id.txtDate).text)
        row.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(OrderDetailsActivity::class.java.name, intent.component!!.className)
        assertEquals(orderId, intent.getStringExtra("order_id"))
    }

    @Test
    fun pendingOrderIsCancelledButNotWhenTheStoreRefuses() {
        // The customer exists at the store but the app stays logged out; the details screen needs
        // only the order id.
        val orderId = placeOrder(customer(login = false).get("customer_id").asString)
        val screen = details(orderId)
        val cancel = screen.findViewById<Button>(R.id.btnCancel)
        assertTrue(cancel.isEnabled)
        // For a pending order the refund button carries the status text.
        assertEquals("Pending", screen.findViewById<Button>(R.id.btnRefund).text)
        refusedWithExpiredSession { cancel.performClick() }
        // A refused cancel leaves the button usable and the store's status unchanged.
        assertTrue(cancel.isEnabled)
        assertEquals("Pending", lastStatus(orderId).get("status").asString)
        cancel.performClick()
        waitUntil("the cancelled dialog") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.txtMsg) != null }
        assertEquals("Your order has been cancelled", (ShadowDialog.getLatestDialog() as Dialog).findViewById<TextView>(R.id.txtMsg).text)
        assertEquals("Canceled", lastStatus(orderId).get("status").asString)
        // Once the order is cancelled the button is disabled.
        assertFalse(cancel.isEnabled)
    }

    @Test
    fun completedOrderIsRefundedThroughBankDetailsButNotWhenTheStoreRefuses() {
        val orderId = placeOrder(customer(login = false).get("customer_id").asString)
        // Completes the order now, which opens the refund window.
        store.addHistory(orderId, 5, Date())
        val screen = details(orderId)
        val refund = screen.findViewById<Button>(R.id.btnRefund)
        assertTrue(refund.isEnabled)
        // requestRefund is called directly with a bank comment, so the refusal path is reached
        // without the bank form.
        refusedWithExpiredSession { screen.requestRefund("Account Name: Asha Roy") }
        assertTrue(refund.isEnabled)
        refund.performClick()
        val opened = shadowOf(screen).nextStartedActivityForResult
        // 4000 is the request code the details screen uses for the bank form.
        assertEquals(4000, opened.requestCode)
        val bank = buildActivity(BankAccountDetailsActivity::class.java, opened.intent).setup().get()
        for ((id, value) in listOf(R.id.acName to "Asha Roy", R.id.acNo to "1234567890", R.id.bankName to "State Bank", R.id.ifscCode to "SBIN0000001")) {
            bank.findViewById<EditText>(id).setText(value)
        }
        bank.tap("Request refund")
        assertTrue(bank.isFinishing)
        // The bank activity's result is handed back by hand, because Robolectric does not route
        // results between these separately built activities.
        shadowOf(screen).receiveResult(opened.intent, shadowOf(bank).resultCode, shadowOf(bank).resultIntent)
        waitUntil("the refund request") { refund.text == "Refund Requested" }
        val status = lastStatus(orderId)
        assertEquals("Return Requested", status.get("status").asString)
        // The refund comment starts with the account name line, followed by the account number
        // line.
        assertTrue(status.get("comment").asString.startsWith("Account Name: Asha Roy\nAccount Number: 1234567890"))
    }

    @Test
    fun refundClosesTwoDaysAfterCompletionAndShippedOrderCannotBeCancelled() {
        val customerId = customer(login = false).get("customer_id").asString
        val old = placeOrder(customerId)
        // 4 × 24 × 3600 × 1000 = 345,600,000 ms, four days back and well past the two days after
        // completion, so refund is closed and the button shows the status instead.
        store.addHistory(old, 5, Date(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L))
        val late = details(old).findViewById<Button>(R.id.btnRefund)
        assertFalse(late.isEnabled)
        assertEquals("Complete", late.text)
        val shipped = placeOrder(customerId)
        // Status id 3 on this order disables cancel.
        store.addHistory(shipped, 3, Date())
        assertFalse(details(shipped).findViewById<Button>(R.id.btnCancel).isEnabled)
    }

    @Test
    fun bankFormRefusesAnEmptyField() {
        val bank = buildActivity(BankAccountDetailsActivity::class.java).setup().get()
        bank.findViewById<EditText>(R.id.acName).setText("Asha Roy")
        bank.findViewById<EditText>(R.id.acNo).setText("1234567890")
        bank.findViewById<EditText>(R.id.bankName).setText("State Bank")
        // The IFSC field is left empty, so the form refuses: it shows a toast, stays open and
        // keeps RESULT_CANCELED.
        bank.tap("Request refund")
        assertEquals("Pleas eenter the form properly.", toast())
        assertFalse(bank.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bank).resultCode)
    }
}
