/*
 * Holds the one log tag that the app's Java classes pass to Log.
 */
package com.quanonia.bc2;

class Constants {
	
	public static final String TAG = "bc2 (java)";
}
