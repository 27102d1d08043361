// Stand-in: replaces the outside library nl.knowledgeplaza.util, which no registry serves.
package nl.knowledgeplaza.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Runs SQL with parameters that bind in order; rows come back as maps of column name to value.
 */
public class JdbcUtil {
	/**
	 * One row: column name to value. Prints its columns and values.
	 */
	public static class JdbcMap extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 1L;

		public String getString(String pColumn) {
			Object lValue = get(pColumn);
			return lValue == null ? null : lValue.toString();
		}
	}

	public static class JdbcList extends ArrayList<JdbcMap> {
		private static final long serialVersionUID = 1L;

		public JdbcMap getRecord(int pIndex) {
			return get(pIndex);
		}
	}

	/**
	 * The first row of the query; an SQLException where it gives no row.
	 */
	public static JdbcMap queryAsMap(Connection pConn, String pSql, Object[] pParams) throws SQLException {
		try (PreparedStatement lStmt = prepare(pConn, pSql, pParams); ResultSet lRs = lStmt.executeQuery()) {
			if (!lRs.next()) {
				throw new SQLException("No row for: " + pSql);
			}
			return readRow(lRs);
		}
	}

	public static JdbcMap selectOneRowAllFields(Connection pConn, String pSql, Object[] pParams) throws SQLException {
		return queryAsMap(pConn, pSql, pParams);
	}

	public static JdbcList selectManyRowsAllFieldsAsListOfMap(Connection pConn, String pSql) throws SQLException {
		JdbcList lRows = new JdbcList();
		try (PreparedStatement lStmt = prepare(pConn, pSql, new Object[0]); ResultSet lRs = lStmt.executeQuery()) {
			while (lRs.next()) {
				lRows.add(readRow(lRs));
			}
		}
		return lRows;
	}

	/**
	 * Runs an update; returns the number of rows it touched.
	 */
	public static int execute(Connection pConn, String pSql, Object[] pParams) throws SQLException {
		try (PreparedStatement lStmt = prepare(pConn, pSql, pParams)) {
			return lStmt.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection pConn, String pSql, Object[] pParams) throws SQLException {
		PreparedStatement lStmt = pConn.prepareStatement(pSql);
		for (int i = 0; i < pParams.length; i++) {
			Object lParam = pParams[i];
			if (lParam instanceof Date) {
				lParam = new Timestamp(((Date) lParam).getTime());
			}
			lStmt.setObject(i + 1, lParam);
		}
		return lStmt;
	}

	private static JdbcMap readRow(ResultSet pRs) throws SQLException {
		ResultSetMetaData lMeta = pRs.getMetaData();
		JdbcMap lRow = new JdbcMap();
		for (int i = 1; i <= lMeta.getColumnCount(); i++) {
			lRow.put(lMeta.getColumnLabel(i), pRs.getObject(i));
		}
		return lRow;
	}
}
