/*
 * An empty marker that inherits fromNet and getInstance from the base response contract.
 */
package com.welvador.mycloud.network.dao.response;

public interface N_RespFBFriendDAO extends N_RespModelDAO {

}
