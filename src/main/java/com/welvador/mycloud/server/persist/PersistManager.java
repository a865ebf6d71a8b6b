/*
 * Creates a new, empty model for a PersistConstants type code: 1 gives UserDM, 2 CategoryDM and 3
 * StoreItemDM, while NONE or any other code gives null, so callers must check the result.
 */
package com.welvador.mycloud.server.persist;

import com.welvador.mycloud.server.persist.models.CategoryDM;
import com.welvador.mycloud.server.persist.models.ServerDM;
import com.welvador.mycloud.server.persist.models.StoreItemDM;
import com.welvador.mycloud.server.persist.models.UserDM;

public class PersistManager {

	public static ServerDM fetchServerDM(int _type){
		ServerDM __serverDM = null;
		if(PersistConstants.CATEGORYDM_TYPE == _type){
			__serverDM = new CategoryDM();
		}else if(PersistConstants.STOREITEMDM_TYPE == _type){
			__serverDM = new StoreItemDM();
		}else if(PersistConstants.USERDM_TYPE == _type){
			__serverDM = new UserDM();
		}
		return __serverDM;
	}
	
}
