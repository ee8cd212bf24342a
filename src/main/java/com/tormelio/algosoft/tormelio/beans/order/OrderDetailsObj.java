/*
 * Gson model of an order's details: its product lines and its status history, both in the order
 * the server sends them.
 */
package com.tormelio.algosoft.tormelio.beans.order;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderDetailsObj {

    @SerializedName("products")
    public List<Product> products;

    @SerializedName("histories")
    public List<History> histories;
}
