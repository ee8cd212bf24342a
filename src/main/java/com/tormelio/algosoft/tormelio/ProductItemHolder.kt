package com.tormelio.algosoft.tormelio

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

/**
 * Looks up the views of one product_list_item row once, so binding can reuse them.
 */
class ProductItemHolder(itemView: View) : RecyclerView.ViewHolder (itemView){
    var titleImage: ImageView = itemView.findViewById(R.id.titleImage) as ImageView
    var productName: TextView = itemView.findViewById(R.id.productName) as TextView
    var productPrice: TextView = itemView.findViewById(R.id.productPrice) as TextView
    val btnBuy:Button=itemView.findViewById(R.id.btnBuy) as Button
}
