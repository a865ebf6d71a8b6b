/*
 * Register requests carry only the base fields from N_ReqModelDAOImpl and go over the
 * getCppConnection connection fixed in the constructor.
 */
package com.welvador.mycloud.network.dao.request.impl;

import com.welvador.mycloud.network.NetworkManager;
import com.welvador.mycloud.network.dao.request.N_ReqRegisterDAO;
import com.welvador.mycloud.network.models.request.N_ReqModel;

public class N_ReqRegisterDAOImpl extends N_ReqModelDAOImpl implements N_ReqRegisterDAO {
    public N_ReqRegisterDAOImpl() {
        super(NetworkManager.getCppConnection());
    }

    @Override
    public Object toNet(N_ReqModel n_ReqModel) {
        return super.toNet(n_ReqModel);
    }
}
