/*
 * Robolectric tests of shopping against a running store: home banners and category tabs, product
 * details and quantity limits, search, the cart, address entry and checkout. Cart contents are
 * seeded through the store API with TormeLio's own token, so the app sees the same cart, and
 * results are checked both on screen and by asking the store afterwards.
 */
package com.tormelio.algosoft.tormelio

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.pixplicity.easyprefs.library.Prefs
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Home, product details, search, cart, address and checkout. */
class ShopJobsTest : StoreTest() {

    private fun details(productId: String): ProductDetails {
        val screen = buildActivity(ProductDetails::class.java, Intent().putExtra("product_id", productId)).setup().get()
        // The quantity field fills once the product has loaded, so a non-empty value marks the
        // screen as ready.
        waitUntil("the product") { screen.findViewById<TextView>(R.id.txtQuantity).text.isNotEmpty() }
        return screen
    }

    private fun cart(): ViewCart {
        val cart = buildActivity(ViewCart::class.java).setup().get()
        // Once loaded, the cart shows either its data panel or the empty view; waiting for either
        // covers both kinds of cart.
        waitUntil("the cart") { cart.findViewById<View>(R.id.dataPanel).visibility == View.VISIBLE || cart.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
        return cart
    }

    /**
     * Uses TormeLio.apiToken, so the line lands in the same cart the app shows.
     */
    private fun addToCart(productId: String, quantity: String) =
            post("api/cart/add&api_token=" + TormeLio.apiToken, "product_id" to productId, "quantity" to quantity)

    @Test
    fun homeShowsRotatingBannersCategoryTabsAndTheirProducts() {
        startSession()
        val main = buildActivity(TormeLioMainActivity::class.java).setup().get()
        val pager = main.findViewById<ViewPager>(R.id.sliderViewPager)
        // Three banners, with one dot each and the first dot selected at the start.
        waitUntil("the banners") { pager.adapter?.count == 3 }
        val dots = main.findViewById<WormDotsIndicator>(R.id.spring_dots_indicator)
        assertEquals(3, dots.childCount)
        assertTrue(dots.getChildAt(0).isSelected)
        // Five seconds of idle time move the pager on by one page, and the selected dot follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(1, pager.currentItem)
        assertTrue(dots.getChildAt(1).isSelected)
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        val list = main.findViewById<RecyclerView>(R.id.productList)
        // Four tabs, All Category plus the three categories; with All Category active the list
        // holds all seven products.
        waitUntil("every category's products") { tabs.tabCount == 4 && list.adapter?.itemCount == 7 }
        assertEquals(listOf("All Category", "Fruits", "Vegetables", "Dairy"), (0..3).map { tabs.getTabAt(it)!!.text })
        tabs.getTabAt(2)!!.select()
        // Tab 2, Vegetables, narrows the list to its two products.
        waitUntil("the vegetables") { list.adapter!!.itemCount == 2 }
        val row = list.row(1)
        assertEquals("Potatoes 1 kg", row.findViewById<TextView>(R.id.productName).text)
        // The price is shown with two decimals and a per-piece suffix.
        assertEquals("₹35.00 / piece", row.findViewById<TextView>(R.id.productPrice).text)
        row.findViewById<Button>(R.id.btnBuy).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ProductDetails::class.java.name, intent.component!!.className)
        // The buy button opens details with the product id as a string extra.
        assertEquals("43", intent.getStringExtra("product_id"))
    }

    @Test
    fun productDetailsAddsChosenQuantityThenViewOrderOpensCart() {
        startSession()
        val screen = details("45")
        assertEquals("Cow Milk 1 L", screen.findViewById<TextView>(R.id.txtTitle).text.toString())
        assertEquals("Full-cream milk & nothing else.", screen.findViewById<TextView>(R.id.txtDescription).text.toString().trim())
        // Quantity goes from 1 to 2 and the price shown doubles: 2 × 55.50 = 111.00.
        screen.tap("+")
        assertEquals("2", screen.findViewById<TextView>(R.id.txtQuantity).text)
        assertEquals("₹111.00", screen.findViewById<TextView>(R.id.tPrice).text)
        screen.tap("Add to cart")
        waitUntil("the added dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog's positive button has been clicked; idling lets it open the cart for a result
        // with request code 1000.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ViewCart::class.java.name, opened.intent.component!!.className)
        assertEquals(1000, opened.requestCode)
        // The store's cart holds the line with the chosen quantity of 2.
        val line = post("api/cart/products&api_token=" + TormeLio.apiToken).getAsJsonArray("products")[0].asJsonObject
        assertEquals("2", line.get("quantity").asString)
    }

    @Test
    fun quantityStaysWithinOneAndStockCappedAtTwo() {
        startSession()
        val screen = details("40")
        // Quantity starts at 1, so minus is refused with a toast.
        screen.tap("-")
        assertEquals("Min. quantity is 1", toast())
        screen.tap("+")
        // Product 40 has two in stock, so the second plus is refused and the quantity stays 2,
        // priced at 2 × 250.00 = 500.00.
        screen.tap("+")
        assertEquals("Max. quantity is 2", toast())
        assertEquals("2", screen.findViewById<TextView>(R.id.txtQuantity).text)
        assertEquals("₹500.00", screen.findViewById<TextView>(R.id.tPrice).text)
        val lastPiece = details("44")
        // Product 44 has only one left, so even the first plus is refused.
        lastPiece.tap("+")
        assertEquals("Max. quantity is 1", toast())
        assertEquals("1", lastPiece.findViewById<TextView>(R.id.txtQuantity).text)
    }

    @Test
    fun outOfStockDisablesTheCartButton() {
        startSession()
        val button = details("42").findViewById<Button>(R.id.btnCart)
        // With no stock the cart button is disabled and labelled OUT OF STOCK.
        assertFalse(button.isEnabled)
        assertEquals("OUT OF STOCK", button.text)
    }

    @Test
    fun searchListsMatchesAndOpensOne() {
        startSession()
        val main = buildActivity(TormeLioMainActivity::class.java).setup().get()
        main.findViewById<android.support.design.widget.BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_search
        shadowOf(Looper.getMainLooper()).idle()
        // The query is typed in upper case, and one product, id 40, matches it.
        main.findViewById<SearchView>(R.id.searchView).setQuery("MANGO", true)
        val list = main.findViewById<RecyclerView>(R.id.rcViewSearch)
        waitUntil("the matches") { list.adapter!!.itemCount == 1 }
        // Tapping a row's image opens details for that product.
        list.row(0).findViewById<View>(R.id.titleImage).performClick()
        assertEquals("40", shadowOf(main).nextStartedActivity.getStringExtra("product_id"))
    }

    @Test
    fun cartShowsTotalsDeletesLineButNotTheLastAndBrowseCloses() {
        startSession()
        addToCart("40", "2")
        addToCart("41", "1")
        val cart = cart()
        // Two of product 40 and one of product 41 give a total of ₹638.00, and the breakdown shows
        // the subtotal and tax separately.
        assertEquals("₹638.00", cart.findViewById<TextView>(R.id.txtTotal).text)
        assertEquals("₹560.00 + ₹28.0 Tax", cart.findViewById<TextView>(R.id.txtBreak).text)
        val list = cart.findViewById<RecyclerView>(R.id.rcViewCart)
        // Product 40's line shows 2 × 250.00 = ₹500.00.
        assertEquals("₹500.00", list.row(0).findViewById<TextView>(R.id.txtPrice).text)
        list.row(0).findViewById<View>(R.id.btnDelete).performClick()
        // Deleting a line also removes it at the store, and the total drops to ₹113.00.
        waitUntil("the line removed") { list.adapter!!.itemCount == 1 && cart.findViewById<TextView>(R.id.txtTotal).text == "₹113.00" }
        assertEquals(1, post("api/cart/products&api_token=" + TormeLio.apiToken).getAsJsonArray("products").size())
        list.row(0).findViewById<View>(R.id.btnDelete).performClick()
        // The last line can't be deleted from the screen; a toast refuses it.
        assertEquals("At least one item is required in cart", toast())
        // The last line is removed through the API by its cart_id, which leaves an empty cart.
        post("api/cart/remove&api_token=" + TormeLio.apiToken, "key" to post("api/cart/products&api_token=" + TormeLio.apiToken)
                .getAsJsonArray("products")[0].asJsonObject.get("cart_id").asString)
        val empty = cart()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.emptyView).visibility)
        // Browse closes the empty cart with RESULT_CANCELED.
        empty.findViewById<Button>(R.id.btnBrowse).performClick()
        assertTrue(empty.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).resultCode)
    }

    @Test
    fun addressIsSavedAndConfirmModeIsLabelled() {
        val screen = buildActivity(SetAddressActivity::class.java, Intent().putExtra("confirm", true)).setup().get()
        // The confirm extra relabels the button for checkout.
        assertEquals("Confirm and place order", screen.findViewById<Button>(R.id.btnConfirm).text)
        screen.findViewById<EditText>(R.id.txtCity).setText("Kolkata")
        screen.findViewById<EditText>(R.id.txtStreet).setText("Park Street")
        // append keeps the pincode's prefilled 7216 and completes it to 721601.
        screen.findViewById<EditText>(R.id.txtPincode).append("01")
        screen.findViewById<Button>(R.id.btnConfirm).performClick()
        // The address is stored as city, street and pincode on separate lines, and RESULT_OK goes
        // back to the caller.
        assertEquals("Kolkata\nPark Street\n721601", Prefs.getString(Constants.ADDRESS, ""))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val again = buildActivity(SetAddressActivity::class.java).setup().get()
        // A new screen is prefilled from the stored address.
        assertEquals("Park Street", again.findViewById<EditText>(R.id.txtStreet).text.toString())
    }

    @Test
    fun addressRefusesEmptyStreetAndKeepsPincodePrefix() {
        val screen = buildActivity(SetAddressActivity::class.java).setup().get()
        val pincode = screen.findViewById<EditText>(R.id.txtPincode)
        assertEquals("7216", pincode.text.toString())
        pincode.setText("72")
        // Setting a shorter text still leaves 7216, so the prefix can't be removed.
        assertEquals("7216", pincode.text.toString())
        screen.findViewById<EditText>(R.id.txtCity).setText("Kolkata")
        screen.findViewById<Button>(R.id.btnConfirm).performClick()
        // An empty street is refused with a toast; nothing is stored and the screen stays open.
        assertEquals("Please update your address", toast())
        assertFalse(Prefs.getBoolean(Constants.ADDRESS_IS_SET, false))
        assertFalse(screen.isFinishing)
    }

    @Test
    fun checkoutPlacesTheOrderAtTheStore() {
        startSession()
        val customer = customer()
        // The customer is logged in and an address is already set, so checkout goes straight to
        // address confirmation.
        Prefs.putBoolean(Constants.ADDRESS_IS_SET, true)
        Prefs.putString(Constants.ADDRESS, "Kolkata\nPark Street\n721601")
        addToCart("46", "2")
        val cart = cart()
        cart.findViewById<Button>(R.id.btnCheckout).performClick()
        val address = shadowOf(cart).nextStartedActivityForResult
        // Checkout opens the address screen for a result, in confirm mode.
        assertTrue(address.intent.getBooleanExtra("confirm", false))
        // The confirmation is handed back as RESULT_OK, which makes the cart place the order.
        shadowOf(cart).receiveResult(address.intent, Activity.RESULT_OK, null)
        waitUntil("the order-placed dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnOk) != null }
        val orders = post("api/order/getMyOrders&api_token=" + TormeLio.apiToken + "&customer_id=" + customer.get("customer_id").asString).getAsJsonArray("orders")
        assertEquals(1, orders.size())
        // The store now lists one pending order for the customer.
        assertEquals("Pending", orders[0].asJsonObject.get("order_status").asString)
        // Placing the order has emptied the cart at the store.
        assertEquals(0, post("api/cart/products&api_token=" + TormeLio.apiToken).getAsJsonArray("products").size())
        (ShadowDialog.getLatestDialog() as Dialog).findViewById<Button>(R.id.btnOk).performClick()
        // After OK on the order-placed dialog the cart is finishing.
        assertTrue(cart.isFinishing)
    }

    @Test
    fun guestCheckoutGoesToWelcome() {
        startSession()
        addToCart("41", "1")
        val cart = cart()
        // A guest has no account, so checkout sends them to WelcomePage and closes the cart.
        cart.findViewById<Button>(R.id.btnCheckout).performClick()
        assertEquals(WelcomePage::class.java.name, shadowOf(cart).nextStartedActivity.component!!.className)
        assertTrue(cart.isFinishing)
    }
}
