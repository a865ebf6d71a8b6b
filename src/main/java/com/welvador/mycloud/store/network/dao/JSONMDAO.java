/*
 * JSON form of the network encoder/decoder; it adds no methods.
 */
package com.welvador.mycloud.store.network.dao;

public interface JSONMDAO extends NetworkDMDAO 
{
}
