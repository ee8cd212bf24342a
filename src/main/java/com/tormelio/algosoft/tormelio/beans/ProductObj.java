/*
 * Gson model of a product in a list: its id, name, thumbnail and tax, all kept as strings.
 */
package com.tormelio.algosoft.tormelio.beans;

import com.google.gson.annotations.SerializedName;

public class ProductObj {

    @SerializedName("product_id")
    public String productId;

    @SerializedName("name")
    public String name;

    @SerializedName("thumb")
    public String thumb;

    @SerializedName("tax")
    public String tax;
}
