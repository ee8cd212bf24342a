/*
 * Gson model of one category: its id, name and image, all kept as strings.
 */
package com.tormelio.algosoft.tormelio.beans;

import com.google.gson.annotations.SerializedName;

public class ResponseCategory {

    @SerializedName("category_id")
    public String categoryId;

    @SerializedName("name")
    public String name;

    @SerializedName("image")
    public String image;
}
