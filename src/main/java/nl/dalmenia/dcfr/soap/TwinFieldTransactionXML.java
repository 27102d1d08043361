/*
 * Requests a transaction list for one office and period range under the session's ID and inserts
 * the reply row by row into the database. Each tr element in the SOAP body becomes one
 * create_transaction call. Its td children supply fields by their field attribute, and a key child
 * supplies office, transaction number and line number by position. Each row is committed on its
 * own, stored rows are not deleted first, and checked exceptions are rethrown as RuntimeException,
 * with the connection released whatever happens.
 */
package nl.dalmenia.dcfr.soap;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerException;

import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TwinFieldTransactionXML extends SoapMessageDAOAbstract {
	public static final String	SOURCECODE_VERSION	= "$Revision: 1.1 $";
	static final Logger			log4j				= Log4jUtil
															.createLogger();

	/**
	 * Placeholders #1 to #4 take the session ID, office, first period and last period. The office
	 * goes into its own office element instead of a filter column.
	 */
	private static final String	cTransactionList	= "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:twin=\"http://www.twinfield.com/\">\r\n   <soap:Header>\r\n      <twin:Header>\r\n         <twin:SessionID>#1</twin:SessionID>\r\n      </twin:Header>\r\n   </soap:Header>\r\n   <soap:Body>\r\n      <twin:ProcessXmlDocument>\r\n         <twin:xmlRequest>\r\n            <columns code=\"000\" outputformat=\"CSVEXCEL\">\r\n         <office>#2</office>\r\n         <column id=\"1\">\r\n                  <field>fin.trs.head.yearperiod</field>\r\n                  <label>Periode</label>\r\n                  <visible>true</visible>\r\n                  <ask>true</ask>\r\n                  <operator>between</operator>\r\n                  <from>#3</from>\r\n                  <to>#4</to>\r\n                  <finderparam/>\r\n               </column>\r\n               <column id=\"2\">\r\n                  <field>fin.trs.head.code</field>\r\n                  <label>Dagboek</label>\r\n                  <visible>true</visible>\r\n               </column>\r\n               <column id=\"3\">\r\n                  <field>fin.trs.head.shortname</field>\r\n                  <label>Naam</label>\r\n                  <visible>true</visible>\r\n               </column>\r\n               <column id=\"4\">\r\n                  <field>fin.trs.head.number</field>\r\n                  <label>Boekst.nr.</label>\r\n                  <visible>true</visible>\r\n               </column>\r\n               <column id=\"5\">\r\n                  <field>fin.trs.head.status</field>\r\n                  <label>Status</label>\r\n                  <visible>true</visible>\r\n               </column>\r\n               <column id=\"6\">\r\n                  <field>fin.trs.line.dim1</field>\r\n                  <label>Grootboek</label>\r\n                  <visible>true</visible>\r\n               </column>\r\n               <column id=\"7\">\r\n                  <field>fin.trs.line.dim1name</field>\r\n                  <label>Naam</label>\r\n                  <visible>true</visible>\r\n               </column>\r\n               <column id=\"8\">\r\n                  <field>fin.trs.head.curcode</field>\r\n                  <label>Valuta</label>\r\n                  <visible>false</visible>\r\n               </column>\r\n               <column id=\"9\">\r\n                  <field>fin.trs.line.valuesigned</field>\r\n                  <label>Bedrag</label>\r\n                  <visible>false</visible>\r\n               </column>\r\n               <column id=\"10\">\r\n                  <field>fin.trs.line.basevaluesigned</field>\r\n                  <label>Euro</label>\r\n                  <visible>true</visible>\r\n               </column>\r\n               <column id=\"11\">\r\n                  <field>fin.trs.line.repvaluesigned</field>\r\n                  <label/>\r\n                  <visible>false</visible>\r\n               </column>\r\n               <column id=\"12\">\r\n                  <field>fin.trs.line.description</field>\r\n                  <label>Omschrijving</label>\r\n                  <visible>true</visible>\r\n               </column>\r\n            </columns>\r\n         </twin:xmlRequest>\r\n      </twin:ProcessXmlDocument>\r\n   </soap:Body>\r\n</soap:Envelope>";

	String						iService			= "/webservices/processxml.asmx";

	/**
	 * Passes the same create_transaction parameters as TwinFieldTransaction, but takes the line
	 * number from the key element.
	 */
	public void setTransaction(final TwinFieldSession pSession, final String pOffice, final String pFromPeriode,
			final String pToPeriode) {
		String lTransactionList = cTransactionList;

		lTransactionList = lTransactionList.replaceFirst("#1", pSession.getSessionID());

		lTransactionList = lTransactionList.replaceFirst("#2", pOffice);
		lTransactionList = lTransactionList.replaceFirst("#3", pFromPeriode);
		lTransactionList = lTransactionList.replaceFirst("#4", pToPeriode);

		Connection lConn = null;
		try {
			lConn = getConnection();
			final SOAPMessage lMsg = sendMessage(lTransactionList,
					pSession.getClusterURL() + iService);

			final SOAPBody lBody = lMsg.getSOAPBody();

			// getElementsByTagName searches the whole body at any depth; with no tr elements,
			// nothing is inserted and nothing is committed.
			final NodeList lData = lBody.getElementsByTagName("tr");
			final int lDataSize = lData.getLength();

			for (int i = 0; i < lDataSize; i++) {
				final Node lNode = lData.item(i);
				final NodeList lDataList = lNode.getChildNodes();

				// Declared inside the loop, so a field missing from one tr is passed as null and
				// not carried over from the previous row.
				String lPeriodeCode = null;
				String lDagboekCode = null;
				String lStatus = null;
				Integer lGrootboekCode = null;
				BigDecimal lBedrag = null;
				String lOmschrijving = null;
				String lOffice = null;
				String lNummer = null;
				Integer lRegel = null;
				for (int j = 0; j < lDataList.getLength(); j++) {
					final Node lItem = lDataList.item(j);
					if (lItem.getNodeName().equals("td")) {
						// Only the fields tested below are kept; the name, currency and other td
						// fields are read but ignored.
						final Node lFieldAttr = lItem.getAttributes().getNamedItem("field");
						final String lField = lFieldAttr.getTextContent();
						if (lField.equals("fin.trs.head.yearperiod")) {
							lPeriodeCode = lItem.getTextContent();
						} else if (lField.equals("fin.trs.head.code")) {
							lDagboekCode = lItem.getTextContent();
						} else if (lField.equals("fin.trs.head.status")) {
							lStatus = lItem.getTextContent();
						} else if (lField.equals("fin.trs.line.dim1")) {
							try {
								// A non-numeric ledger code is stored as -1 and the row is still
								// inserted.
								lGrootboekCode = Integer.parseInt(lItem.getTextContent());
							} catch (final NumberFormatException e) {
								lGrootboekCode = -1;
							}
						} else if (lField.equals("fin.trs.line.basevaluesigned")) {
							// Unlike the ledger code, non-numeric text here throws
							// NumberFormatException, which is unchecked and so passes the catch
							// clauses below without being wrapped.
							lBedrag = new BigDecimal(lItem.getTextContent());
						} else if (lField.equals("fin.trs.line.description")) {
							lOmschrijving = lItem.getTextContent();
						}
					} else if (lItem.getNodeName().equals("key")) {
						// Office, number and line come from child positions 0, 2 and 3 of the key;
						// position 1 is not read. Positions count every child node, not only
						// elements.
						lOffice = lItem.getChildNodes().item(0).getTextContent();
						lNummer = lItem.getChildNodes().item(2).getTextContent();
						// A non-numeric line number throws NumberFormatException in the same way
						// as the amount.
						lRegel = Integer.parseInt(lItem.getChildNodes().item(3).getTextContent());
					}
				}
				final Object[] lParams = new Object[] { lOffice, lDagboekCode, lGrootboekCode, lNummer, lRegel,
						lPeriodeCode, lStatus, lBedrag, lOmschrijving };
				final String lSQL = "select * from create_transaction(?,?,?,?,?,?,?,?,?)";
				// The function's result is only printed and does not affect the flow.
				final JdbcUtil.JdbcMap lResult = JdbcUtil.queryAsMap(lConn, lSQL, lParams);
				System.out.println("Query result " + lResult);
				// Committed per row, so if a later row fails, the rows before it stay stored.
				lConn.commit();
			}
		} catch (final UnsupportedOperationException e) {
			// Wrapped without a message; the cause carries the original exception.
			throw new RuntimeException(e);
		} catch (final SOAPException e) {
			throw new RuntimeException(e);
		} catch (final IOException e) {
			throw new RuntimeException(e);
		} catch (final TransformerException e) {
			throw new RuntimeException(e);
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		} finally {
			releaseConnection(lConn);
		}
	}

}
