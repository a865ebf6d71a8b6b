/*
 * Common parent type for network DAO interfaces; declares no methods.
 */
package com.welvador.mycloud.network.dao;

public interface N_ModelDAO {
}
