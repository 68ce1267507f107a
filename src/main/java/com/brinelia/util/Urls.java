/*
 * Holds the site root URL that the home screen loads.
 */
package com.brinelia.util;

public class Urls {
    public static final String host = "https://www.brinelia.com/";
}
