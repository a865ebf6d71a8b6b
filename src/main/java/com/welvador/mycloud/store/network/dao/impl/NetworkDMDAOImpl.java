/*
 * Common abstract base for the encoder/decoder implementations; it declares no members.
 */
package com.welvador.mycloud.store.network.dao.impl;

import com.welvador.mycloud.store.network.dao.NetworkDMDAO;

abstract public class NetworkDMDAOImpl implements NetworkDMDAO
{
}
