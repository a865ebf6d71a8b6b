/*
 * Common CRUD contract: records pass as the ClientDM base type, which implementations cast to
 * their own model; the shown implementations return 0 from each int method.
 */
package com.welvador.mycloud.persist.dao;

import com.welvador.mycloud.persist.models.ClientDM;

import java.util.List;

public interface ModelDAO {
    public abstract int create(ClientDM obj);
    public abstract int read(ClientDM obj);
    public abstract int update(ClientDM obj);
    public abstract int delete(int recordID);
    public abstract List<ClientDM> readAll();
    public abstract List<ClientDM> readFK(String fkFieldName, int fkFieldID);
    public abstract List<ClientDM> readField(String field, Object val);
}
