/*
 * Marker type for register request DAOs; adds nothing to N_ReqModelDAO.
 */
package com.welvador.mycloud.network.dao.request;

public interface N_ReqRegisterDAO extends N_ReqModelDAO {
}
