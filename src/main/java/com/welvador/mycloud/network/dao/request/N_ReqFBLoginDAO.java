/*
 * Marker type for login request DAOs; adds nothing to N_ReqModelDAO.
 */
package com.welvador.mycloud.network.dao.request;

public interface N_ReqFBLoginDAO extends N_ReqModelDAO {
}
