/*
 * Marker type for chat-message request DAOs; adds nothing to N_ReqModelDAO.
 */
package com.welvador.mycloud.network.dao.request;

public interface N_ReqChatMsgDAO extends N_ReqModelDAO {
}
