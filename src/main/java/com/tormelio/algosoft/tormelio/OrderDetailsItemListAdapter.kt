/*
 * Feeds a list of order products to a RecyclerView, each row showing a name with quantity, a total
 * and a per-piece price. setProducts replaces the whole list and refreshes every row, and deleteAt
 * drops one row with a removal notification. Rows read the list by position, so each row shows the
 * product at its position.
 */
package com.tormelio.algosoft.tormelio

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.AdapterView

import com.tormelio.algosoft.tormelio.beans.order.Product

class OrderDetailsItemListAdapter : RecyclerView.Adapter<OrderDetailsItemHolder>() {

    lateinit var onClicked: AdapterView.OnItemSelectedListener
    var products = ArrayList<Product>()
    lateinit var context: Context

    fun setListenter(listener : AdapterView.OnItemSelectedListener){
        onClicked = listener
    }

    /**
     * Callers must pass a non-negative index; an index at or past the end is ignored, and nothing
     * is notified.
     */
    fun deleteAt(index: Int){
        if (products.size > index) {
            products.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderDetailsItemHolder {
        context = parent.context
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.order_product_item, parent, false)
        return OrderDetailsItemHolder(itemView)
    }

    override fun getItemCount(): Int {
        return products.size
    }

    override fun onBindViewHolder(itemView: OrderDetailsItemHolder, index: Int){
        try {
            var product = products[index]
            // Example: name Shirt with quantity 2 gives Shirt (2 pcs) before Helper.cleanHtml is
            // applied.
            itemView.productName.text = Helper.cleanHtml(product.name + " (" + product.quantity + " pcs)")
            // Example: a total of 500 shows as Rs.500, and a price of 250 shows as Rs.250 per pc.
            itemView.productPrice.text = "Rs." + product.total
            itemView.itemPrice.text = "Rs."+ product.price + " per pc."
        }
        catch (e: Exception){

        }
    }

    /**
     * Copies the entries into the adapter's own list, so adding to or removing from productList
     * later does not change the rows.
     */
    fun setProducts(productList: List<Product>) {
        products.clear()
        products.addAll(productList)
        notifyDataSetChanged()
    }
}
