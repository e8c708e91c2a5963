/*
 * Declares an empty public class with no fields or methods.
 */
package com.belnonor.android.nrpdriver;

public class GlobalData {}
