package nl.dalmenia.dcfr.sync;

import static java.util.Arrays.asList;
import static nl.dalmenia.dcfr.TestSupport.rows;
import static nl.dalmenia.dcfr.TestSupport.sql;
import static nl.dalmenia.dcfr.TestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import nl.dalmenia.dcfr.TestSupport;

import org.junit.Before;
import org.junit.Test;

public class SyncTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		user("jan", "JAN", "geheim", "DALMENIA");
		user("piet", "PIET", "welkom", "KAPPA");
		user("kees", "KEES", "fout", "DALMENIA");
	}

	/**
	 * Links the office to the gen_ug user of that name, so the batch can find whose credentials to
	 * use.
	 */
	private static void office(String pOffice, int pConfigDone, String pUser) throws Exception {
		sql("insert into dcfr_office (office_nr, config_done) values (?, ?)", pOffice, pConfigDone);
		sql("insert into dcfr_office_user select ?, ug_id from gen_ug where ug_name = ?", pOffice, pUser);
	}

	/** Per office: ledger accounts, journals, periods, transactions, synced. */
	private static final String cSynced = "select o.office_nr,"
			+ " (select count(*) from dcfr_grootboek g where g.office_nr = o.office_nr) g,"
			+ " (select count(*) from dcfr_dagboek d where d.office_nr = o.office_nr) d,"
			+ " (select count(*) from dcfr_periode p where p.office_nr = o.office_nr) p,"
			+ " (select count(*) from dcfr_transaction t where t.office_nr = o.office_nr) t,"
			+ " last_sync is not null s from dcfr_office o order by 1";

	@Test
	public void syncsEveryConfiguredOfficeAndSkipsOneWhoseLogonFails() throws Exception {
		office("DAL001", 1, "jan");
		office("DAL002", 1, "kees");
		office("KAP001", 1, "piet");
		Sync.main(new String[0]);
		// kees's DAL002 stays empty and unsynced, yet KAP001, which comes after it, is still
		// synced with piet's organisation KAPPA.
		assertEquals(asList("DAL001|5|3|3|5|true", "DAL002|0|0|0|0|false", "KAP001|2|2|1|1|true"), rows(cSynced));
		// The bank journal RABO carries its ledger account, and VRK gets 0.
		assertEquals(asList("KAP001|RABO|1110", "KAP001|VRK|0"),
				rows("select office_nr, code, grootboek from dcfr_dagboek where office_nr = 'KAP001' order by 2"));
	}

	@Test
	public void aConfiguredOfficeWithoutAUserEndsTheBatchWithAnError() throws Exception {
		sql("insert into dcfr_office (office_nr, config_done) values ('DAL001', 1)");
		// This office has no dcfr_office_user row.
		assertThrows(RuntimeException.class, () -> Sync.main(new String[0]));
	}

	@Test
	public void officeNotConfiguredIsLeftAlone() throws Exception {
		office("DAL001", 0, "jan");
		Sync.main(new String[0]);
		assertEquals(asList("DAL001|0|0|0|0|false"), rows(cSynced));
	}

	@Test
	public void consecutiveOfficesOfTheSameUserAndOrganisationShareTheSession() throws Exception {
		user("klaas", "JAN", "fout", "DALMENIA");
		office("DAL001", 1, "jan");
		office("DAL002", 1, "klaas");
		Sync.main(new String[0]);
		// klaas's wrong password is never tried. DAL002 directly follows DAL001 and has the same
		// Twinfield user and organisation, so it reuses jan's session and is synced.
		assertEquals(asList("DAL001|5|3|3|5|true", "DAL002|2|1|1|1|true"), rows(cSynced));
	}
}
