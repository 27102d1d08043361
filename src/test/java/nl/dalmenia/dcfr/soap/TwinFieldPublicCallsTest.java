package nl.dalmenia.dcfr.soap;

import static java.util.Arrays.asList;
import static nl.dalmenia.dcfr.TestSupport.rows;
import static nl.dalmenia.dcfr.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import nl.dalmenia.dcfr.TestSupport;

import org.junit.Before;
import org.junit.Test;

/** The public calls that no start of the program uses. */
public class TwinFieldPublicCallsTest {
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
		assertNull(lDagboek.getDagboekGLCash(iSession, "BNK"));
	}
}
