/*
 * Hands out the encoder/decoder for a format id.
 */
package com.welvador.mycloud.store.network;

import com.welvador.mycloud.store.network.dao.JSONMDAO;
import com.welvador.mycloud.store.network.dao.NetworkDMDAO;
import com.welvador.mycloud.store.network.dao.impl.JSONMDAOImpl;

public class NetworkManager 
{

	// Attributes
	private static JSONMDAO jsonMDAO = new JSONMDAOImpl();

	// Static Methods
	public static NetworkDMDAO fetchNetworkDMDAO(int _type)
	{
		NetworkDMDAO __networkDMDAO = null;
		// Only NDAO_ID_JSON maps to the single shared JSON instance; any other id, including
		// NDAO_ID_NONE, returns null.
		if(_type == NetworkConstants.NDAO_ID_JSON)
			__networkDMDAO = jsonMDAO;
		
		return __networkDMDAO;
	}
}
