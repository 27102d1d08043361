package nl.dalmenia.dcfr.servlet;

import static java.util.Arrays.asList;
import static nl.dalmenia.dcfr.TestSupport.rows;
import static nl.dalmenia.dcfr.TestSupport.sql;
import static nl.dalmenia.dcfr.TestSupport.user;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.dalmenia.dcfr.TestSupport;

import org.junit.Before;
import org.junit.Test;

public class SyncServletTest {
	@Before
	public void setUp() throws Exception {
		// The truncate restarts identities, so jan always gets ug_id 1, which is the trailing 1 in
		// the office rows expected by the first test.
		TestSupport.reset();
		user("jan", "JAN", "geheim", "DALMENIA");
	}

	/**
	 * Calls doGet the way the container does for the logged-in pUser; returns the redirect.
	 */
	private static String get(String pUser, String pPath, String pQuery) throws Exception {
		// A one-element array lets the response lambda store the redirect, because a lambda can
		// only capture effectively final locals.
		String[] lRedirect = new String[1];
		// The request answers just four methods. Any other call throws
		// UnsupportedOperationException, so the test fails if doGet reads a header, session or
		// attribute.
		HttpServletRequest lReq = (HttpServletRequest) Proxy.newProxyInstance(SyncServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (pProxy, pMethod, pArgs) -> {
					switch (pMethod.getName()) {
					case "getPathInfo": return pPath;
					case "getQueryString": return pQuery;
					// Principal has one abstract method, getName, so this lambda gives pUser as
					// the principal's name.
					case "getUserPrincipal": return (Principal) () -> pUser;
					case "getParameter":
						// String.valueOf turns a null query into "null", so split does not throw
						// and no pair matches. For example, with "next=1", getParameter("office")
						// gives null, and with "office=DAL001" it gives "DAL001".
						for (String lPair : String.valueOf(pQuery).split("&")) {
							if (lPair.startsWith(pArgs[0] + "=")) {
								// The value is returned as written, with no URL decoding.
								// Everything after the first '=' is kept.
								return lPair.substring(lPair.indexOf('=') + 1);
							}
						}
						return null;
					default: throw new UnsupportedOperationException(pMethod.getName());
					}
				});
		// The response allows only sendRedirect. Setting a status, writing a body or adding a
		// header makes the test fail, and a later redirect overwrites an earlier one.
		HttpServletResponse lResp = (HttpServletResponse) Proxy.newProxyInstance(SyncServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (pProxy, pMethod, pArgs) -> {
					if (!pMethod.getName().equals("sendRedirect")) {
						throw new UnsupportedOperationException(pMethod.getName());
					}
					lRedirect[0] = (String) pArgs[0];
					return null;
				});
		new SyncServlet().doGet(lReq, lResp);
		// This stays null when doGet returns without redirecting.
		return lRedirect[0];
	}

	@Test
	public void settingsSavesOfficesThenAccountsAndJournalsOfTheFirstOffice() throws Exception {
		assertEquals("../cheyenne?next=1", get("jan", "/settings", "next=1"));
		// Both offices of the organisation are linked to jan with config_done 0, but the accounts
		// and journals below come only from DAL001.
		assertEquals(asList("DAL001|Dalmenia Holding|0|1", "DAL002|Dalmenia Beheer|0|1"), rows(
				"select o.office_nr, office_name, config_done, ug_id from dcfr_office o join dcfr_office_user u on o.office_nr = u.office_nr order by 1"));
		// Accounts of both types, BAS and PNL, are stored, and DAL002 gets none.
		assertEquals(asList("DAL001|1000|Kas|BAS", "DAL001|1100|Bank|BAS", "DAL001|1300|Debiteuren|BAS",
				"DAL001|4000|Huur|PNL", "DAL001|8000|Omzet|PNL"), rows("select * from dcfr_grootboek order by code"));
		// a cash or memorial journal has no bank book: 0
		assertEquals(asList("DAL001|BNK|ABN AMRO|1100", "DAL001|KAS|Kas|0", "DAL001|MEMO|Memoriaal|0"),
				rows("select * from dcfr_dagboek order by code"));
	}

	@Test
	public void trxSavesPeriodsAndReplacesTheOfficesTransactions() throws Exception {
		// The office row must exist beforehand so that the last_sync check at the end has a row to
		// read.
		sql("insert into dcfr_office (office_nr) values ('DAL001')");
		// DAL001's "oud" row must be replaced, while DAL002's "ander" must survive untouched,
		// which shows the replacement is limited to the requested office.
		sql("insert into dcfr_transaction (office_nr, omschrijving) values ('DAL001', 'oud'), ('DAL002', 'ander')");
		assertEquals("../cheyenne?office=DAL001", get("jan", "/trx", "office=DAL001"));
		// The office parameter picks DAL001, and three periods of that office are stored.
		assertEquals(asList("DAL001|2014/01|Januari 2014", "DAL001|2014/02|Februari 2014", "DAL001|2015/01|Januari 2015"),
				rows("select * from dcfr_periode order by code"));
		// the "=" of the export's codes dropped; no line without ledger account, none outside the range
		assertEquals(asList("DAL002|null|null|null|null|null|null|ander",
				"DAL001|BNK|1100|201400001|2014/01|final|1250.00|Ontvangst factuur 14001",
				"DAL001|BNK|1300|201400001|2014/01|final|-1250.00|Ontvangst factuur 14001",
				"DAL001|KAS|4000|201400002|2014/02|final|300.50|Huur \"februari\"",
				"DAL001|KAS|1000|201400002|2014/02|final|-300.50|null",
				"DAL001|MEMO|8000|201500001|2015/01|temporary|-99.95|Correctie omzet"),
				rows("select office_nr, dagboek, grootboek, nummer, periode, status, bedrag, omschrijving"
						+ " from dcfr_transaction order by transaction_id"));
		// This checks that last_sync was set by this very call, within the last minute.
		assertEquals(asList("true"), rows("select last_sync > now() - interval '1 minute' from dcfr_office"));
	}

	@Test
	public void allSyncsSettingsAndTransactionsOfTheFirstOffice() throws Exception {
		assertEquals("../cheyenne?next=2", get("jan", "/all", "next=2"));
		// The columns are offices, DAL001's accounts, journals and periods, the distinct offices
		// that have transactions, the transaction count, and whether DAL001 has a last_sync. The
		// office row for that check is created by the settings part of /all.
		assertEquals(asList("2|5|3|3|DAL001|5|true"), rows("select (select count(*) from dcfr_office) o,"
				+ " (select count(*) from dcfr_grootboek where office_nr = 'DAL001') g,"
				+ " (select count(*) from dcfr_dagboek where office_nr = 'DAL001') d,"
				+ " (select count(*) from dcfr_periode where office_nr = 'DAL001') p,"
				+ " (select string_agg(distinct office_nr, ',') from dcfr_transaction) t, (select count(*) from dcfr_transaction) n,"
				+ " (select last_sync is not null from dcfr_office where office_nr = 'DAL001') s"));
	}

	@Test
	public void wrongOrMissingCredentialsSaveNothingAndRedirectWithLoginFailed() throws Exception {
		// kees uses Twinfield user JAN with a wrong password, and anna has no dcfr_user row at
		// all. Both cases must end in the same LOGIN_FAILED redirect, with the original query kept
		// in front of it.
		user("kees", "JAN", "fout", "DALMENIA");
		user("anna", null, null, null);
		assertEquals("../cheyenne?office=DAL001&SYNC_RESULT=ERROR&SYNC_ERROR=LOGIN_FAILED", get("kees", "/all", "office=DAL001"));
		assertEquals("../cheyenne?next=1&SYNC_RESULT=ERROR&SYNC_ERROR=LOGIN_FAILED", get("anna", "/settings", "next=1"));
		// Nothing is stored by either failure, neither offices nor transactions.
		assertEquals(asList("0|0"), rows("select (select count(*) from dcfr_office) o, (select count(*) from dcfr_transaction) t"));
	}

	@Test
	public void credentialsWithAHashSignLogOn() throws Exception {
		// The stored password contains '#', and the logon must still succeed and save both
		// offices.
		user("kees", "KEES", "ge#heim", "DALMENIA");
		assertEquals("../cheyenne?next=1", get("kees", "/settings", "next=1"));
		assertEquals(asList("DAL001", "DAL002"), rows("select office_nr from dcfr_office order by 1"));
	}

	@Test
	public void settingsOfAGivenOfficeTwiceUpdatesAndKeepsConfigDone() throws Exception {
		// DAL002 is stored beforehand with an old name and config_done 1.
		sql("insert into dcfr_office values ('DAL002', 'Oude naam', 1, null)");
		get("jan", "/settings", "office=DAL002");
		// The first call syncs DAL002 by its office parameter. This second call has no query, so
		// it redirects to a bare "../cheyenne?" and syncs the first office, DAL001.
		assertEquals("../cheyenne?", get("jan", "/settings", null));
		// DAL002's name is overwritten, but its config_done of 1 is kept, while DAL001 is new with
		// 0.
		assertEquals(asList("DAL001|Dalmenia Holding|0", "DAL002|Dalmenia Beheer|1"),
				rows("select office_nr, office_name, config_done from dcfr_office order by 1"));
		// Each office has its own account and journal counts from the demo data, and neither call
		// removed the other office's rows.
		assertEquals(asList("DAL001|5|3", "DAL002|2|1"), rows("select g.office_nr, count(distinct g.code) g,"
				+ " count(distinct d.code) d from dcfr_grootboek g join dcfr_dagboek d on g.office_nr = d.office_nr group by 1 order by 1"));
	}
}
