/*
 * Gson model of one cart line, with every field, money included, kept as the server's string;
 * cartId is the key the cart remove call takes.
 */
package com.tormelio.algosoft.tormelio.beans;

import com.google.gson.annotations.SerializedName;

public class CartProduct {

    @SerializedName("cart_id")
    public String cartId;

    @SerializedName("name")
    public String name;

    @SerializedName("quantity")
    public String quantity;

    @SerializedName("price")
    public String price;

    @SerializedName("total")
    public String total;
}
