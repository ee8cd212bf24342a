package com.tormelio.algosoft.tormelio;

import java.net.URLEncoder;

public class ApiRoutes {

    //    Authentication Routes
    public static String sendOtp() {
        // The '&' joins api_token to the route query parameter that API_ROOT already opened.
        return Constants.API_ROOT + "api/login/sendOtp&api_token=1";
    }

    public static String initiateApi() {
        return Constants.API_ROOT + "api/login&api_token=1";
    }

    public static String verifyOtp() {
        return Constants.API_ROOT + "api/login/verifyPhone&api_token=1";
    }

    public static String registerAccount() {
        return Constants.API_ROOT + "api/login/register&api_token=1";
    }

    public static String login() {
        return Constants.API_ROOT + "api/customer/login&api_token=1";
    }

    //    Category Routes
    public static String getCategories(String key) {
        return Constants.API_ROOT + "api/product/categories&api_token=" + key;
    }

    //    Cart Routes
    public static String addToCart(String key) {
        return Constants.API_ROOT + "api/cart/add&api_token=" + key;
    }

    public static String viewCart(String key) {
        return Constants.API_ROOT + "api/cart/products&api_token=" + key;
    }

    //    Product Routes
    public static String getProductsByCategoryId(String key, String categoryId) {
        return Constants.API_ROOT + "api/product/getByCategory&api_token=" + key + "&path=" + categoryId;
    }

    public static String getProductById(String key) {
        return Constants.API_ROOT + "api/product/getProduct&api_token=" + key;
    }

    public static String removeFromCart(String key) {
        return Constants.API_ROOT + "api/cart/remove&api_token=" + key;
    }

    /**
     * Only the search text goes through URLEncoder, so a space becomes '+' and '&' becomes "%26".
     * "red & blue" is sent as "red+%26+blue" and cannot split into extra parameters.
     */
    public static String searchProducts(String key, String query) {
        return Constants.API_ROOT + "api/product/search&api_token=" + key + "&search=" + URLEncoder.encode(query);
    }

    //    Payment and Shipping Routes
    public static String setPaymentAddress(String key) {
        return Constants.API_ROOT + "api/payment/address&api_token=" + key;
    }

    public static String setShippingAddress(String key) {
        return Constants.API_ROOT + "api/shipping/address&api_token=" + key;
    }

    public static String getPaymentMethods(String key) {
        return Constants.API_ROOT + "api/payment/methods&api_token=" + key;
    }

    public static String getShippingMethods(String key) {
        return Constants.API_ROOT + "api/shipping/methods&api_token=" + key;
    }

    public static String setPaymentMethod(String key) {
        return Constants.API_ROOT + "api/payment/method&api_token=" + key;
    }

    public static String setShippingMethod(String key) {
        return Constants.API_ROOT + "api/shipping/method&api_token=" + key;
    }

    public static String setCustomer(String key) {
        return Constants.API_ROOT + "api/customer&api_token=" + key;
    }

//    Order

    public static String createOrder(String key, String customerId) {
        return Constants.API_ROOT + "api/order/add&api_token=" + key + "&customer_id=" + customerId;
    }

    public static String getBanners() {
        return Constants.API_ROOT + "api/product/banner&api_token=1";
    }

    public static String getOrders(String key, String customerId) {
        return Constants.API_ROOT + "api/order/getMyOrders&api_token=" + key + "&customer_id=" + customerId;
    }

    /**
     * orderId is appended raw as order_id, so it must already be URL-safe, for example numeric.
     */
    public static String orderDetails(String key, String orderId) {
        return Constants.API_ROOT + "api/order/details&api_token=" + key + "&order_id=" + orderId;
    }

    /**
     * Points at the order history route with order_id, not at a separate refund route.
     */
    public static String requestRefund(String key, String orderId) {
        return Constants.API_ROOT + "api/order/history&api_token=" + key + "&order_id=" + orderId;
    }
}
