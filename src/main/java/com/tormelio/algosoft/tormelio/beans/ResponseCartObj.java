/*
 * Gson model of the cart response: its lines, a list of totals each with a title, display text and
 * numeric amount, and one shipping entry with its text, amount and description.
 */
package com.tormelio.algosoft.tormelio.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResponseCartObj {

    @SerializedName("products")
    public List<CartProduct> products;

    @SerializedName("totals")
    public List<Total> totals;

    @SerializedName("shipping")
    public Shipping shipping;

    public static class Total {
        @SerializedName("title")
        public String title;

        @SerializedName("text")
        public String text;

        @SerializedName("amount")
        public Float amount;
    }

    /**
     * Here amount stays a string, unlike Total.amount, so it needs parsing before any arithmetic.
     */
    public static class Shipping {
        @SerializedName("text")
        public String text;

        @SerializedName("amount")
        public String amount;

        @SerializedName("description")
        public String description;
    }
}
