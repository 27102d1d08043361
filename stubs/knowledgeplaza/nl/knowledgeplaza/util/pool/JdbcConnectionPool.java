// Stand-in: replaces the outside library nl.knowledgeplaza.util, which no registry serves.
package nl.knowledgeplaza.util.pool;

import java.sql.Connection;
import java.sql.SQLException;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.log4j.Logger;

/**
 * A pool of JDBC connections, made from the settings NAME.driver, NAME.url, NAME.user and
 * NAME.password. Its connections come with auto-commit off.
 */
public class JdbcConnectionPool {
	private static Logger log4j = Log4jUtil.createLogger();

	private final BasicDataSource iDataSource = new BasicDataSource();

	JdbcConnectionPool(String pName) {
		ConfigurationProperties lConfig = ConfigurationProperties.get();
		iDataSource.setDriverClassName(lConfig.get(pName + ".driver"));
		iDataSource.setUrl(lConfig.get(pName + ".url"));
		iDataSource.setUsername(lConfig.get(pName + ".user"));
		iDataSource.setPassword(lConfig.get(pName + ".password"));
		iDataSource.setDefaultAutoCommit(Boolean.FALSE);
	}

	public Connection borrowObject() throws SQLException {
		return iDataSource.getConnection();
	}

	/**
	 * Gives the connection back to the pool; null is ignored.
	 */
	public void returnConnection(Connection pConnection) {
		if (pConnection == null) {
			return;
		}
		try {
			pConnection.close();
		} catch (SQLException e) {
			log4j.warn("Could not return connection", e);
		}
	}
}
