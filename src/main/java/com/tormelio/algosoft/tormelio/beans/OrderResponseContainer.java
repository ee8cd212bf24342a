/*
 * Holds the orders list from an order listing response.
 */
package com.tormelio.algosoft.tormelio.beans;

import java.util.List;

public class OrderResponseContainer {
    public List<OrderResponse> orders;
}
