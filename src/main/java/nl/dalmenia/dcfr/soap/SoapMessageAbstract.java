/*
 * Posts a SOAP envelope given as a string to a URL and returns the reply message. The two short
 * methods only fix the protocol: sendMessage uses SOAP 1.2 without a SOAPAction header, and
 * sendMessageV1 uses SOAP 1.1 with one. Both funnel into the four-argument sendMessage.
 */
package nl.dalmenia.dcfr.soap;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Sends a complete SOAP envelope given as text. Each call opens its own SOAPConnection and closes it.
 */
public class SoapMessageAbstract {
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
	
    static final Logger log4j = Log4jUtil.createLogger();
	
	public SoapMessageAbstract() {
		
	}
	
	public SOAPMessage sendMessage(String pMessage, String pUrl) throws UnsupportedOperationException, SOAPException, IOException, TransformerException {
		return sendMessage(pMessage, pUrl, null, "SOAP 1.2 Protocol");
	}
	
	public SOAPMessage sendMessageV1(String pMessage, String pUrl, String pAction) throws UnsupportedOperationException, SOAPException, IOException, TransformerException {
		return sendMessage(pMessage, pUrl, pAction, "SOAP 1.1 Protocol");
	}
	
	/**
	 * pProtocol must be a protocol name that MessageFactory accepts. The envelope text must use
	 * that protocol's envelope namespace, since it replaces the whole SOAP part.
	 */
	public SOAPMessage sendMessage(String pMessage, String pUrl, String pAction, String pProtocol) throws UnsupportedOperationException, SOAPException, IOException, TransformerException {
		SOAPConnectionFactory scf = SOAPConnectionFactory.newInstance();
		SOAPConnection conn = scf.createConnection();
		MessageFactory mf = MessageFactory.newInstance(pProtocol);
		SOAPMessage msg = mf.createMessage();
		
		SOAPPart sp = msg.getSOAPPart();
		 
		StreamSource prepMsg = new StreamSource(new StringReader(pMessage));
		sp.setContent(prepMsg);
	
		if (pAction != null) {
		MimeHeaders headers = msg.getMimeHeaders();
		headers.addHeader("SOAPAction", pAction);
		}
		
		// saveChanges writes the header and content changes into the message before it is logged
		// and sent.
		msg.saveChanges();
		if (log4j.isDebugEnabled()) {
			log4j.debug("Soap request:");
			log4j.debug(msg.toString());
		}
		SOAPMessage rp;
		// A failed call still closes the connection and passes the exception on; the reply is only
		// logged after closing.
		try {
			rp = conn.call(msg, pUrl);
		} finally {
			conn.close();
		}
		if (log4j.isDebugEnabled()) {
			SOAPPart retVal = rp.getSOAPPart();
			log4j.debug("XML response");
			log4j.debug(retVal.toString());
		}
		return rp;
	}

}
