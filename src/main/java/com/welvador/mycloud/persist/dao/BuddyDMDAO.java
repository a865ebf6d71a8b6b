/*
 * Marker contract that inherits every ModelDAO operation and adds none of its own.
 */
package com.welvador.mycloud.persist.dao;

public interface BuddyDMDAO extends ModelDAO {

}
