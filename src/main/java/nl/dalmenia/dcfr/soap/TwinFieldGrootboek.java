/*
 * Sends a Twinfield finder search of type DIM for one office and dimension type, and stores each
 * returned row through the database function save_grootboek. setGrootboek fills the template's
 * three placeholders, posts it to the session's cluster URL plus the finder path, and reads every
 * ArrayOfString element in the response as one row of code and name. The session must already hold
 * a session ID and cluster URL from a successful login. Each row is committed on its own, every
 * checked failure is rethrown as RuntimeException, and the connection is released in finally.
 */
package nl.dalmenia.dcfr.soap;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Matcher;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerException;

import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TwinFieldGrootboek extends SoapMessageDAOAbstract {
	/**
	 * VCS version information.
	 */
	public static final String SOURCECODE_VERSION =
	"$Revision: 1.1 $";

	/**
	 * Helper for logging in log4j.
	 */
	final static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Each of "#1", "#2" and "#3" occurs once, so the single replaceFirst for each in setGrootboek
	 * fills exactly that spot.
	 */
	private static final String cGrootboekList = 
		"<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:twin=\"http://www.twinfield.com/\">\r\n" + 
		"   <soap:Header>\r\n" + 
		"      <twin:Header>\r\n" + 
		"         <!--Optional:-->\r\n" + 
		"         <twin:SessionID>#1</twin:SessionID>\r\n" + 
		"      </twin:Header>\r\n" + 
		"   </soap:Header>\r\n" + 
		"   <soap:Body>\r\n" + 
		"      <twin:Search>\r\n" + 
		"         <twin:type>DIM</twin:type>\r\n" + 
		"         <twin:pattern>*</twin:pattern>\r\n" + 
		"         <twin:field>0</twin:field>\r\n" + 
		"         <twin:firstRow>1</twin:firstRow>\r\n" + 
		"         <twin:maxRows>0</twin:maxRows>\r\n" + 
		"         <twin:options>\r\n" + 
		"            <twin:ArrayOfString>\r\n" + 
		"               <twin:string>office</twin:string>\r\n" + 
		"               <twin:string>#2</twin:string>\r\n" + 
		"            </twin:ArrayOfString>\r\n" + 
		"            <twin:ArrayOfString>\r\n" + 
		"               <twin:string>dimtype</twin:string>\r\n" + 
		"               <twin:string>#3</twin:string>\r\n" + 
		"            </twin:ArrayOfString>\r\n" + 
		"         </twin:options>\r\n" + 
		"      </twin:Search>\r\n" + 
		"   </soap:Body>\r\n" + 
		"</soap:Envelope>";
	/**
	 * Only a path; setGrootboek prefixes it with the cluster URL of the session.
	 */
	String iService = "/webservices/finder.asmx";

	/**
	 * Escapes XML markup characters and also '#', so a value can never contain a "#n" placeholder
	 * that a later replaceFirst would match. For example, "A&#2" becomes "A&amp;&#x23;2". A null
	 * value throws NullPointerException.
	 */
	private static String escapeXml(String pValue) {
		StringBuilder lResult = new StringBuilder(pValue.length());
		for (char c : pValue.toCharArray()) {
			switch (c) {
			case '&': lResult.append("&amp;"); break;
			case '<': lResult.append("&lt;"); break;
			case '>': lResult.append("&gt;"); break;
			case '"': lResult.append("&quot;"); break;
			case '\'': lResult.append("&apos;"); break;
			// "&#x23;" is a character reference, so an XML parser reads it back as '#'.
			case '#': lResult.append("&#x23;"); break;
			default: lResult.append(c);
			}
		}
		return lResult.toString();
	}

	/**
	 * Fetch the grootboek entries of an office and dimension type and save them.
	 * 
	 * @param pSession
	 * @param pOffice
	 * @param pType
	 */
	public void setGrootboek(TwinFieldSession pSession, String pOffice, String pType) {

		// The session ID goes in as is, without escapeXml or quoteReplacement.
		String lGrootboekList = cGrootboekList.replaceFirst("#1", pSession.getSessionID());
		// quoteReplacement keeps '$' and '\' literal; without it replaceFirst would treat "$1" in
		// a value as a group reference.
		lGrootboekList =  lGrootboekList.replaceFirst("#2", Matcher.quoteReplacement(escapeXml(pOffice)));
		lGrootboekList =  lGrootboekList.replaceFirst("#3", Matcher.quoteReplacement(escapeXml(pType)));

		Connection lConn = null;

		try {
			lConn = getConnection();
			SOAPMessage lMsg = sendMessage(lGrootboekList, pSession.getClusterURL() + iService);
			SOAPBody lBody =  lMsg.getSOAPBody();
			// Each matching element counts as one result row.
			NodeList lData = lBody.getElementsByTagName("ArrayOfString");

			int lDataSize = lData.getLength();


			for (int i = 0; i < lDataSize; i++) {
				Node lNode = lData.item(i);
				NodeList lDataList = lNode.getChildNodes();

				// Rows are read by position, first child as code and second as name; a row with
				// fewer than two children makes item(1) null and throws NullPointerException.
				String lGrootboekCode = lDataList.item(0).getTextContent();
				String lGrootboekName =  lDataList.item(1).getTextContent();

				// The code must be a whole number, so "8000" is stored as 8000, while a code such
				// as "80A" throws NumberFormatException, which no catch here handles and which
				// leaves the method unwrapped.
				Object[] lParams = {
						pOffice, Integer.parseInt(lGrootboekCode), lGrootboekName, pType};
				String lSQL = "select * from save_grootboek(?,?,?,?)";
				JdbcUtil.queryAsMap(lConn, lSQL, lParams);
				// Committing per row means a failure on row five keeps rows one to four saved.
				lConn.commit();
			}

		} catch (UnsupportedOperationException e) {
			// Errors are rethrown, and the rows already committed stay saved.
			throw new RuntimeException(e);
		} catch (SOAPException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			// Runs on success and failure; lConn is still null if getConnection itself threw.
			releaseConnection(lConn);
		}

	}
}
