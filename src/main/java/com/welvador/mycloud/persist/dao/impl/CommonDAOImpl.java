/*
 * Keeps the SQLDBase that subclass DAOs run all their queries through.
 */
package com.welvador.mycloud.persist.dao.impl;

public abstract class CommonDAOImpl {
    protected SQLDBase sqlDBase = null;

    public CommonDAOImpl(SQLDBase sqlDBase) {
        this.sqlDBase = sqlDBase;
    }

}
