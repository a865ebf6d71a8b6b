/*
 * Contract for request DAOs: toNet turns a request model into a network object, and request sends
 * it and returns an int.
 */
package com.welvador.mycloud.network.dao.request;

import com.welvador.mycloud.network.dao.N_ModelDAO;
import com.welvador.mycloud.network.models.request.N_ReqModel;

public interface N_ReqModelDAO extends N_ModelDAO {
    int request(N_ReqModel n_ReqModel);
    Object toNet(N_ReqModel n_ReqModel);
}
