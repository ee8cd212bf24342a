/*
 * Gson model of one product's details; quantity arrives as a string and price as a Float, so only
 * the price can enter sums without parsing.
 */
package com.tormelio.algosoft.tormelio.beans;

import com.google.gson.annotations.SerializedName;

public class ProductEObj {

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("quantity")
    public String quantity;

    @SerializedName("price")
    public Float price;

    @SerializedName("image")
    public String image;
}
