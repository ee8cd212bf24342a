/*
 * Gson model of one line of a placed order, with quantity, price and line total kept as the
 * server's strings.
 */
package com.tormelio.algosoft.tormelio.beans.order;

import com.google.gson.annotations.SerializedName;

public class Product {

    @SerializedName("name")
    public String name;

    @SerializedName("quantity")
    public String quantity;

    @SerializedName("price")
    public String price;

    @SerializedName("total")
    public String total;
}
