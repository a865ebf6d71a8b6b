/*
 * Converts in both directions between a NetworkDM carrying wire data and a map of named values.
 */
package com.welvador.mycloud.store.network.dao;

import com.welvador.mycloud.store.network.models.NetworkDM;

import java.util.Map;

public interface NetworkDMDAO 
{
	// Instance Methods
	public Map<String, Object> decodeNetworkData(NetworkDM _networkDM);
	public NetworkDM encodeNetworkData(Map<String, Object> _networkMapData);
}
