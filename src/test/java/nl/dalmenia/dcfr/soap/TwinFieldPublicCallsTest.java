package nl.dalmenia.dcfr.soap;

import static java.util.Arrays.asList;
import static nl.dalmenia.dcfr.TestSupport.rows;
import static nl.dalmenia.dcfr.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.net.ServerSocket;

import nl.dalmenia.dcfr.TestSupport;

import org.junit.Before;
import org.junit.Test;

/** The public calls that no start of the program uses, and how the calls of a sync fail. */
public class TwinFieldPublicCallsTest {
	/**
	 * JUnit 4 makes a new instance for each test method, so every test logs on with a fresh
	 * session.
	 */
	private TwinFieldSession iSession = new TwinFieldSession();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		iSession.login("JAN", "geheim", "DALMENIA");
		iSession.SelectOffice("DAL001");
	}

	@Test
	public void transactionXmlAddsTheLinesOfThePeriodRange() throws Exception {
		sql("insert into dcfr_transaction (office_nr, omschrijving) values ('DAL001', 'oud')");
		// The range starts at 2014/02, so the 2014/01 lines are left out.
		new TwinFieldTransactionXML().setTransaction(iSession, "DAL001", "2014/02", "2015/12");
		// -1 for the line without a ledger account
		assertEquals(asList("DAL001|null|null|null|null|null|null|null|oud",
				"DAL001|KAS|4000|201400002|1|2014/02|final|300.50|Huur \"februari\"",
				"DAL001|KAS|1000|201400002|2|2014/02|final|-300.50|",
				"DAL001|MEMO|8000|201500001|1|2015/01|temporary|-99.95|Correctie omzet",
				"DAL001|MEMO|-1|201500001|2|2015/01|temporary|99.95|Regel zonder grootboekrekening"),
				rows("select office_nr, dagboek, grootboek, nummer, regel, periode, status, bedrag, omschrijving"
						+ " from dcfr_transaction order by transaction_id"));
	}

	@Test
	public void dagboekGLCashGivesTheLedgerAccountOfACashJournal() {
		TwinFieldDagboek lDagboek = new TwinFieldDagboek();
		assertEquals("1000", lDagboek.getDagboekGLCash(iSession, "KAS"));
		// BNK is a bank journal, so the cash book query finds no match and the call gives null.
		assertNull(lDagboek.getDagboekGLCash(iSession, "BNK"));
	}

	@Test
	public void everyCallFailsWhenTheServiceCannotBeReachedAndTheStoredTransactionsStay() throws Exception {
		sql("insert into dcfr_transaction (office_nr, omschrijving) values ('DAL001', 'oud')");
		// A port taken from a server socket that is closed straight away has nothing listening on
		// it, so every call through the session's new cluster URL is refused.
		try (ServerSocket lClosed = new ServerSocket(0)) {
			iSession.setClusterURL("http://localhost:" + lClosed.getLocalPort());
		}
		assertThrows(RuntimeException.class, () -> new TwinFieldOffice().setOffices(iSession, "jan"));
		assertThrows(RuntimeException.class, () -> new TwinFieldGrootboek().setGrootboek(iSession, "DAL001", "BAS"));
		assertThrows(RuntimeException.class, () -> new TwinFieldDagboek().setDagboek(iSession, "DAL001"));
		assertThrows(RuntimeException.class, () -> new TwinFieldDagboek().getDagboekGL(iSession, "BNK"));
		assertThrows(RuntimeException.class, () -> new TwinFieldDagboek().getDagboekGLCash(iSession, "KAS"));
		assertThrows(RuntimeException.class, () -> new TwinFieldPeriode().setPeriode(iSession, "DAL001"));
		assertThrows(RuntimeException.class, () -> new TwinFieldTransactionXML().setTransaction(iSession, "DAL001", "2014/00", "2015/12"));
		assertThrows(RuntimeException.class, () -> new TwinFieldTransaction().setTransaction(iSession, "DAL001", "2014/00", "2015/12"));
		// The "oud" row is still there, so none of the calls removed stored rows before it failed.
		assertEquals(asList("DAL001|oud"), rows("select office_nr, omschrijving from dcfr_transaction"));
	}

	@Test
	public void aFailedTransactionImportKeepsTheStoredTransactionsAndSetsNoLastSync() throws Exception {
		// The office row is needed so that its last_sync can be read afterwards.
		sql("insert into dcfr_office (office_nr) values ('DAL001')");
		sql("insert into dcfr_transaction (office_nr, omschrijving) values ('DAL001', 'oud')");
		// the line of 2013/12 has the ledger account KRUISPOST, which is not a number
		assertThrows(RuntimeException.class, () -> new TwinFieldTransaction().setTransaction(iSession, "DAL001", "2013/01", "2015/12"));
		// The old row survives and last_sync stays null after the failed import.
		assertEquals(asList("DAL001|oud|null"), rows("select t.office_nr, omschrijving, last_sync"
				+ " from dcfr_transaction t join dcfr_office o on t.office_nr = o.office_nr"));
	}
}
