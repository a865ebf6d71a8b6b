/*
 * Empty sub-interface of ModelDAO, giving its implementation a distinct type with the same CRUD
 * methods.
 */
package com.welvador.mycloud.persist.dao;

public interface ChatThreadDMBuddyDMDAO extends ModelDAO {
    
}
