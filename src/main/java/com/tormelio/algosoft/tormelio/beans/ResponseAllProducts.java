/*
 * Gson wrapper for a list of products under the "products" key.
 */
package com.tormelio.algosoft.tormelio.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResponseAllProducts {

    @SerializedName("products")
    public List<ProductObj> products;
}
