/*
 * Lists every office visible to a Twinfield session through a finder search of type OFF and saves
 * each one for a user through save_office. setOffices puts the session ID into the template, posts
 * it to the cluster URL plus the finder path, and reads code and name from each ArrayOfString row
 * of the response. Rows are committed one at a time, and the code of the first saved row is
 * returned. Checked failures become RuntimeException, and the connection is released in finally.
 */
package nl.dalmenia.dcfr.soap;

import java.io.IOException;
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

public class TwinFieldOffice extends SoapMessageDAOAbstract {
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
	 * Only "#1" is filled in, and options is empty, so the search carries no office filter.
	 */
	private static final String cOfficeList = 
		"<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:twin=\"http://www.twinfield.com/\">\r\n" + 
		"   <soap:Header>\r\n" + 
		"      <twin:Header>\r\n" + 
		"         <twin:SessionID>#1</twin:SessionID>\r\n" + 
		"      </twin:Header>\r\n" + 
		"   </soap:Header>\r\n" + 
		"   <soap:Body>\r\n" + 
		"      <twin:Search>\r\n" + 
		"         <twin:type>OFF</twin:type>\r\n" + 
		"         <!--Optional:-->\r\n" + 
		"         <twin:pattern>*</twin:pattern>\r\n" + 
		"         <twin:field>0</twin:field>\r\n" + 
		"         <twin:firstRow>1</twin:firstRow>\r\n" + 
		"         <twin:maxRows>0</twin:maxRows>\r\n" + 
		"        <twin:options/>\r\n" + 
		"      </twin:Search>\r\n" + 
		"   </soap:Body>\r\n" + 
		"</soap:Envelope>";
	String iService = "/webservices/finder.asmx";



	/**
	 * Fetch the offices of the session and save them for the user.
	 * @param pSession
	 * @param pUsername
	 * @return the number of the first office, or null if none was saved
	 */
	public String setOffices(TwinFieldSession pSession, String pUsername) {

		// Needs a session from a successful login; the ID is inserted without escaping.
		String lListOffices = cOfficeList.replaceFirst("#1", pSession.getSessionID());

		Connection lConn = null;
		String lFirstOffice = null;

		try {
			lConn = getConnection();
			SOAPMessage lMsg = sendMessage(lListOffices, pSession.getClusterURL() + iService);
			SOAPBody lBody =  lMsg.getSOAPBody();
			NodeList lData = lBody.getElementsByTagName("ArrayOfString");

			int lDataSize = lData.getLength();


			for (int i = 0; i < lDataSize; i++) {
				Node lNode = lData.item(i);
				NodeList lDataList = lNode.getChildNodes();

				// The first child is the office number and the second its name, taken by position.
				String lOfficeNummer = lDataList.item(0).getTextContent();
				String lOfficeNaam =  lDataList.item(1).getTextContent();

				Object[] lParams = {lOfficeNummer, lOfficeNaam, pUsername};
				String lSQL = "select * from save_office(?,?,?)";
				JdbcUtil.queryAsMap(lConn, lSQL, lParams);
				
				// Set from the first row only, after save_office for it succeeded; with rows "001"
				// then "002" the method returns "001".
				if (lFirstOffice==null) {
					lFirstOffice = lOfficeNummer;
				}
				
				// If a later row fails, earlier offices stay committed, but the exception means no
				// value is returned.
				lConn.commit();
			}

		} catch (UnsupportedOperationException e) {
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
			releaseConnection(lConn);
		}
		// Returns null when the response has no rows.
		return lFirstOffice;
	}
}
