/*
 * Wire payload passed to and from the encoder/decoder, as text or as bytes.
 */
package com.welvador.mycloud.store.network.models;

public class NetworkDM 
{
	// Attributes
	public String networkStringData = null;
	public byte [] networkBytesData = null;
}
