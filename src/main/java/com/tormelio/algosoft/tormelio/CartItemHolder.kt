package com.tormelio.algosoft.tormelio

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Views from cart_product_item, looked up once per holder. A missing id fails the cast when the
 * holder is created.
 */
class CartItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var productName: TextView = itemView.findViewById(R.id.productName) as TextView
    var productPrice: TextView = itemView.findViewById(R.id.txtPrice) as TextView
    var itemPrice: TextView = itemView.findViewById(R.id.txtPerPrice) as TextView
    val btnDelete: ImageView = itemView.findViewById(R.id.btnDelete) as ImageView
    var titleImage: ImageView = itemView.findViewById(R.id.titleImage) as ImageView

}
