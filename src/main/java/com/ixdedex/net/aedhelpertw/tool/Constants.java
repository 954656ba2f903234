/*
 * Two string constants, which the compiler copies into every class that uses them.
 */
package com.ixdedex.net.aedhelpertw.tool;

public class Constants {
    public static final String FLURRY_KEY = "AEDHELPERTW_FLURRY_KEY";
    public static final String TOKEN = "AEDHELPERTW_TOKEN";
}
