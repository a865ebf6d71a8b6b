/*
 * Chat-message DAO type; it inherits all ModelDAO operations and declares none itself.
 */
package com.welvador.mycloud.persist.dao;

public interface ChatMsgDMDAO extends ModelDAO {
    
}
