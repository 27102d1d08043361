/*
 * Loads the day books of one office from the remote service into the database. setDagboek sends a
 * finder search over SOAP 1.2. For each row it asks the bank book service for the ledger account
 * through getDagboekGL, then stores code, name and account with the save_dagboek database
 * function. All request bodies are text templates whose #1 and #2 markers are filled through
 * xmlText. getDagboekGLCash does the same lookup as getDagboekGL against the cash book service.
 */
package nl.dalmenia.dcfr.soap;

import java.io.IOException;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Matcher;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.TransformerException;

import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TwinFieldDagboek extends SoapMessageDAOAbstract {
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	static final Logger log4j = Log4jUtil.createLogger();

	/**
	 * A SOAP 1.2 envelope, matching the protocol sendMessage uses. #1 takes the session ID and #2
	 * the office code passed as the office search option.
	 */
	private static final String cDagboekList = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:twin=\"http://www.twinfield.com/\">\r\n"
			+ "   <soap:Header>\r\n"
			+ "      <twin:Header>\r\n"
			+ "         <twin:SessionID>#1</twin:SessionID>\r\n"
			+ "      </twin:Header>\r\n"
			+ "   </soap:Header>\r\n"
			+ "   <soap:Body>\r\n"
			+ "      <twin:Search>\r\n"
			+ "         <twin:type>TRS</twin:type>\r\n"
			+ "         <twin:pattern>*</twin:pattern>\r\n"
			+ "         <twin:field>0</twin:field>\r\n"
			+ "         <twin:firstRow>1</twin:firstRow>\r\n"
			+ "         <twin:maxRows>0</twin:maxRows>\r\n"
			+ "         <twin:options>\r\n"
			+ "           <twin:ArrayOfString>\r\n"
			+ "               <twin:string>office</twin:string>\r\n"
			+ "               <twin:string>#2</twin:string>\r\n"
			+ "            </twin:ArrayOfString>\r\n"
			+ "         </twin:options>\r\n"
			+ "      </twin:Search>\r\n"
			+ "   </soap:Body>\r\n"
			+ "</soap:Envelope>";
			
	/**
	 * Appended to the session's cluster URL to give the finder endpoint.
	 */
	String iService = "/webservices/finder.asmx";

	/**
	 * Escapes the five XML special characters so the value can sit in element text. Because the
	 * result is a replaceFirst replacement, quoteReplacement then escapes "\" and "$". Example:
	 * "A&$" becomes "A&amp;\$". Null gives null.
	 */
	private static String xmlText(String pValue) {
		if (pValue == null) {
			return null;
		}
		StringBuilder lSb = new StringBuilder(pValue.length());
		for (int i = 0; i < pValue.length(); i++) {
			char c = pValue.charAt(i);
			switch (c) {
			case '&': lSb.append("&amp;"); break;
			case '<': lSb.append("&lt;"); break;
			case '>': lSb.append("&gt;"); break;
			case '"': lSb.append("&quot;"); break;
			case '\'': lSb.append("&apos;"); break;
			default: lSb.append(c);
			}
		}
		return Matcher.quoteReplacement(lSb.toString());
	}

	/**
	 * The connection is borrowed before the search and held for the whole loop. Every checked
	 * failure from the call or the database is rethrown wrapped in a RuntimeException, and the
	 * connection goes back to the pool in finally.
	 */
	public void setDagboek(TwinFieldSession pSession, String pOffice) {
		String lDagboekList = cDagboekList;
		// Markers are replaced in order, #1 then #2, each only once.
		lDagboekList = lDagboekList.replaceFirst("#1",
				xmlText(pSession.getSessionID()));
		lDagboekList = lDagboekList.replaceFirst("#2", xmlText(pOffice));
		Connection lConn = null;
		try {
			lConn = getConnection();
			SOAPMessage lMsg = sendMessage(lDagboekList, pSession.getClusterURL() + iService);
			SOAPBody lBody = lMsg.getSOAPBody();
			// Each ArrayOfString element in the reply is one search row; its first child holds the
			// day book code and its second the name.
			NodeList lData = lBody.getElementsByTagName("ArrayOfString");
			int lDataSize = lData.getLength();
			for (int i=0; i<lDataSize; i++) {
				Node lNode = lData.item(i);
				NodeList lDataList = lNode.getChildNodes();
				String lDagboekCode = lDataList.item(0).getTextContent();
				String lDagboekName = lDataList.item(1).getTextContent();
				// One extra SOAP call per entry. Null means no ledger account was found.
				String lGLCode = getDagboekGL(pSession,lDagboekCode);
				// The ledger account text must be a whole number: "1600" is stored as 1600 and a
				// missing account as 0. Non-numeric text throws NumberFormatException, which none
				// of the catches below handle.
				BigInteger lIntGLCode = null;
				if (lGLCode!=null) {
					lIntGLCode = new BigInteger(lGLCode);
				}
				else {
					lIntGLCode = BigInteger.ZERO;
				}
				Object[] lParams = {pOffice,lDagboekCode,lDagboekName,lIntGLCode};
				String lSQL = "select * from save_dagboek(?,?,?,?)";
				// The function result is not read. Committing after each row keeps the rows
				// already saved when a later row fails.
				JdbcUtil.queryAsMap(lConn, lSQL, lParams);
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
	}

	/**
	 * Asks the bank book service for the ledger account of one code over SOAP 1.1. Returns the
	 * text of the first GeneralLedgerAccount, or null when there is none. A failed call throws.
	 */
	public String getDagboekGL(TwinFieldSession pSession, String pCode) {
		// A SOAP 1.1 envelope, which is why it goes through sendMessageV1 with the Query
		// SOAPAction. Its header element is SessionId, not the SessionID used by the finder
		// template.
		String lSOAP = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:twin=\"http://www.twinfield.com/\">\r\n"
				+ "   <soapenv:Header>\r\n"
				+ "      <twin:SessionId>#1</twin:SessionId>\r\n"
				+ "   </soapenv:Header>\r\n"
				+ "   <soapenv:Body>\r\n"
				+ "      <twin:Query i:type=\"b:GetBankBook\" \r\n      \t\t\txmlns=\"http://www.twinfield.com/\" \r\n      \t\t\txmlns:a=\"http://schemas.datacontract.org/2004/07/Twinfield.WebServices\" \r\n      \t\t\txmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" \r\n      \t\t\txmlns:b=\"http://schemas.datacontract.org/2004/07/Twinfield.WebServices.BankBookService\">\r\n"
				+ "\t\t\t\t\t<b:Code>#2</b:Code>\r\n      \t\t\t</twin:Query>\r\n"
				+ "   </soapenv:Body>\r\n" + "</soapenv:Envelope>";
		// Appended to the cluster URL; the ?wsdl query is part of the URL the request is posted
		// to.
		String lService = "/webservices/BankBookService.svc?wsdl";
		lSOAP = lSOAP.replaceFirst("#1", xmlText(pSession.getSessionID()));
		lSOAP = lSOAP.replaceFirst("#2", xmlText(pCode));

		if (log4j.isDebugEnabled()) {
			log4j.debug("SOAP MSG: \n" + lSOAP);
		}

		try {
			SOAPMessage lMsg = sendMessageV1(lSOAP, pSession.getClusterURL()
					+ lService, "http://www.twinfield.com/BankBookService/Query");
			SOAPPart lBody = lMsg.getSOAPPart();
			log4j.debug("Body:\n" + lBody.getDocumentElement());

			// getElementsByTagName matches the qualified name, so this finds the account only when
			// the reply uses the b prefix; only the first match is used.
			NodeList lData = lBody.getElementsByTagName("b:GeneralLedgerAccount");
			if (lData.getLength()<=0) {
				return null;
			}
			return lData.item(0).getTextContent();
		} catch (UnsupportedOperationException e) {
			throw new RuntimeException(e);
		} catch (SOAPException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same as getDagboekGL but against the cash book service and its Query action. It returns the
	 * first GeneralLedgerAccount text or null, and wraps any failure of the call in a
	 * RuntimeException.
	 */
	public String getDagboekGLCash(TwinFieldSession pSession, String pCode) {
		String lSOAP = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:twin=\"http://www.twinfield.com/\">\r\n"
				+ "   <soapenv:Header>\r\n"
				+ "      <twin:SessionId>#1</twin:SessionId>\r\n"
				+ "   </soapenv:Header>\r\n"
				+ "   <soapenv:Body>\r\n"
				+ "      <twin:Query i:type=\"b:GetCashBook\" \r\n      \t\t\txmlns=\"http://www.twinfield.com/\" \r\n      \t\t\txmlns:a=\"http://schemas.datacontract.org/2004/07/Twinfield.WebServices\" \r\n      \t\t\txmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" \r\n      \t\t\txmlns:b=\"http://schemas.datacontract.org/2004/07/Twinfield.WebServices.CashBookService\">\r\n"
				+ "\t\t\t\t\t<b:Code>#2</b:Code>\r\n      \t\t\t</twin:Query>\r\n"
				+ "   </soapenv:Body>\r\n" + "</soapenv:Envelope>";
		String lService = "/webservices/CashBookService.svc?wsdl";
		lSOAP = lSOAP.replaceFirst("#1", xmlText(pSession.getSessionID()));
		lSOAP = lSOAP.replaceFirst("#2", xmlText(pCode));

		if (log4j.isDebugEnabled()) {
			log4j.debug("SOAP MSG: \n" + lSOAP);
		}

		try {
			SOAPMessage lMsg = sendMessageV1(lSOAP, pSession.getClusterURL()
					+ lService, "http://www.twinfield.com/CashBookService/Query");
			SOAPPart lBody = lMsg.getSOAPPart();
			log4j.debug("Body:\n" + lBody.getDocumentElement());

			NodeList lData = lBody.getElementsByTagName("b:GeneralLedgerAccount");
			if (lData.getLength()<=0) {
				return null;
			}
			return lData.item(0).getTextContent();
		} catch (UnsupportedOperationException e) {
			throw new RuntimeException(e);
		} catch (SOAPException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
	}
	

}
