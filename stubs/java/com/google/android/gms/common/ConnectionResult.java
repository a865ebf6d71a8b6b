// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), written
// for running this app here. Only the constant the app uses.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
