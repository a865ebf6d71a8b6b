/*
 * Marker type for contact-match request DAOs; adds nothing to N_ReqModelDAO.
 */
package com.welvador.mycloud.network.dao.request;

public interface N_ReqMyCloudMatchDAO extends N_ReqModelDAO {
}
