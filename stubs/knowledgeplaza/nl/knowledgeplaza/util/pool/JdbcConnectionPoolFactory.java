// Stand-in: replaces the outside library nl.knowledgeplaza.util, which no registry serves.
package nl.knowledgeplaza.util.pool;

import java.util.HashMap;
import java.util.Map;

public class JdbcConnectionPoolFactory {
	private static final Map<String, JdbcConnectionPool> cPools = new HashMap<String, JdbcConnectionPool>();

	/**
	 * One pool per name, made on first use from that name's settings.
	 */
	public static synchronized JdbcConnectionPool getConnectionPool(String pName) {
		JdbcConnectionPool lPool = cPools.get(pName);
		if (lPool == null) {
			lPool = new JdbcConnectionPool(pName);
			cPools.put(pName, lPool);
		}
		return lPool;
	}
}
