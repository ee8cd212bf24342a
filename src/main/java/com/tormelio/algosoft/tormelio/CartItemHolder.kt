package com.tormelio.algosoft.tormelio

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Views from cart_product_item, looked up once per holder. A missing id fails when the holder is
 * created.
 */
class CartItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var productName: TextView = itemView.findViewById(R.id.productName)
    var productPrice: TextView = itemView.findViewById(R.id.txtPrice)
    var itemPrice: TextView = itemView.findViewById(R.id.txtPerPrice)
    val btnDelete: ImageView = itemView.findViewById(R.id.btnDelete)
    var titleImage: ImageView = itemView.findViewById(R.id.titleImage)

}
