package nl.dalmenia.dcfr;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.pool.JdbcConnectionPool;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

/**
 * What the tests share: the test database with the schema of src/main/sql/dcfr.sql, loaded once and
 * emptied before each test, and the Twinfield stand-in with its demo data on the port of the test
 * settings, started once.
 */
public class TestSupport {
	private static boolean cStarted = false;

	public static void reset() throws Exception {
		if (!cStarted) {
			sql("drop schema public cascade; create schema public; "
					+ new String(Files.readAllBytes(Paths.get("src/main/sql/dcfr.sql")), "UTF-8"));
			int lPort = new URL(ConfigurationProperties.get().get("twinfieldLoginService")).getPort();
			Process lStandIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"stubs/twinfield/TwinfieldStandIn.java", String.valueOf(lPort), "stubs/twinfield/demo.txt")
					.redirectErrorStream(true).redirectOutput(new File("target/twinfield-stand-in.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(lStandIn::destroy));
			for (int i = 0; !cStarted; i++) {
				try (Socket lSocket = new Socket("localhost", lPort)) {
					cStarted = true;
				} catch (IOException e) {
					if (i == 120) {
						throw e;
					}
					Thread.sleep(250);
				}
			}
		}
		sql("truncate gen_ug, dcfr_user, dcfr_office, dcfr_office_user, dcfr_grootboek, dcfr_dagboek, dcfr_periode,"
				+ " dcfr_transaction restart identity");
	}

	/** A user of the program; without pTwinUser, one with no stored Twinfield credentials. */
	public static void user(String pName, String pTwinUser, String pPassword, String pOrganisation) throws Exception {
		sql("insert into gen_ug (ug_name) values (?)", pName);
		if (pTwinUser != null) {
			sql("insert into dcfr_user select ug_id, ?, ?, ? from gen_ug where ug_name = ?", pTwinUser, pPassword,
					pOrganisation, pName);
		}
	}

	public static void sql(String pSql, Object... pParams) throws Exception {
		JdbcConnectionPool lPool = pool();
		Connection lConn = lPool.borrowObject();
		try {
			JdbcUtil.execute(lConn, pSql, pParams);
			lConn.commit();
		} finally {
			lPool.returnConnection(lConn);
		}
	}

	/** The rows of the query, each as its values joined by '|'. */
	public static List<String> rows(String pSql) throws Exception {
		JdbcConnectionPool lPool = pool();
		Connection lConn = lPool.borrowObject();
		try {
			List<String> lRows = new ArrayList<String>();
			for (JdbcUtil.JdbcMap lRow : JdbcUtil.selectManyRowsAllFieldsAsListOfMap(lConn, pSql)) {
				lRows.add(lRow.values().stream().map(String::valueOf).collect(Collectors.joining("|")));
			}
			return lRows;
		} finally {
			lPool.returnConnection(lConn);
		}
	}

	private static JdbcConnectionPool pool() {
		return JdbcConnectionPoolFactory.getConnectionPool(ConfigurationProperties.get().get("defaultJdbcConnectionName"));
	}
}
