/*
 * Base class for Robolectric tests that drive the app's screens against one StoreServer shared by
 * every test class. Before each test the app's API and image roots are pointed at that server's
 * port. State is set up either through the app's own screens or by posting straight to the server.
 * waitUntil, next and started step from screen to screen, and each started intent is taken off
 * Robolectric's queues so later waits see only new ones.
 */
package com.tormelio.algosoft.tormelio

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import store.StoreServer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Runs the app in Robolectric against one in-process stub store (stubs/store) and helps the tests
 * wait for Ion's answers, which arrive on the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StoreTest {

    /**
     * The server starts on first use on a free port and is never stopped in this class, so
     * customers and orders pile up across tests.
     */
    companion object {
        val store: StoreServer by lazy { StoreServer.start(0) }
        private var emails = 0
    }

    private val root get() = "http://127.0.0.1:${store.port()}/"

    @Before
    fun pointAppAtStore() {
        Constants.API_ROOT = root + "index.php?route="
        Constants.IMAGE_ROUTE = root + "image/"
    }

    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
            // Idling runs what was posted to the main looper; without it the awaited answers would
            // never be handled.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Waits for [from] to start an activity of [type], then creates and resumes it. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // An intent that is already queued ends the wait at once; peek leaves it in place for
        // started().
        var intent = shadowOf(from).peekNextStartedActivity()
        waitUntil("${type.simpleName} to start") {
            intent = shadowOf(from).peekNextStartedActivity(); intent != null
        }
        started(from)
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Takes the activity that [from] started last off both of Robolectric's queues. */
    fun started(from: Activity): Intent {
        shadowOf(from).nextStartedActivityForResult
        return shadowOf(from).nextStartedActivity
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** A request to the stub store, outside the app: test set-up and checks of the store's state. */
    fun post(route: String, vararg params: Pair<String, String>): JsonObject {
        // The route is not encoded, so callers can append query parameters to it, as customer()
        // does with api_token.
        val connection = URL(root + "index.php?route=" + route).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { out ->
            out.write(params.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray())
        }
        // A 4xx or 5xx status makes inputStream throw here, which fails the test; error answers
        // sent with status 200 pass through.
        return JsonParser().parse(connection.inputStream.reader().readText()).asJsonObject
    }

    /** A session as InitiateSession opens it. */
    fun startSession(): String {
        val initiate = Robolectric.buildActivity(InitiateSession::class.java).setup().get()
        // Finishing is taken to mean the token arrived; whatever TormeLio.apiToken holds at that
        // point is returned.
        waitUntil("the API token") { initiate.isFinishing }
        started(initiate)
        return TormeLio.apiToken
    }

    /** A new customer, registered at the store; with [login] also logged in through LoginScreen. */
    fun customer(login: Boolean = true): JsonObject {
        val phone = "98" + (10000000 + emails)
        val email = "customer${emails++}@example.com"
        // Order matters: verifyPhone needs the code that sendOtp kept, read back with otpFor, and
        // register needs the verified phone. These routes ignore api_token, and their answers are
        // not checked.
        post("api/login/sendOtp&api_token=1", "phone" to phone)
        post("api/login/verifyPhone&api_token=1", "phone" to phone, "otp" to store.otpFor(phone))
        post("api/login/register&api_token=1", "telephone" to phone, "firstname" to "Asha", "lastname" to "Roy",
                "email" to email, "password" to "secret", "confirm" to "secret", "agree" to "1")
        if (login) {
            Prefs.putBoolean(Constants.PREFS_CATEGORY_SELECTED, true)
            val screen = Robolectric.buildActivity(LoginScreen::class.java).setup().get()
            screen.findViewById<EditText>(R.id.email).setText(email)
            screen.findViewById<EditText>(R.id.password).setText("secret")
            screen.tap("Login")
            waitUntil("the login") { screen.isFinishing }
            started(screen)
        }
        // Logs in at the store directly, so the customer record comes back whether or not [login]
        // was set.
        return post("api/customer/login&api_token=1", "email" to email, "password" to "secret").getAsJsonObject("customer")
    }

    /** Clicks the view of this activity whose text is [text], as a user taps a button. */
    fun Activity.tap(text: String) {
        val found = ArrayList<View>()
        // findViewsWithText matches any text that contains [text], ignoring case; the filter keeps
        // only an exact match, and first() throws if there is none.
        window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.first { (it as TextView).text.toString() == text }.performClick()
    }

    /** Row [index] of a list, laid out as the screen would show it. */
    fun RecyclerView.row(index: Int): View {
        // The list gets an exact 1080 by 5000 px size and is laid out so the adapter binds the
        // rows that fit; a row beyond that has no holder, and !! throws.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 5000)
        return findViewHolderForAdapterPosition(index)!!.itemView
    }
}
