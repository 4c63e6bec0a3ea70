/*
 * Declares an empty public class with no fields or methods.
 */
package com.meldelia.boilerplate.ads;

public class StartAppAdManager {
}
