/*
 * Adds pooled JDBC access to the SOAP sender, so subclasses can both call the service and store
 * its results. The pool name is read once from the defaultJdbcConnectionName setting when the
 * object is built. getConnection borrows from that pool and releaseConnection returns to it.
 */
package nl.dalmenia.dcfr.soap;

import java.sql.Connection;
import java.sql.SQLException;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.pool.JdbcConnectionPool;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

public class SoapMessageDAOAbstract extends SoapMessageAbstract {
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
	
    static final Logger log4j = Log4jUtil.createLogger();

    private String iJdbcPoolName = null; 

    public SoapMessageDAOAbstract() {
		iJdbcPoolName = ConfigurationProperties.get().get("defaultJdbcConnectionName");
	}


	/**
	 * Gives null rather than throwing when no pool name is configured.
	 */
	protected Connection getConnection() throws SQLException {
		log4j.debug("Retrieving connection");
		JdbcConnectionPool lJdbcConnectionPool;
		Connection lConnection;
		
		log4j.debug("JdbcPool: " + iJdbcPoolName);
		
		if (iJdbcPoolName!=null) {
			log4j.debug("Using JdbcPool " + iJdbcPoolName);
			lJdbcConnectionPool = JdbcConnectionPoolFactory
					.getConnectionPool(iJdbcPoolName);
			lConnection = lJdbcConnectionPool.borrowObject();
			log4j.debug("Connection retrieved.");
			return lConnection;
		} else {
			log4j.debug("No connection retrieved.");
			return null;
		}
	}

	/**
	 * Pairs with getConnection; the connection goes back to the same named pool.
	 */
	protected void releaseConnection(Connection connection) {
		log4j.debug("Releasing connection...");
		JdbcConnectionPool lJdbcConnectionPool;

		lJdbcConnectionPool = JdbcConnectionPoolFactory
				.getConnectionPool(iJdbcPoolName);
		lJdbcConnectionPool.returnConnection(connection);

	}

}
