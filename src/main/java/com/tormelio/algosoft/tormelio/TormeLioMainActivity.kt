/*
 * Hosts the main screen: a toolbar with a drawer toggle, a side NavigationView and a
 * BottomNavigationView, both of which swap fragments into frameContainer for the same five item
 * ids. Selecting home through home() fires the bottom listener, which loads the product list, so
 * the first fragment appears during creation. The drawer header shows the name and email from the
 * customer JSON stored at login; when logged out, its image opens LoginScreen instead. Back
 * presses go home first and exit only on a second press within two seconds, tracked by bExit and a
 * delayed reset.
 */
package com.tormelio.algosoft.tormelio

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.gson.JsonParser
import com.tormelio.algosoft.tormelio.main.ProductList
import com.tormelio.algosoft.tormelio.signup.MyAccountFragment
import com.pixplicity.easyprefs.library.Prefs

class TormeLioMainActivity : AppCompatActivity() , NavigationView.OnNavigationItemSelectedListener {

    /**
     * Drawer handler covering the same destinations as the bottom bar; it closes the drawer and
     * returns true for every item, including ids that match no branch.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navigation_home -> {
                supportFragmentManager.beginTransaction().replace(R.id.frameContainer,ProductList.newInstance("","")).commit()
            }

            R.id.navigation_orders -> {
                supportFragmentManager.beginTransaction().replace(R.id.frameContainer,MyOrders.newInstance("fragment","")).commit()
            }

            R.id.navigation_account -> {
                supportFragmentManager.beginTransaction().replace(R.id.frameContainer,MyAccountFragment.newInstance("","")).commit()
            }

            R.id.navigation_search -> {
                supportFragmentManager.beginTransaction().replace(R.id.frameContainer,SearchProductFragment.newInstance("","")).commit()
            }

            R.id.navigation_cart -> {
                supportFragmentManager.beginTransaction().replace(R.id.frameContainer,CartFragment.newInstance("fragment","")).commit()
            }

        }

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(Gravity.START)
        return true
    }

    private lateinit var mDrawerToggle: ActionBarDrawerToggle

    /**
     * Read from Prefs in onCreate; -1 stands for no stored default category.
     */
    private var categoryId :Long = -1L;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        categoryId = Prefs.getLong(Constants.PREFS_DEFAULT_CATEGORY, -1)

        setSupportActionBar(findViewById(R.id.toolbar))
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // Passing the toolbar puts the toggle's indicator on it; the toggle must also be added as
        // a drawer listener below so the icon follows drawer slides.
        mDrawerToggle = ActionBarDrawerToggle(this,
                findViewById(R.id.drawer_layout),
                findViewById(R.id.toolbar),
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)

        mDrawerToggle.setDrawerIndicatorEnabled(true)
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout);
        drawer.addDrawerListener(mDrawerToggle)
        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        // Must come after the bottom listener is set, since selecting the home item is what loads
        // the first fragment through that listener.
        home()

        if (Prefs.getBoolean(Constants.PREFS_LOGGED_IN, false)) {
            try {
                val parser = JsonParser()
                // With no stored record, the default "{}" parses to an empty object, so the get
                // calls below return null and throw; the catch then leaves the header as laid out.
                val data = parser.parse(Prefs.getString(Constants.PREFS_CUSTOMER_DATA, "{}")).asJsonObject
                val headerView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
                val nav_username : TextView = headerView.findViewById(R.id.nav_username)
                nav_username.setText(data.get("firstname").asString+" "+data.get("lastname").asString)

                val nav_email : TextView = headerView.findViewById(R.id.nav_email)
                nav_email.setText(data.get("email").asString)
            } catch (e : Exception) {
                e.printStackTrace()
            }
        } else {
            // Logged-out users get a toast and a tappable header image that opens LoginScreen;
            // this activity is not finished, so it stays underneath.
            Toast.makeText(this,"Not logged in",Toast.LENGTH_SHORT).show()
            val headerView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            val imageView : ImageView = headerView.findViewById(R.id.imageView)
            imageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    startActivity(Intent(this@TormeLioMainActivity,LoginScreen::class.java))
                }
            })
        }
    }

    /**
     * Runs after state restore, so syncState makes the toggle icon match whether the restored
     * drawer is open or closed.
     */
    protected override fun onPostCreate(savedInstanceState: Bundle?) {
        mDrawerToggle.syncState()
        super.onPostCreate(savedInstanceState)
    }


    /**
     * Unlike the drawer handler, this returns false for unknown ids, so the bottom bar does not
     * show them as selected.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {

        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_home -> {
                    supportFragmentManager.beginTransaction().replace(R.id.frameContainer,ProductList.newInstance("","")).commit()
                    return true
                }

                R.id.navigation_orders -> {
                    supportFragmentManager.beginTransaction().replace(R.id.frameContainer,MyOrders.newInstance("fragment","")).commit()
                    return true
                }

                R.id.navigation_account -> {
                    supportFragmentManager.beginTransaction().replace(R.id.frameContainer,MyAccountFragment.newInstance("","")).commit()
                    return true
                }

                R.id.navigation_search -> {
                    supportFragmentManager.beginTransaction().replace(R.id.frameContainer,SearchProductFragment.newInstance("","")).commit()
                    return true
                }

                R.id.navigation_cart -> {
                    supportFragmentManager.beginTransaction().replace(R.id.frameContainer, CartFragment.newInstance("fragment","")).commit()
                    return true
                }
            }
            return false
        }
    }

    /**
     * Setting selectedItemId invokes the bottom listener, which replaces frameContainer with a new
     * ProductList.
     */
    fun home() {
        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.selectedItemId = R.id.navigation_home
    }

    private var bExit : Boolean = false;

    /**
     * The first press goes home and arms bExit, which is cleared after 2000 ms; for example,
     * presses at 0 ms and 1500 ms exit, while a second press at 2500 ms only goes home again.
     */
    override fun onBackPressed() {
        if (bExit) {
            super.onBackPressed()
        } else {
            home()
            bExit = true
            val handler = Handler()
            // A second back press within two seconds exits
            val runnable : Runnable? = object : Runnable {
                override fun run() {
                    bExit = false;
                }
            }
            handler.postDelayed(runnable, 2000)
            Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show()
        }
    }
}
