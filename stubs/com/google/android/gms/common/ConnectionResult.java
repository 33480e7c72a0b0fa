/*
 * Stand-in for Google Play services (the result codes of its availability check).
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
