/*
 * Gson model that holds only the id of an order the store has placed.
 */
package com.tormelio.algosoft.tormelio.beans;

import com.google.gson.annotations.SerializedName;

public class OrderObj {

    @SerializedName("order_id")
    public String orderId;
}
