/*
 * Gson target for the category listing response: the "categories" array maps to a list of
 * ResponseCategory that callers read through getCategories.
 */
package com.tormelio.algosoft.tormelio.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResponseAllCategories {

    /**
     * Stays null if the response has no "categories" key, so callers should check before
     * iterating.
     */
    @SerializedName("categories")
    private List<ResponseCategory> categories;

    public List<ResponseCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<ResponseCategory> categories) {
        this.categories = categories;
    }
}
