/*
 * Holds one order row's views, each found once when the holder is created; the container card is
 * the view OrderListAdapter makes clickable to open that order's details.
 */
package com.tormelio.algosoft.tormelio

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

class OrderItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var txtDate : TextView = itemView.findViewById(R.id.txtDate)
    var txtStatus : TextView = itemView.findViewById(R.id.txtStatus)
    var txtOrderAmount : TextView = itemView.findViewById(R.id.txtAmount)
    var txtOrderNo : TextView = itemView.findViewById<TextView>(R.id.txtOrderNumber)
    var container : CardView = itemView.findViewById<CardView>(R.id.container)



}
