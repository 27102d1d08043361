/*
 * Syncs accounting data from the remote SOAP service into the local database for the logged-in
 * user, then redirects to ../cheyenne. doGet gets a session from getTwinfieldSession, which reads
 * the user's stored credentials over a pooled JDBC connection. That connection is borrowed by
 * getConnection and handed back by releaseConnection in a finally block. All loaders in one
 * request share that session and the office selected on it.
 */
package nl.dalmenia.dcfr.servlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.dalmenia.dcfr.soap.TwinFieldDagboek;
import nl.dalmenia.dcfr.soap.TwinFieldGrootboek;
import nl.dalmenia.dcfr.soap.TwinFieldOffice;
import nl.dalmenia.dcfr.soap.TwinFieldPeriode;
import nl.dalmenia.dcfr.soap.TwinFieldSession;
import nl.dalmenia.dcfr.soap.TwinFieldTransaction;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.pool.JdbcConnectionPool;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

public class SyncServlet extends HttpServlet {
	private static final long	serialVersionUID	= 1L;
	private static Logger		log4j				= Log4jUtil.createLogger();

	/**
	 * The path info picks the work: /settings loads offices, ledger accounts and day books, /trx
	 * loads periods and transactions, and /all does both with settings first. Any other path only
	 * redirects.
	 */
	protected void doGet(HttpServletRequest pReq, HttpServletResponse pResp)
			throws ServletException, IOException {
		String lPath = pReq.getPathInfo();
		String lNextUrl = pReq.getQueryString() == null ? "" : pReq.getQueryString();
		String lOffice = pReq.getParameter("office");
		log4j.debug("handeling action: " + lPath);
		String lUser = pReq.getUserPrincipal().getName();
		TwinFieldSession lTwinSession = getTwinfieldSession(lUser);
		// An office given in the request is selected on a logged-in session first, so every later
		// call in this request works on that office.
		if (lTwinSession != null && lTwinSession.getSessionID() != null && lOffice != null && !lOffice.isEmpty()) {
			String lOffRes = lTwinSession.SelectOffice(lOffice);
			log4j.debug("Select office result: " + lOffRes);
		}
		// A session only counts as logged in when it carries a session ID, because
		// getTwinfieldSession returns the object after login without checking the outcome.
		if (lTwinSession != null && lTwinSession.getSessionID() != null) {
			if (lPath.equals("/settings") || lPath.equals("/all")) {
				TwinFieldOffice lOff = new TwinFieldOffice();
				// setOffices returns the first office code; an empty string leaves the office as
				// requested.
				String lFirstOffice = lOff.setOffices(lTwinSession, lUser);

				//get data from first office if nothing is selected
				if ((lOffice == null || lOffice.isEmpty()) && !lFirstOffice.isEmpty()) {
					lOffice = lFirstOffice;
					String lOffRes = lTwinSession.SelectOffice(lOffice);
					log4j.debug("Select first office result: " + lOffRes);
				}
				TwinFieldGrootboek lGrt = new TwinFieldGrootboek();
				lGrt.setGrootboek(lTwinSession, lOffice, "BAS");
				lGrt.setGrootboek(lTwinSession, lOffice, "PNL");
				TwinFieldDagboek dbk = new TwinFieldDagboek();
				dbk.setDagboek(lTwinSession, lOffice);
			}
			// For /all this runs after the settings block, so it uses the office chosen there,
			// including the first-office fallback.
			if (lPath.equals("/trx") || lPath.equals("/all")) {
				TwinFieldPeriode lPrd = new TwinFieldPeriode();
				lPrd.setPeriode(lTwinSession, lOffice);
				TwinFieldTransaction lTrx = new TwinFieldTransaction();
				lTrx.setTransaction(lTwinSession, lOffice, "2014/00", "2015/12");
			}
		} else {
			// Example: query string office=12 redirects to
			// ../cheyenne?office=12&SYNC_RESULT=ERROR&SYNC_ERROR=LOGIN_FAILED. On success the
			// query string goes back unchanged, with no result flag.
			lNextUrl += "&SYNC_RESULT=ERROR&SYNC_ERROR=LOGIN_FAILED";
		}
		pResp.sendRedirect("../cheyenne?" + lNextUrl);
	}

	/**
	 * Joins gen_ug to dcfr_user on ug_id to find the account name, password and organisation for
	 * the principal name, then logs a new session in with them. A database error is logged and
	 * gives null, which doGet reports as a failed login.
	 */
	private TwinFieldSession getTwinfieldSession(String pUser) {
		log4j.info("SyncServlet.getTwinfieldSession called, pUser=" + pUser);
		TwinFieldSession lRetVal = null;
		// Retrieve the name of the pool.
		String lPoolName = ConfigurationProperties.get().get(
				"defaultJdbcConnectionName");
		Connection lConn = null;
		try {
			lConn = getConnection(lPoolName);
			String lSql = "select du.twinfield_user,\r\n"
					+ "       du.twinfield_pwd,\r\n"
					+ "       du.twinfield_org\r\n" + "from gen_ug u\r\n"
					+ "     join dcfr_user du on u.ug_id = du.ug_id\r\n"
					+ "where u.ug_name = ?";
			Object[] lParams = new Object[] { pUser };
			JdbcUtil.JdbcMap lResult = JdbcUtil.queryAsMap(lConn, lSql, lParams);
			String lTUser = lResult.getString("twinfield_user");
			String lTPwd = lResult.getString("twinfield_pwd");
			String lTOrg = lResult.getString("twinfield_org");
			if (log4j.isDebugEnabled()) {
				log4j.debug("Twinfield user: " + lTUser);
				log4j.debug("Twinfield pwd: ********");
				log4j.debug("Twinfield org: " + lTOrg);
			}
			lRetVal = new TwinFieldSession();
			lRetVal.login(lTUser, lTPwd, lTOrg);
		} catch (SQLException e) {
			log4j.warn("Could not get twinfield info from db");
			return null;
		} finally {
			if (lConn != null) {
				releaseConnection(lConn, lPoolName);
			}
		}
		log4j.info("SyncServlet.getTwinfieldSession returns, value=" + lRetVal);
		return lRetVal;
	}

	/**
	 * A null pool name gives a null connection rather than an exception, which is why the caller
	 * checks lConn before releasing it.
	 */
	protected Connection getConnection(String pJdbcPoolName) throws SQLException {
		log4j.debug("Retrieving connection");
		JdbcConnectionPool lJdbcConnectionPool;
		Connection lConnection;
		
		log4j.debug("JdbcPool: " + pJdbcPoolName);
		
		if (pJdbcPoolName!=null) {
			log4j.debug("Using JdbcPool " + pJdbcPoolName);
			lJdbcConnectionPool = JdbcConnectionPoolFactory
					.getConnectionPool(pJdbcPoolName);
			lConnection = lJdbcConnectionPool.borrowObject();
			log4j.debug("Connection retrieved.");
			return lConnection;
		} else {
			log4j.debug("No connection retrieved.");
			return null;
		}
	}

	/**
	 * Returns the connection to the pool of the given name, so callers must pass the same name
	 * they borrowed with.
	 */
	protected void releaseConnection(Connection connection, String pJdbcPoolName) {
		log4j.debug("Releasing connection...");
		JdbcConnectionPool lJdbcConnectionPool;

		lJdbcConnectionPool = JdbcConnectionPoolFactory
				.getConnectionPool(pJdbcPoolName);
		lJdbcConnectionPool.returnConnection(connection);

	}
}
