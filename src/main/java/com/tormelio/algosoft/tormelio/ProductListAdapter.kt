/*
 * Feeds a RecyclerView from a list of ProductObj: onCreateViewHolder inflates product_list_item
 * rows, and onBindViewHolder fills price, name and thumbnail and wires the buy button and
 * thumbnail to report the row's product id through onClicked. setProducts replaces the whole list
 * and redraws. onClicked must be set before any row is tapped, and context is captured from the
 * parent when a holder is created, before any bind uses it.
 */
package com.tormelio.algosoft.tormelio

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import com.bumptech.glide.Glide
import com.tormelio.algosoft.tormelio.beans.ProductObj

class ProductListAdapter:RecyclerView.Adapter<ProductItemHolder>(){
    var products=ArrayList<ProductObj>()
    /**
     * Used as a plain callback: onItemSelected receives a null parent, the tapped view, the row
     * index and the product id.
     */
    lateinit var onClicked:AdapterView.OnItemSelectedListener
    lateinit var context:Context
    @JvmName("setOnClickedListener")
    fun setOnClicked(listener:AdapterView.OnItemSelectedListener){
        onClicked=listener
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductItemHolder {
        context=parent.context;
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.product_list_item, parent,false)
        return ProductItemHolder(itemView)
    }
    override fun getItemCount():Int{
        return products.size
    }

    override fun onBindViewHolder(itemView: ProductItemHolder, index: Int) {
       // Any exception while binding is swallowed, leaving that row partly filled.
       try {
        // The price line shows the product's tax field followed by a per-piece suffix.
        itemView.productPrice.text=products[index].tax+" / piece"
        itemView.productName.text=products[index].name
        Glide.with(context).load(products[index].thumb).into(itemView.titleImage)
        itemView.btnBuy.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                if (onClicked != null) {
                    onClicked.onItemSelected(null, p0, index, (products[index].productId).toLong())
                }
            }
        })
        // Tapping the thumbnail reports the same event as the buy button.
        itemView.titleImage.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                if (onClicked != null) {
                    onClicked.onItemSelected(null, p0, index, (products[index].productId).toLong())
                }
            }
        })
    }catch (e:Exception){
        }
    }
    fun setProducts(products:List<ProductObj>){
        // Copies the elements into the adapter's own list, so later changes to the caller's list
        // are not shown until setProducts is called again.
        this.products.clear()
        this.products.addAll(products)
        notifyDataSetChanged()
    }
}
