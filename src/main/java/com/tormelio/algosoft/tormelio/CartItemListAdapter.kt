/*
 * Shows cart products in a RecyclerView and turns delete taps into calls on a listener that the
 * owner supplies. setProducts replaces the whole list and redraws it. deleteAt removes one row
 * after the server confirms the removal. Each bound row reports its current position and its cart
 * id through onClicked.
 */
package com.tormelio.algosoft.tormelio

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Toast

import com.tormelio.algosoft.tormelio.beans.CartProduct

class CartItemListAdapter: RecyclerView.Adapter<CartItemHolder>() {

    var products: ArrayList<CartProduct> = ArrayList()
    /**
     * Must be set through setListenter before any delete button is tapped. Otherwise reading it
     * throws inside the click handler, which the try around binding does not cover.
     */
    lateinit var onClicked: AdapterView.OnItemSelectedListener
    lateinit var context: Context

    fun setListenter(listener: AdapterView.OnItemSelectedListener) {
        onClicked = listener
    }

    /**
     * An index at or past the list size is ignored.
     */
    fun deleteAt(idx: Int) {
        if (products.size > idx) {
            products.removeAt(idx)
            notifyItemRemoved(idx)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CartItemHolder {
        // Kept from the parent so the delete handler can show its toast.
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        val cellView = inflater.inflate(R.layout.cart_product_item, parent, false)
        return CartItemHolder(cellView)
    }

    override fun getItemCount(): Int {
        return products.size
    }

    override fun onBindViewHolder(
        itemView: CartItemHolder,
        index: Int
    ) {
        // Any exception while binding is swallowed, and the row keeps whatever a recycled holder
        // last displayed.
        try {
            val product = products[index]
            // A product named Tea with quantity 2 shows as "Tea (2 pcs)" after cleanHtml.
            itemView.productName.text = (Helper.cleanHtml(product.name + " (" + product.quantity + " pcs)"))
            itemView.productPrice.text = product.total
            itemView.itemPrice.text = (product.price) + " per pc."
            itemView.btnDelete.setOnClickListener {
                // The last remaining item may not be deleted
                if (products.size <= 1) {
                    Toast.makeText(context, "At least one item is required in cart", Toast.LENGTH_SHORT).show()
                } else {
                    // The position passed here is the row's current one, which stays right after
                    // earlier rows are removed. The parent and view arguments are always null.
                    onClicked.onItemSelected(
                        null,
                        null,
                        itemView.adapterPosition,
                        product.cartId.toLong()
                    )
                }
            }
        } catch (e: java.lang.Exception) {
        }

    }

    fun setProducts(productList: List<CartProduct>) {
        products.clear()
        products.addAll(productList)
        notifyDataSetChanged()
    }

}
