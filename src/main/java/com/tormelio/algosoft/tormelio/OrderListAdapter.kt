/*
 * Shows a list of orders in a RecyclerView, each row giving the order number, a total to two
 * decimals, a coloured status and the order date. setOrders replaces the list and redraws all
 * rows, and onBindViewHolder fills one row from the order at its position. Tapping a row's card
 * starts OrderDetailsActivity with that order's id under the extra order_id. If binding a row
 * throws, the stack trace is printed and the rest of that row is skipped.
 */
package com.tormelio.algosoft.tormelio

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import com.tormelio.algosoft.tormelio.beans.OrderResponse

import java.text.SimpleDateFormat

@SuppressLint("SimpleDateFormat")
class OrderListAdapter : RecyclerView.Adapter<OrderItemHolder>() {

    lateinit var onClicked: AdapterView.OnItemSelectedListener
    var orders = ArrayList<OrderResponse>()
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderItemHolder {
        // The context is stored here so the click listener set during binding can start an
        // activity; holders are always created before they are bound, so it is set by the time any
        // card is tapped.
        context = parent.context
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.order_item, parent, false)
        return OrderItemHolder(itemView)
    }

    override fun getItemCount(): Int {
        return orders.size
    }

    override fun onBindViewHolder(itemView: OrderItemHolder, index: Int){
        try {
            itemView.txtOrderNo.text = "#" + orders[index].orderId

            // Example: a total of 1234.5 shows as Rs. 1234.50.
            itemView.txtOrderAmount.text = String.format("Rs. %.2f", orders[index].total)

            val orderStatus = orders[index].orderStatus

            itemView.txtStatus.text = orderStatus
            // Colour the status: in progress, done, returns, cancelled
            if(arrayListOf<String>("Placed", "Packed", "Picked", "Shipped").contains(orderStatus))
            {
                itemView.txtStatus.setTextColor(Color.parseColor("#FF8C00"))
            }
            else if(arrayListOf<String>("Delivered", "Complete", "Refunded").contains(orderStatus))
            {
                itemView.txtStatus.setTextColor(Color.parseColor("#32CD32"))
            }
            else if(orderStatus.contains("Return") && orderStatus != "Return Rejected")
            {
                itemView.txtStatus.setTextColor(Color.parseColor("#0000ff"))
            }
            else if(arrayListOf<String>("Canceled", "Denied", "Return Rejected").contains(orderStatus))
            {
                itemView.txtStatus.setTextColor(Color.parseColor("#ff0000"))
            }
            else
            {
                // Any other status, e.g. Pending, takes the row's plain text colour
                itemView.txtStatus.setTextColor(itemView.txtOrderAmount.textColors)
            }
            val dateTime = orders[index].dateAdded
            // Keeps only the part before the first space, so a yyyy-MM-dd HH:mm:ss value keeps its
            // yyyy-MM-dd part. That part is then shown in dd/MM/yyyy form.
            val date = dateTime.split(" ")[0]
            // A date not in yyyy-MM-dd form throws here, so that row gets no date and no click
            // listener.
            val delivery = SimpleDateFormat("yyyy-MM-dd").parse(date)
            val format = SimpleDateFormat("dd/MM/yyyy")
            itemView.txtDate.text = format.format(delivery)
            itemView.container.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    val intent = Intent(context, OrderDetailsActivity:: class.java)
                    // The list is read when the card is tapped, not when it is bound. If setOrders
                    // has replaced the list since then, the id comes from the new list at that
                    // position.
                    intent.putExtra("order_id", orders[index].orderId)
                    context.startActivity(intent)
                }
            })
        }
        catch (e: Exception){
            e.printStackTrace()

        }
    }

    /**
     * Copies the given orders into the adapter's own list, so the caller's list is not kept.
     */
    fun setOrders(orders: List<OrderResponse>) {
        this.orders.clear()
        this.orders.addAll(orders)
        notifyDataSetChanged()
    }
}
