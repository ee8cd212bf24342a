/*
 * Gson model of one order in a list: id, status and date as strings, and the total as a number.
 */
package com.tormelio.algosoft.tormelio.beans;

import com.google.gson.annotations.SerializedName;

public class OrderResponse {

    @SerializedName("order_id")
    public String orderId;

    @SerializedName("total")
    public Float total;

    @SerializedName("order_status")
    public String orderStatus;

    @SerializedName("date_added")
    public String dateAdded;
}
