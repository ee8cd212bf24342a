/*
 * Holds one product row's views, each looked up once when the holder is created, so binding can
 * set text without searching the view tree again.
 */
package com.tormelio.algosoft.tormelio

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

class OrderDetailsItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var productName : TextView = itemView.findViewById(R.id.productName)
    /**
     * Shows the row's line total, while itemPrice shows the price for a single piece.
     */
    var productPrice : TextView = itemView.findViewById(R.id.txtPrice)
    var itemPrice : TextView = itemView.findViewById<TextView>(R.id.txtPerPrice)
    var titleImage : ImageView = itemView.findViewById(R.id.titleImage)

}
