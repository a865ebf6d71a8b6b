/*
 * Marker type for buddy-status request DAOs; adds nothing to N_ReqModelDAO.
 */
package com.welvador.mycloud.network.dao.request;

public interface N_ReqBuddyStatusDAO extends N_ReqModelDAO {
}
