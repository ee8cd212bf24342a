/*
 * Gson model of one change in an order's status: the status text and when it was added.
 */
package com.tormelio.algosoft.tormelio.beans.order;

import com.google.gson.annotations.SerializedName;

public class History {

    @SerializedName("status")
    public String status;

    @SerializedName("date_added")
    public String dateAdded;
}
