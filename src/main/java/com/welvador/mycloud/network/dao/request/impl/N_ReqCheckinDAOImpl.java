/*
 * Check-in requests add nothing to the base fields: toNet just defers to N_ReqModelDAOImpl, and
 * the caller supplies the connection.
 */
package com.welvador.mycloud.network.dao.request.impl;

import com.welvador.mycloud.network.components.N_StreamConnection;
import com.welvador.mycloud.network.dao.request.N_ReqCheckinDAO;
import com.welvador.mycloud.network.models.request.N_ReqModel;

public class N_ReqCheckinDAOImpl extends N_ReqModelDAOImpl implements N_ReqCheckinDAO {
    public N_ReqCheckinDAOImpl(N_StreamConnection n_StreamConnection) {
        super(n_StreamConnection);
    }

    @Override
    public Object toNet(N_ReqModel n_ReqModel) {
        return super.toNet(n_ReqModel);
    }
}
