/*
 * Wraps the product details response, whose single "product" JSON object maps to a ProductEObj.
 */
package com.tormelio.algosoft.tormelio.beans;

import com.google.gson.annotations.SerializedName;

public class ProductDetailsResponse {

    /**
     * Maps the JSON key "product" to this field.
     */
    @SerializedName("product")
    ProductEObj product;

    public ProductEObj getProduct() {
        return product;
    }

    public void setProduct(ProductEObj product) {
        this.product = product;
    }
}
