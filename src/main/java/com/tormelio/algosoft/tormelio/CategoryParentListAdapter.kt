/*
 * Lists categories with a name and an image, and forwards a tap to a listener. setCategories swaps
 * in a new list and redraws it. onBindViewHolder fills each row and installs a click handler that
 * calls onClicked.onItemSelected with the row's container, the bound index and categoryId as the
 * id.
 */
package com.tormelio.algosoft.tormelio

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.AdapterView

import com.bumptech.glide.Glide
import com.tormelio.algosoft.tormelio.beans.ResponseCategory

class CategoryParentListAdapter : RecyclerView.Adapter<CategoryParentHolder>() {

    var categories: ArrayList<ResponseCategory> = ArrayList()
    lateinit var onClicked: AdapterView.OnItemSelectedListener
    lateinit var context: Context

    fun setListenter(listener: AdapterView.OnItemSelectedListener) {
        onClicked = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryParentHolder {
        // Captured here because onBindViewHolder uses it for Glide.
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        val cellView = inflater.inflate(R.layout.category_parent, parent, false)
        return CategoryParentHolder(cellView)
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun onBindViewHolder(itemView: CategoryParentHolder, index: Int) {
        itemView.txtTitle.text = categories[index].name
        Glide.with(context).load(Constants.IMAGE_ROUTE + categories[index].image).into(itemView.titleImage);
        itemView.container.setOnClickListener {
            try {
                // The index is the one captured when the row was bound. Any exception thrown here,
                // including one from an unset onClicked, is swallowed and the tap then does
                // nothing.
                onClicked.onItemSelected(
                    null,
                    itemView.container,
                    index,
                    categories[index].categoryId.toLong()
                )
            } catch (e: java.lang.Exception) {
            }
        }
    }

    fun setCategories(categoryList: List<ResponseCategory>) {
        categories.clear()
        categories.addAll(categoryList)
        notifyDataSetChanged()
    }

}
