/*
 * Ids that select a network data format, plus the key name used for network requests.
 */
package com.welvador.mycloud.store.network;

public class NetworkConstants 
{
	// Constants
	public static final int NDAO_ID_NONE = 0;
	public static final int NDAO_ID_JSON = 1;
	public static final String NETREQUEST = "netRequest";
}
