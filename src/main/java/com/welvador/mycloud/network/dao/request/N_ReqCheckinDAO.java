/*
 * Marker type for check-in request DAOs; adds nothing to N_ReqModelDAO.
 */
package com.welvador.mycloud.network.dao.request;

public interface N_ReqCheckinDAO extends N_ReqModelDAO {
}
