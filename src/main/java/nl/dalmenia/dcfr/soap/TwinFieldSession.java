/*
 * Holds the state of one Twinfield session: login posts a Logon request with escaped credentials
 * and, when the result text is "Ok", keeps the session ID from the response header and the cluster
 * URL from the body. The finder DAOs and SelectOffice use these two values to build and address
 * their requests, so a successful login has to come first. SelectOffice sends SelectCompany to the
 * session service on the cluster and returns the result text. Both methods log SOAP, IO and
 * transform failures and do not rethrow them, so callers see failure as unchanged fields or a null
 * return.
 */
package nl.dalmenia.dcfr.soap;

import java.io.IOException;
import java.util.regex.Matcher;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerException;

import nl.knowledgeplaza.util.ConfigurationProperties;

import org.w3c.dom.NodeList;

public class TwinFieldSession extends SoapMessageAbstract {
	/**
	 * "#1", "#2" and "#3" each occur once and take the user, password and organisation.
	 */
	private final String cLogin = 
		"<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:twin=\"http://www.twinfield.com/\">\r\n" +
		"   <soap:Header/>\r\n" +
		"   <soap:Body>\r\n" +
		"      <twin:Logon>\r\n" +
		"         <twin:user>#1</twin:user>\r\n" +
		"         <twin:password>#2</twin:password>\r\n" +
		"         <twin:organisation>#3</twin:organisation>\r\n" +
		"      </twin:Logon>\r\n" +
		"   </soap:Body>\r\n" +
		"</soap:Envelope>";
	
	/**
	 * Both stay null until a logon returns "Ok"; a failed later logon leaves earlier values in
	 * place.
	 */
	private String iSessionID = null;
	private String iClusterURL = null;

	/**
	 * Turns '#' into a character reference, so no inserted value can form a "#n" that a later
	 * replacement matches; a null value throws NullPointerException.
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
			case '#': lResult.append("&#x23;"); break;
			default: lResult.append(c);
			}
		}
		return lResult.toString();
	}

	public String getSessionID() {
		return iSessionID;
	}

	public void setSessionID(String pSessionID) {
		this.iSessionID = pSessionID;
	}

	public String getClusterURL() {
		return iClusterURL;
	}

	public void setClusterURL(String pClusterURL) {
		this.iClusterURL = pClusterURL;
	}

	public void login(String pUser, String pPassword, String pOrganisation) {
        log4j.info("TwinFieldSession.login called, pUser: " + pUser);

		// credentials are inserted as XML text, '$' and '\' have no special meaning
		String lLogin = cLogin.replaceAll("#1", Matcher.quoteReplacement(escapeXml(pUser)));
		// Filling in order #1, #2, #3 is safe because an escaped user or password can no longer
		// contain "#2" or "#3".
		lLogin = lLogin.replaceFirst("#2", Matcher.quoteReplacement(escapeXml(pPassword)));
		lLogin = lLogin.replaceFirst("#3", Matcher.quoteReplacement(escapeXml(pOrganisation)));

		// Logon goes to the address of the setting twinfieldLoginService, or else to this fixed
		// host. Later requests go to the cluster URL returned in the response.
		String loginService = ConfigurationProperties.get().get("twinfieldLoginService");
		if (loginService == null) {
			loginService = "https://login.twinfield.com/webservices/session.asmx";
		}
		
		try {
			SOAPMessage result = sendMessage(lLogin, loginService);
			SOAPHeader lSoapHeader  = result.getSOAPHeader();
			SOAPBody  lSoapBody  = result.getSOAPBody();
			// A response without LogonResult makes item(0) null, and the resulting
			// NullPointerException is not caught here.
			String lOk = lSoapBody.getElementsByTagName("LogonResult").item(0).getTextContent();

			// The comparison is case-sensitive; any other text, such as "Blocked", only logs a
			// warning and sets nothing.
			if (lOk.equals("Ok")) {
				// The session ID comes from the SOAP header, while the cluster URL comes from the
				// body.
				NodeList header = lSoapHeader.getElementsByTagName("SessionID");
				iSessionID = header.item(0).getTextContent();

				NodeList lClusterList = lSoapBody.getElementsByTagName("cluster");
				iClusterURL = lClusterList.item(0).getTextContent();

				if (log4j.isDebugEnabled()) {
					log4j.debug("Twinfield session created, cluster url: " + iClusterURL);
				}
			} else {
				log4j.warn("Twinfield loginresult not OK:" + lOk);
			}

		} catch (UnsupportedOperationException e) {
			// Failures are only logged, so the caller learns of them through a null or unchanged
			// session ID.
			log4j.error("Error during twinfield login", e);
		} catch (SOAPException e) {
			log4j.error("Error during twinfield login", e);
		} catch (IOException e) {
			log4j.error("Error during twinfield login", e);
		} catch (TransformerException e) {
			log4j.error("Error during twinfield login", e);
		}

        log4j.info("TwinFieldSession.login returns");
	}

	/**
	 * Returns the SelectCompanyResult text, or null when sending or parsing fails.
	 */
	public String SelectOffice(String pOffice) {

		String lSoap =  "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:twin=\"http://www.twinfield.com/\">\r\n" + 
			"   <soap:Header>\r\n" + 
			"      <twin:Header>\r\n" + 
			"         <twin:SessionID>#1</twin:SessionID>\r\n" +
			"      </twin:Header>\r\n" + 
			"   </soap:Header>\r\n" + 
			"   <soap:Body>\r\n" + 
			"      <twin:SelectCompany>\r\n" + 
			"         <twin:company>#2</twin:company>\r\n" +
			"      </twin:SelectCompany>\r\n" + 
			"   </soap:Body>\r\n" + 
			"</soap:Envelope>";

		// Uses the stored session values, so it depends on a prior successful login.
		lSoap = lSoap.replaceFirst("#1", getSessionID());
		lSoap = lSoap.replaceFirst("#2", Matcher.quoteReplacement(escapeXml(pOffice)));
		// Appended to the cluster URL, not to the login host.
		String lService = "/webservices/session.asmx";

		try {
			SOAPMessage result = sendMessage(lSoap, getClusterURL() + lService);
			SOAPBody  lSoapBody  = result.getSOAPBody();
			// The result text is returned unchecked; judging it is left to the caller.
			String lOk = lSoapBody.getElementsByTagName("SelectCompanyResult").item(0).getTextContent();
			
            log4j.info("TwinFieldSession.login returns Ok");

			return lOk;
			
		} catch (UnsupportedOperationException e) {
			log4j.error("Error during twinfield SelectOffice", e);
		} catch (SOAPException e) {
			log4j.error("Error during twinfield SelectOffice", e);
		} catch (IOException e) {
			log4j.error("Error during twinfield SelectOffice", e);
		} catch (TransformerException e) {
			log4j.error("Error during twinfield SelectOffice", e);
		}
		
        log4j.info("TwinFieldSession.login returns null");
		return null;
	}
	
}
