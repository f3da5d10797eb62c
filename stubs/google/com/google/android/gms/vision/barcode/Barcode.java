/*
 * Stand-in for Google Play services Vision's Barcode: a code found in a picture, with its text.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public String rawValue;
    public String displayValue;
}
