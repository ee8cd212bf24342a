/*
 * Robolectric tests of the start-up and account flows against a running store: splash and session
 * start, then welcome, login, three-step signup and category choice, and finally the main screen's
 * tabs, drawer, back handling and account tab. Each test builds activities directly and checks the
 * intent they start, what they store in Prefs or what the store now holds. Prefs and
 * TormeLio.apiToken are shared state that the tests read and set around the screens.
 */
package com.tormelio.algosoft.tormelio

import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.widget.EditText
import android.widget.TextView
import com.pixplicity.easyprefs.library.Prefs
import com.tormelio.algosoft.tormelio.main.ProductList
import com.tormelio.algosoft.tormelio.signup.MyAccountFragment
import com.tormelio.algosoft.tormelio.signup.OtpVerifyScreen
import com.tormelio.algosoft.tormelio.signup.ProfileSetup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration

/** Start, welcome, login, signup, category choice, main screen, account. */
class SessionJobsTest : StoreTest() {

    @Test
    fun launchGetsTokenFromStoreAndOpensWelcomeOnFirstRun() {
        val launch = buildActivity(LaunchScreen::class.java).setup().get()
        // At 1900 ms the splash has started nothing, and 100 ms later it has, so its delay lies
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(launch).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val initiate = next(launch, InitiateSession::class.java)
        // InitiateSession shows the waiting message while the token request runs.
        assertEquals(initiate.getString(R.string.str_status_wait), initiate.findViewById<TextView>(R.id.txtStatus).text)
        next(initiate, WelcomePage::class.java)
        // The new token is 32 characters long, and setApiToken has stored the same value under
        // API_KEY.
        assertEquals(32, TormeLio.apiToken.length)
        assertEquals(TormeLio.apiToken, Prefs.getString(Constants.API_KEY, "-"))
    }

    @Test
    fun unreachableStoreIsShownAndATapTriesAgain() {
        val root = Constants.API_ROOT
        // ServerSocket(0) takes a free port and use closes it at once, which leaves a port nobody
        // listens on, so the connection fails.
        Constants.API_ROOT = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/index.php?route="
        val initiate = buildActivity(InitiateSession::class.java).setup().get()
        val status = initiate.findViewById<TextView>(R.id.txtStatus)
        waitUntil("the failure") { status.text == "Failed to connect to server. Tap to retry." }
        // The root is put back before the tap, so the retry reaches the real store and goes on to
        // WelcomePage.
        Constants.API_ROOT = root
        status.performClick()
        next(initiate, WelcomePage::class.java)
    }

    @Test
    fun storedTokenSkipsStoreAndLoggedInOpensMainScreen() {
        // With a token in Prefs and the logged-in flag set, InitiateSession loads the token
        // without calling the store and opens the main screen directly.
        Prefs.putString(Constants.API_KEY, "kept-token")
        Prefs.putBoolean(Constants.PREFS_LOGGED_IN, true)
        val initiate = buildActivity(InitiateSession::class.java).setup().get()
        assertEquals("kept-token", TormeLio.apiToken)
        assertEquals(TormeLioMainActivity::class.java.name, shadowOf(initiate).nextStartedActivity.component!!.className)
    }

    @Test
    fun welcomeOffersLoginSignupAndSkip() {
        // Each tap starts an activity, so every button gets a fresh WelcomePage.
        val login = buildActivity(WelcomePage::class.java).setup().get()
        login.tap("Login")
        assertEquals(LoginScreen::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        val signup = buildActivity(WelcomePage::class.java).setup().get()
        signup.tap("Sign up")
        assertEquals(SignupActivity::class.java.name, shadowOf(signup).nextStartedActivity.component!!.className)
        val skip = buildActivity(WelcomePage::class.java).setup().get()
        skip.tap("Skip")
        assertTrue(Prefs.getBoolean(Constants.PREFS_SKIPPED, false))
        assertEquals(TormeLioMainActivity::class.java.name, shadowOf(skip).nextStartedActivity.component!!.className)
        // Skip records the choice and opens the main screen, but it leaves the welcome page open.
        assertFalse(skip.isFinishing)
    }

    @Test
    fun loginStoresCustomerAndOpensCategoryChoice() {
        // Creates the customer at the store without logging the app in; the login below uses its
        // password "secret".
        val customer = customer(login = false)
        val screen = buildActivity(LoginScreen::class.java).setup().get()
        screen.findViewById<EditText>(R.id.email).setText(customer.get("email").asString)
        screen.findViewById<EditText>(R.id.password).setText("secret")
        screen.tap("Login")
        next(screen, CategoryChoiceActivity::class.java)
        assertEquals("Login successful", toast())
        assertTrue(Prefs.getBoolean(Constants.PREFS_LOGGED_IN, false))
        // A successful login stores the flag, the customer id and the customer JSON that the
        // account tab reads.
        assertEquals(customer.get("customer_id").asString, Prefs.getString(Constants.PREFS_CUSTOMER_ID, ""))
        assertTrue(Prefs.getString(Constants.PREFS_CUSTOMER_DATA, "").contains("\"email\":\"${customer.get("email").asString}\""))
    }

    @Test
    fun loginRefusesEmptyFieldAndWrongPassword() {
        val email = customer(login = false).get("email").asString
        val screen = buildActivity(LoginScreen::class.java).setup().get()
        screen.findViewById<EditText>(R.id.email).setText(email)
        // The password is still empty, and its toast is checked at once; the wrong password below
        // has to wait for the store's answer.
        screen.tap("Login")
        assertEquals("Please enter your email and password", toast())
        screen.findViewById<EditText>(R.id.password).setText("wrong")
        screen.tap("Login")
        waitUntil("the refusal") { toast() == "Failed to login." }
        assertFalse(Prefs.getBoolean(Constants.PREFS_LOGGED_IN, false))
        // A refused login leaves the flag unset and opens nothing.
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun signupVerifiesPhoneThenRegistersWithNameSplit() {
        val signup = buildActivity(SignupActivity::class.java).setup().get()
        signup.findViewById<EditText>(R.id.txtPhone).setText("9000012345")
        // Each step's button swaps the single fragment, so fragments[0] shows which step is
        // current.
        signup.tap("Send OTP")
        waitUntil("the OTP step") { signup.supportFragmentManager.fragments[0] is OtpVerifyScreen }
        // The code the store generated for this phone is read straight from the store.
        signup.findViewById<EditText>(R.id.txtOtp).setText(store.otpFor("9000012345"))
        signup.tap("Verify OTP")
        waitUntil("the profile step") { signup.supportFragmentManager.fragments[0] is ProfileSetup }
        signup.findViewById<EditText>(R.id.txtName).setText("Ann Mary Lee")
        signup.findViewById<EditText>(R.id.txtEmail).setText("ann@example.com")
        signup.findViewById<EditText>(R.id.txtPassword).setText("pass1")
        // The name is typed as three words to check the split: the first word goes to firstname
        // and the rest to lastname.
        signup.tap("Create account")
        // After registering, signup starts over at LaunchScreen.
        next(signup, LaunchScreen::class.java)
        // Logging in at the store with the typed credentials proves the account exists and shows
        // the stored fields.
        val customer = post("api/customer/login&api_token=1", "email" to "ann@example.com", "password" to "pass1").getAsJsonObject("customer")
        assertEquals("Ann", customer.get("firstname").asString)
        assertEquals("Mary Lee", customer.get("lastname").asString)
        assertEquals("9000012345", customer.get("telephone").asString)
    }

    @Test
    fun categoryPickIsStoredAndOpensMainScreen() {
        startSession()
        val choice = buildActivity(CategoryChoiceActivity::class.java).setup().get()
        // The fragment's list takes the id of the <fragment> element that holds it.
        val list = choice.findViewById<RecyclerView>(R.id.categoryList)
        // The store holds three categories.
        waitUntil("the categories") { list.adapter!!.itemCount == 3 }
        val row = list.row(1)
        assertEquals("Vegetables", row.findViewById<TextView>(R.id.titleText).text)
        // Row index 1 is Vegetables, whose id 2 is stored as a Long default category along with
        // the selected flag.
        row.performClick()
        assertEquals(2L, Prefs.getLong(Constants.PREFS_DEFAULT_CATEGORY, -1))
        assertTrue(Prefs.getBoolean(Constants.PREFS_CATEGORY_SELECTED, false))
        assertEquals(TormeLioMainActivity::class.java.name, shadowOf(choice).nextStartedActivity.component!!.className)
        // The choice screen finishes, so back from the main screen doesn't return to it.
        assertTrue(choice.isFinishing)
    }

    @Test
    fun mainScreenSwitchesTabsFromBarAndDrawerWithCustomerHeader() {
        startSession()
        // customer() logs the app in, so the drawer header shows the customer's name and email.
        customer()
        val main = buildActivity(TormeLioMainActivity::class.java).setup().get()
        fun shown() = main.supportFragmentManager.findFragmentById(R.id.frameContainer)
        assertTrue(shown() is ProductList)
        val header = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals("Asha Roy", header.findViewById<TextView>(R.id.nav_username).text)
        assertTrue(header.findViewById<TextView>(R.id.nav_email).text.endsWith("@example.com"))
        val bar = main.findViewById<BottomNavigationView>(R.id.navigation)
        for ((item, type) in listOf(R.id.navigation_orders to MyOrders::class.java, R.id.navigation_search to SearchProductFragment::class.java,
                R.id.navigation_cart to CartFragment::class.java, R.id.navigation_account to MyAccountFragment::class.java)) {
            bar.selectedItemId = item
            // Idling runs the fragment transaction that the tab selection queued, so shown()
            // reflects the new tab.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(type.isInstance(shown()))
        }
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(Gravity.START)
        // Home from the drawer brings back the product list and closes the drawer.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.navigation_home, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is ProductList)
        assertFalse(drawer.isDrawerOpen(Gravity.START))
    }

    @Test
    fun guestHeaderImageOpensLogin() {
        // No customer is logged in, so creating the screen shows the Not logged in toast, and the
        // header image leads to login.
        val main = buildActivity(TormeLioMainActivity::class.java).setup().get()
        assertEquals("Not logged in", toast())
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<android.view.View>(R.id.imageView).performClick()
        assertEquals(LoginScreen::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun backGoesHomeAndOnlySecondBackWithinTwoSecondsExits() {
        val main = buildActivity(TormeLioMainActivity::class.java).setup().get()
        val bar = main.findViewById<BottomNavigationView>(R.id.navigation)
        bar.selectedItemId = R.id.navigation_account
        // The first back on a tab other than home only goes home and arms the exit toast.
        main.onBackPressed()
        assertEquals(R.id.navigation_home, bar.selectedItemId)
        assertEquals("Press again to exit", toast())
        // 2001 ms lets the window lapse, so the next back only re-arms it, and the one after,
        // still inside the window, finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001))
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun accountTabShowsCustomerAndAddressOrAsksGuestToLogin() {
        val guest = buildActivity(TormeLioMainActivity::class.java).setup().get()
        guest.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_account
        shadowOf(Looper.getMainLooper()).idle()
        // A guest sees the prompt.
        assertEquals("Please login or signup to access your account", guest.findViewById<TextView>(R.id.txtAccount).text)
        val customer = customer()
        Prefs.putString(Constants.ADDRESS, "Kolkata\nPark Street\n721601")
        // A new main screen is built after logging in and saving an address, because the account
        // text is set only when its view is created.
        val main = buildActivity(TormeLioMainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_account
        shadowOf(Looper.getMainLooper()).idle()
        val text = main.findViewById<TextView>(R.id.txtAccount).text.toString()
        for (part in listOf("Asha Roy", customer.get("email").asString, customer.get("telephone").asString, "Park Street")) {
            assertTrue(text, text.contains(part))
        }
    }
}
