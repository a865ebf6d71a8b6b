/*
 * Declares the response parser contract: getInstance supplies an empty model, and fromNet fills a
 * model from network data.
 */
package com.welvador.mycloud.network.dao.response;

import com.welvador.mycloud.network.dao.N_ModelDAO;
import com.welvador.mycloud.network.models.response.N_RespModel;

public interface N_RespModelDAO extends N_ModelDAO {

	public N_RespModel fromNet(Object net);

	public N_RespModel getInstance();
}
