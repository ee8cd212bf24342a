/*
 * Holds the shared string constants: the API and image base URLs, plus a set of
 * "tormelio."-prefixed key names. Every method in ApiRoutes reads API_ROOT.
 */
package com.tormelio.algosoft.tormelio;

public class Constants {
    public static final String API_KEY = "tormelio.api_key_new";
    /**
     * Ends at "route=", so a route path added directly after it becomes that parameter's value.
     */
    public static String API_ROOT = "http://store.example/index.php?route=";
    /**
     * Base URL for images; a relative image path is appended straight after the trailing slash.
     */
    public static String IMAGE_ROUTE = "http://store.example/image/";
    public static String PREFS_LOGGED_IN = "tormelio.logged_in";
    public static String PREFS_CUSTOMER_DATA = "tormelio.customer_data";
    public static final String PREFS_CUSTOMER_ID = "tormelio.customer_id";
    public static String PREFS_DEFAULT_CATEGORY = "tormelio.default_category";
    public static String PREFS_SKIPPED = "tormelio.skipped";
    public static String PREFS_PHONE = "tormelio.phone";
    public static String PREFS_CATEGORY_SELECTED = "tormelio.category_selected";
    public static String ADDRESS = "tormelio.address";
    public static String ADDRESS_IS_SET = "tormelio.address_set";
}
