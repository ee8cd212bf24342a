/*
 * Gson model of a customer; MyAccountFragment parses it from the JSON stored under
 * PREFS_CUSTOMER_DATA and shows all four fields.
 */
package com.tormelio.algosoft.tormelio.beans;

import com.google.gson.annotations.SerializedName;

public class CustomerObj {

    @SerializedName("firstname")
    public String firstname;

    @SerializedName("lastname")
    public String lastname;

    @SerializedName("email")
    public String email;

    @SerializedName("telephone")
    public String telephone;
}
