/*
 * Holds the image, name, price and buy-button views of one inflated product_list_item row, looked
 * up once, so ProductListAdapter can fill and wire them on every bind.
 */
package com.tormelio.algosoft.tormelio

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

class ProductItemHolder(itemView: View) : RecyclerView.ViewHolder (itemView){
    var titleImage: ImageView = itemView.findViewById(R.id.titleImage)
    var productName: TextView = itemView.findViewById(R.id.productName)
    var productPrice: TextView = itemView.findViewById(R.id.productPrice)
    val btnBuy:Button=itemView.findViewById(R.id.btnBuy)
}
