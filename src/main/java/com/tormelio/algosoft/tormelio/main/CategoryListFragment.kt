/*
 * Shows a list of categories loaded from the server and records the user's pick before handing off
 * to the main activity. onCreateView builds the RecyclerView and adapter in setupUI before
 * setupData sends the request, so the adapter exists when the reply fills it. A row selection
 * stores its long value and a selected flag in Prefs, then opens TormeLioMainActivity and finishes
 * the host. On later launches, onCreate reads that flag and skips this screen.
 */
package com.tormelio.algosoft.tormelio.main

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.koushikdutta.ion.Ion
import com.tormelio.algosoft.tormelio.ApiRoutes
import com.tormelio.algosoft.tormelio.CategoryParentListAdapter
import com.tormelio.algosoft.tormelio.Constants
import com.tormelio.algosoft.tormelio.TormeLio
import com.tormelio.algosoft.tormelio.TormeLioMainActivity
import com.tormelio.algosoft.tormelio.R
import com.tormelio.algosoft.tormelio.beans.ResponseAllCategories
import com.pixplicity.easyprefs.library.Prefs
import kotlinx.android.synthetic.main.fragment_category_list.view.*

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [CategoryListFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class CategoryListFragment : Fragment() {

    /**
     * Assigned in setupUI, which onCreateView calls before setupData, so the network callback
     * always finds it initialized.
     */
    lateinit var categoryListAdapter:CategoryParentListAdapter

    private var param1: String? = null
    private var param2: String? = null

    // Deserializes JSON into the reified type via a TypeToken
    private inline fun <reified T> Gson.fromJson(json: String) = this.fromJson<T>(json, object : TypeToken<T>() {}.type)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        // Once a category has been chosen (flag set by the row click in setupUI), this screen is
        // skipped: the main activity opens and the host activity finishes.
        if (Prefs.getBoolean(Constants.PREFS_CATEGORY_SELECTED,false)){
            startActivity(Intent(activity!!,TormeLioMainActivity::class.java))
            activity?.finish()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        val v = inflater.inflate(R.layout.fragment_category_list, container, false)
        setupUI(v)
        setupData()
        return v
    }
    private fun setupData(){
        // Posts user and key as body parameters to the categories route built from
        // TormeLio.apiToken. The JSON reply arrives asynchronously in the callback, where a
        // non-null e means the request failed and only a toast is shown.
        Ion.with(this)
                .load(ApiRoutes.getCategories(TormeLio.apiToken))
                .setBodyParameter("user","apiuser")
                .setBodyParameter("key",getString(R.string.api_key))
                .asJsonObject()
                .setCallback { e, result ->
            if (e != null){
                Toast.makeText(activity!!,"Failed to connect to server",Toast.LENGTH_SHORT).show()

            }else{
                Log.e("API TOKEN",result.toString())
                try {


                Log.e("API TOKEN","Before printing response")
                // Only the object under the success key is used: it is serialized back to a string
                // and parsed into ResponseAllCategories. A missing success key or a non-object
                // value throws here. The catch only logs it, so the adapter's list stays as it
                // was.
                var jsonSuccess = Gson().toJson(result.get("success").asJsonObject)
                Log.e("API TOKEN","Response "+jsonSuccess)
                var categories = Gson().fromJson(jsonSuccess,ResponseAllCategories::class.java)

                    categoryListAdapter.setCategories(categories.categories)
                } catch (e: Exception){
                    Log.e("API TOKEN","Error "+e.message)
                    e.printStackTrace()
                }
            }
        }
    }

    private fun setupUI(v:View){
        categoryListAdapter = CategoryParentListAdapter()

        v.rcViewCategory.layoutManager = LinearLayoutManager(activity)
        v.rcViewCategory.setHasFixedSize(true)

        categoryListAdapter.setListenter(object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                Toast.makeText(activity,"Clicked on ${p3}",Toast.LENGTH_SHORT).show()
                // The long that the adapter reports for the row is saved as the default category.
                // It is saved along with the flag that onCreate checks, and then the host activity
                // is replaced by the main one.
                Prefs.putLong(Constants.PREFS_DEFAULT_CATEGORY,p3)
                Prefs.putBoolean(Constants.PREFS_CATEGORY_SELECTED,true)
                startActivity(Intent(activity!!,TormeLioMainActivity::class.java))
                activity?.finish()
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }
        })

        v.rcViewCategory.adapter = categoryListAdapter
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            CategoryListFragment().apply {
                // Packs both strings into the arguments Bundle that onCreate reads back into
                // param1 and param2. The Bundle is kept when the framework re-creates the
                // fragment.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
