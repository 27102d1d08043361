/*
 * Fills a SOAP request template with a session, office and period range, sends it to the session's
 * cluster, and imports the single csv element of the reply into dcfr_transaction through the
 * create_transaction database function. A fixed tab-separated header line is put before the CSV
 * text, which is then read row by row with Super CSV cell processors; rows without a ledger
 * account are skipped. On one connection, the office's stored rows are deleted first, imported
 * rows are committed in batches, and then last_sync of the office is set and committed. Checked
 * failures leave as RuntimeException, and the connection is released whatever happens.
 */
package nl.dalmenia.dcfr.soap;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerException;

import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ParseBigDecimal;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.prefs.CsvPreference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads the transactions of one office over a period range from the Twinfield CSV export into the
 * database. The transactions already stored for that office are deleted in the same transaction as
 * the import.
 */
public class TwinFieldTransaction extends SoapMessageDAOAbstract {
	public static final String	SOURCECODE_VERSION	= "$Revision: 1.1 $";
	static final Logger			log4j				= Log4jUtil
															.createLogger();

	/**
	 * Request template: #1 takes the session ID, #2 the office, and #3 and #4 the first and last
	 * year-period of the between filter. Of the thirteen columns ten are visible, and those ten
	 * match the header names built below, in the same order. Valuta, Bedrag and the unlabelled
	 * repvalue column are hidden, so the header's Bedrag column holds the Euro base value of
	 * column 10.
	 */
	private static final String	cTransactionList	= "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:twin=\"http://www.twinfield.com/\">\r\n   <soap:Header>\r\n      <twin:Header>\r\n         <twin:SessionID>#1</twin:SessionID>\r\n      </twin:Header>\r\n   </soap:Header>\r\n   <soap:Body>\r\n      <twin:ProcessXmlDocument>\r\n         <twin:xmlRequest>\r\n            <columns code=\"000\" outputformat=\"CSVEXCEL\">\r\n              <column id=\"0\">\r\n                  <field>fin.trs.head.office</field>\r\n                  <label>Administratie</label>\r\n                  <visible>true</visible>\r\n                  <ask>false</ask>\r\n                  <operator>equals</operator>\r\n                  <from>#2</from>\r\n                  <to/>\r\n                  <finderparam/>\r\n               </column>\r\n         <column id=\"1\">\r\n                  <field>fin.trs.head.yearperiod</field>\r\n                  <label>Periode</label>\r\n                  <visible>true</visible>\r\n                  <ask>true</ask>\r\n                  <operator>between</operator>\r\n                  <from>#3</from>\r\n                  <to>#4</to>\r\n                  <finderparam/>\r\n               </column>\r\n               <column id=\"2\">\r\n                  <field>fin.trs.head.code</field>\r\n                  <label>Dagboek</label>\r\n                  <visible>true</visible>\r\n               </column>\r\n               <column id=\"3\">\r\n                  <field>fin.trs.head.shortname</field>\r\n                  <label>Naam</label>\r\n                  <visible>true</visible>\r\n               </column>\r\n               <column id=\"4\">\r\n                  <field>fin.trs.head.number</field>\r\n                  <label>Boekst.nr.</label>\r\n                  <visible>true</visible>\r\n               </column>\r\n               <column id=\"5\">\r\n                  <field>fin.trs.head.status</field>\r\n                  <label>Status</label>\r\n                  <visible>true</visible>\r\n               </column>\r\n               <column id=\"6\">\r\n                  <field>fin.trs.line.dim1</field>\r\n                  <label>Grootboek</label>\r\n                  <visible>true</visible>\r\n               </column>\r\n               <column id=\"7\">\r\n                  <field>fin.trs.line.dim1name</field>\r\n                  <label>Naam</label>\r\n                  <visible>true</visible>\r\n               </column>\r\n               <column id=\"8\">\r\n                  <field>fin.trs.head.curcode</field>\r\n                  <label>Valuta</label>\r\n                  <visible>false</visible>\r\n               </column>\r\n               <column id=\"9\">\r\n                  <field>fin.trs.line.valuesigned</field>\r\n                  <label>Bedrag</label>\r\n                  <visible>false</visible>\r\n               </column>\r\n               <column id=\"10\">\r\n                  <field>fin.trs.line.basevaluesigned</field>\r\n                  <label>Euro</label>\r\n                  <visible>true</visible>\r\n               </column>\r\n               <column id=\"11\">\r\n                  <field>fin.trs.line.repvaluesigned</field>\r\n                  <label/>\r\n                  <visible>false</visible>\r\n               </column>\r\n               <column id=\"12\">\r\n                  <field>fin.trs.line.description</field>\r\n                  <label>Omschrijving</label>\r\n                  <visible>true</visible>\r\n               </column>\r\n            </columns>\r\n         </twin:xmlRequest>\r\n      </twin:ProcessXmlDocument>\r\n   </soap:Body>\r\n</soap:Envelope>";

	/**
	 * Path appended to the session's cluster URL to form the endpoint.
	 */
	String						iService			= "/webservices/processxml.asmx";
	/**
	 * Rows per intermediate commit in the import loop.
	 */
	private static final int	cCommitCnt			= 100;

	/**
	 * Each replaceFirst fills only the first occurrence of its marker, and each of #1 to #4
	 * appears once in the template.
	 */
	public void setTransaction(final TwinFieldSession pSession, final String pOffice, final String pFromPeriode,
			final String pToPeriode) {
		String lTransactionList = cTransactionList;

		lTransactionList = lTransactionList.replaceFirst("#1", pSession.getSessionID());

		lTransactionList = lTransactionList.replaceFirst("#2", pOffice);
		lTransactionList = lTransactionList.replaceFirst("#3", pFromPeriode);
		lTransactionList = lTransactionList.replaceFirst("#4", pToPeriode);

		lTransactionList = lTransactionList.replaceFirst("#5", "");
		lTransactionList = lTransactionList.replaceFirst("#6", "");

		Connection lConn = null;
		try {
			// One connection carries the delete, all inserts and the last_sync update, so their
			// commits all apply to the same database session.
			lConn = getConnection();
			final SOAPMessage lMsg = sendMessage(lTransactionList,
					pSession.getClusterURL() + iService);

			final SOAPBody lBody = lMsg.getSOAPBody();

			// Only a reply with exactly one csv element is imported; with none or with several,
			// the import is skipped and only last_sync is updated below.
			final NodeList lData = lBody.getElementsByTagName("csv");
			if (lData.getLength() == 1) {
				final Node lNode = lData.item(0);
				final StringBuffer lCsv = new StringBuffer();
				// header row for the visible columns of the export
				lCsv.append(
						"Administratie\tPeriode\tDagboek\tDagboeknaam\tBoekingsnummer\tStatus\tGrootboekrek\tGrootboekreknaam\tBedrag\tOmschrijving");
				lCsv.append("\n");
				// getHeader below consumes only the prepended line, so every line of the node's
				// text is read as a data row.
				lCsv.append(lNode.getTextContent());

				ICsvMapReader mapReader = null;
				int lCnt = 0;
				try {
					// Committed with the imported rows, so a failed request keeps the old rows, as does an
					// import that fails before its first commit.
					removeTrx(lConn, pOffice);
					mapReader = new CsvMapReader(new StringReader(lCsv.toString()), CsvPreference.TAB_PREFERENCE);
					final String[] header = mapReader.getHeader(true);
					// One processor per header column, in the same order: Administratie, Periode,
					// Dagboek, Boekingsnummer and Status are wrapped in NotNull, Bedrag is parsed
					// to a BigDecimal and Omschrijving is Optional. A cell that a processor
					// rejects makes read throw, and the catch below turns that into a
					// RuntimeException.
					final CellProcessor[] processors = new CellProcessor[] { new NotNull(new ParseTwinfieldString()),
							new NotNull(new ParseTwinfieldString()), new NotNull(new ParseTwinfieldString()),
							new ParseTwinfieldString(), new NotNull(new ParseTwinfieldString()),
							new NotNull(new ParseTwinfieldString()), new ParseTwinfieldString(),
							new ParseTwinfieldString(), new ParseBigDecimal(), new Optional(new ParseTwinfieldString()) };

					Map<String, Object> lRowMap;
					// read returns null at end of input; each map is keyed by the header names.
					while ((lRowMap = mapReader.read(header, processors)) != null) {
						final Object lGrootboekObj = lRowMap.get("Grootboekrek");
						// Rows with no ledger account are skipped and not counted toward a batch.
						// A present value must parse as an int; otherwise NumberFormatException
						// ends the import through the catch below.
						if (lGrootboekObj != null) {
							final Integer lGrootboekCode = Integer.parseInt(lGrootboekObj.toString());
							final String lPeriodeCode = lRowMap.get("Periode").toString();
							final String lDagboekCode = lRowMap.get("Dagboek").toString();
							final String lStatus = lRowMap.get("Status").toString();
							final BigDecimal lBedrag = (BigDecimal) lRowMap.get("Bedrag");
							String lOmschrijving = null;
							if (lRowMap.get("Omschrijving") != null) {
								lOmschrijving = lRowMap.get("Omschrijving").toString();
							}
							final String lOffice = lRowMap.get("Administratie").toString();
							final String lNummer = lRowMap.get("Boekingsnummer").toString();
							// The export has no line-number column, so the line parameter is null.
							final Integer lRegel = null;

							// Same parameter order as the XML importer passes to
							// create_transaction: office, journal, ledger, number, line, period,
							// status, amount, description.
							final Object[] lParams = new Object[] { lOffice, lDagboekCode, lGrootboekCode, lNummer,
									lRegel, lPeriodeCode, lStatus, lBedrag, lOmschrijving };
							final String lSQL = "select * from create_transaction(?,?,?,?,?,?,?,?,?)";
							JdbcUtil.queryAsMap(lConn, lSQL, lParams);
							lCnt++;
							// Example: 250 counted rows are committed after rows 100 and 200, and
							// the last 50 by the final commit. Resetting lCnt keeps it between 0
							// and 99 after each step.
							if (lCnt % cCommitCnt == 0) {
								lConn.commit();
								lCnt = 0;
							}
						}
					}
					// Also commits the delete when fewer than cCommitCnt rows were imported,
					// including none, which leaves the office without stored transactions.
					lConn.commit();
				} catch (final Exception e) {
					// Any failure in the delete, the parsing or the inserts, checked or unchecked,
					// is wrapped here. The outer catch clauses therefore see only failures outside
					// this block.
					throw new RuntimeException("Error during create of trx", e);
				} finally {
					if (mapReader != null) {
						// close can throw IOException, which is handled by the outer IOException
						// clause.
						mapReader.close();
					}

				}
			}
			// Set to the current time once the SOAP call returned and its csv, if any, was imported.
			final String lSql = "update dcfr_office set last_sync=? where office_nr=?";
			final Object[] params = new Object[] { new Date(), pOffice };
			JdbcUtil.execute(lConn, lSql, params);
			lConn.commit();
		} catch (final UnsupportedOperationException e) {
			throw new RuntimeException("Error during create of trx", e);
		} catch (final SOAPException e) {
			throw new RuntimeException("Error during create of trx", e);
		} catch (final IOException e) {
			throw new RuntimeException("Error during create of trx", e);
		} catch (final TransformerException e) {
			throw new RuntimeException("Error during create of trx", e);
		} catch (final SQLException e) {
			throw new RuntimeException("Error during create of trx", e);
		} finally {
			// Runs on success and after every exception, including the RuntimeExceptions thrown
			// above.
			releaseConnection(lConn);
		}
	}

	/**
	 * Deletes all stored transactions of the office on pConn, to be committed with the import.
	 */
	private void removeTrx(final Connection pConn, final String pOffice) throws SQLException {
		// All rows of the office are removed whatever their period, while the import only brings
		// back rows of the requested period range.
		final String lSql = "delete from dcfr_transaction where office_nr=?";
		final Object[] params = new Object[] { pOffice };
		JdbcUtil.execute(pConn, lSql, params);
	}

}
