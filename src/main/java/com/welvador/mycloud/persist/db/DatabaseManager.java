/*
 * Holds two lazily created process-wide singletons, the shared SQLDBase and the cached
 * current-user record. Both getters synchronize on the class, so concurrent first calls create
 * only one of each.
 */
package com.welvador.mycloud.persist.db;

import com.welvador.mycloud.persist.dao.UserDMDAO;
import com.welvador.mycloud.persist.dao.impl.SQLDBase;
import com.welvador.mycloud.persist.dao.impl.UserDMDAOImpl;
import com.welvador.mycloud.persist.models.ClientDM;
import com.welvador.mycloud.persist.models.UserDM;

import java.util.List;

/**
 * Work with Database objects
 */
public class DatabaseManager {

	private static UserDM userDM = null;
	private static SQLDBase sqlDBase = null;

	private DatabaseManager() {
	}

	/**
	 * Get Database manager
	 * @return SQLDBase
	 */
	public synchronized static SQLDBase getSQLDBase() {
		if (sqlDBase == null) {
			sqlDBase = SQLDBase.newInstance(true);
		}
		return sqlDBase;
	}

	/**
	 * Get current user data
	 * @return UserDM
	 */

	public synchronized static UserDM getUserDM() {
		if (userDM == null) {
			UserDMDAO __userDMDAO = new UserDMDAOImpl(getSQLDBase());
			List<ClientDM> __userDMList = __userDMDAO.readAll();
			// If the table is empty, userDM stays null and the next call queries again. If it has
			// several rows, only the first in readAll order is kept, and that same object is
			// returned on every later call.
			if (__userDMList.size() > 0) {
				userDM = (UserDM)__userDMList.get(0);
			}
		}

		return userDM;
	}
}
