/*
 * Fetches the periods of one office through a Twinfield finder search of type PRD and stores each
 * through the database function save_periode. setPeriode fills the session ID and the escaped
 * office code into the template, posts it to the session's cluster URL plus the finder path, and
 * reads each ArrayOfString row as period code and name. Each row is committed separately, so rows
 * saved before a failure remain. Checked failures become RuntimeException, and finally releases
 * the connection.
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

public class TwinFieldPeriode extends SoapMessageDAOAbstract {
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
	 * "#1" takes the session ID and "#2" the office code; each occurs once.
	 */
	private static final String cPeriodeList = 
		"<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:twin=\"http://www.twinfield.com/\">\r\n" + 
		"   <soap:Header>\r\n" + 
		"      <twin:Header>\r\n" + 
		"         <twin:SessionID>#1</twin:SessionID>\r\n" + 
		"      </twin:Header>\r\n" + 
		"   </soap:Header>\r\n" + 
		"   <soap:Body>\r\n" + 
		"      <twin:Search>\r\n" + 
		"         <twin:type>PRD</twin:type>\r\n" + 
		"         <twin:pattern>*</twin:pattern>\r\n" + 
		"         <twin:field>0</twin:field>\r\n" + 
		"         <twin:firstRow>1</twin:firstRow>\r\n" + 
		"         <twin:maxRows>0</twin:maxRows>\r\n" + 
		"         <twin:options>\r\n" + 
		"           <twin:ArrayOfString>\r\n" + 
		"               <twin:string>office</twin:string>\r\n" + 
		"               <twin:string>#2</twin:string>\r\n" + 
		"            </twin:ArrayOfString>\r\n" + 
		"         </twin:options>\r\n" + 
		"      </twin:Search>\r\n" + 
		"   </soap:Body>\r\n" + 
		"</soap:Envelope>";
	/**
	 * Appended to the cluster URL of the session.
	 */
	String iService = "/webservices/finder.asmx";

	/**
	 * Escapes XML markup characters and '#', so the inserted office code cannot hold a "#n"
	 * placeholder. For example, "X#1" becomes "X&#35;1".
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
			case '#': lResult.append("&#35;"); break;
			default: lResult.append(c);
			}
		}
		return lResult.toString();
	}

	/**
	 * Fetch the periodes of an office and save them.
	 * 
	 * @param pSession
	 * @param pOffice
	 */
	public void setPeriode(TwinFieldSession pSession, String pOffice) {

		// The session ID must exist, so login has to succeed first; it is inserted without
		// escaping.
		String lPeriodeList = cPeriodeList.replaceFirst("#1", pSession.getSessionID());
		// escapeXml keeps the office code from adding markup, and quoteReplacement keeps '$' and
		// '\' literal in replaceFirst.
		lPeriodeList = lPeriodeList.replaceFirst("#2", Matcher.quoteReplacement(escapeXml(pOffice)));

		Connection lConn = null;

		try {
			lConn = getConnection();
			SOAPMessage lMsg = sendMessage(lPeriodeList, pSession.getClusterURL() + iService);
			SOAPBody lBody =  lMsg.getSOAPBody();
			NodeList lData = lBody.getElementsByTagName("ArrayOfString");

			int lDataSize = lData.getLength();


			for (int i = 0; i < lDataSize; i++) {
				Node lNode = lData.item(i);
				NodeList lDataList = lNode.getChildNodes();

				// The period code stays a string here, so any text is accepted.
				String lPeriodeCode = lDataList.item(0).getTextContent();
				String lPeriodeName =  lDataList.item(1).getTextContent();

				// The raw pOffice goes to the database; escaping applies only to the XML request.
				Object[] lParams = {pOffice, lPeriodeCode, lPeriodeName};
				String lSQL = "select * from save_periode(?,?,?)";
				JdbcUtil.queryAsMap(lConn, lSQL, lParams);
				// One commit per row, so a failure mid-loop keeps the rows already written.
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
			// Runs in every case, with lConn still null if getConnection threw.
			releaseConnection(lConn);
		}
	}
}
