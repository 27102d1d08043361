// Stand-in for the Twinfield web services, which cannot be reached from here: a small SOAP server
// on localhost that answers the operations the program calls, computed from a data file (see
// demo.txt for its format). It is not part of the program and not packed into its war.
// Start: java stubs/twinfield/TwinfieldStandIn.java [port, default 8089] [data file, default stubs/twinfield/demo.txt]

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TwinfieldStandIn {
	static final String cSoap12 = "http://www.w3.org/2003/05/soap-envelope";
	static final String cSoap11 = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String cTwin = " xmlns=\"http://www.twinfield.com/\"";

	/** The records of the data file, each split on '|'; field 0 is the kind. */
	private final List<String[]> iRecords = new ArrayList<String[]>();
	/** Session ID to { organisation, selected office }. */
	private final Map<String, String[]> iSessions = new ConcurrentHashMap<String, String[]>();

	public static void main(String[] pArgs) throws Exception {
		int lPort = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 8089;
		String lData = pArgs.length > 1 ? pArgs[1] : "stubs/twinfield/demo.txt";
		TwinfieldStandIn lStandIn = new TwinfieldStandIn();
		for (String lLine : Files.readAllLines(Paths.get(lData), StandardCharsets.UTF_8)) {
			if (!lLine.trim().isEmpty() && !lLine.startsWith("#")) {
				lStandIn.iRecords.add(lLine.split("\\|", -1));
			}
		}
		HttpServer lServer = HttpServer.create(new InetSocketAddress("localhost", lPort), 0);
		lServer.createContext("/webservices/", lStandIn::handle);
		lServer.start();
		System.out.println("Twinfield stand-in on http://localhost:" + lPort + " with " + lData);
	}

	/** The records of pKind whose field pField equals pValue. */
	private List<String[]> records(String pKind, int pField, String pValue) {
		List<String[]> lResult = new ArrayList<String[]>();
		for (String[] lRecord : iRecords) {
			if (lRecord[0].equals(pKind) && lRecord[pField].equals(pValue)) {
				lResult.add(lRecord);
			}
		}
		return lResult;
	}

	/** Whether pOffice is an office of pOrganisation. */
	private boolean ownOffice(String pOrganisation, String pOffice) {
		for (String[] lOffice : records("office", 1, pOrganisation)) {
			if (lOffice[2].equals(pOffice)) {
				return true;
			}
		}
		return false;
	}

	private static Element find(Element pParent, String pLocalName) {
		return (Element) pParent.getElementsByTagNameNS("*", pLocalName).item(0);
	}

	private static String text(Element pParent, String pLocalName) {
		Element lElement = find(pParent, pLocalName);
		return lElement == null ? null : lElement.getTextContent().trim();
	}

	static String xml(String pText) {
		return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void handle(HttpExchange pExchange) throws IOException {
		String lResponse;
		int lStatus = 200;
		String lNs = cSoap12;
		try {
			DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
			lFactory.setNamespaceAware(true);
			Element lEnvelope = lFactory.newDocumentBuilder().parse(pExchange.getRequestBody()).getDocumentElement();
			lNs = lEnvelope.getNamespaceURI();
			Element lBody = find(lEnvelope, "Body");
			String lHeader = "";
			String lPath = pExchange.getRequestURI().getPath();
			String lId = text(lEnvelope, "SessionID");
			String[] lSession = iSessions.get(String.valueOf(lId != null ? lId : text(lEnvelope, "SessionId")));
			if (lPath.endsWith("/session.asmx") && find(lBody, "Logon") != null) {
				lId = logon(text(lBody, "user"), text(lBody, "password"), text(lBody, "organisation"));
				String lCluster = "http://" + pExchange.getRequestHeaders().getFirst("Host");
				lResponse = "<LogonResponse" + cTwin + "><LogonResult>" + (lId != null ? "Ok" : "Invalid")
						+ "</LogonResult>" + (lId != null ? "<cluster>" + xml(lCluster) + "</cluster>" : "")
						+ "</LogonResponse>";
				if (lId != null) {
					lHeader = "<Header" + cTwin + "><SessionID>" + lId + "</SessionID></Header>";
				}
			} else if (lSession == null) {
				throw new IllegalArgumentException("Unknown session");
			} else if (lPath.endsWith("/session.asmx")) {
				String lCompany = text(lBody, "company");
				boolean lOk = ownOffice(lSession[0], lCompany);
				if (lOk) {
					lSession[1] = lCompany;
				}
				lResponse = "<SelectCompanyResponse" + cTwin + "><SelectCompanyResult>" + (lOk ? "Ok" : "Invalid")
						+ "</SelectCompanyResult></SelectCompanyResponse>";
			} else if (lPath.endsWith("/finder.asmx")) {
				lResponse = search(lSession[0], lBody);
			} else if (lPath.endsWith("/BankBookService.svc") || lPath.endsWith("/CashBookService.svc")) {
				lResponse = bookQuery(lSession[1], lPath.endsWith("/BankBookService.svc") ? "Bank" : "Cash",
						text(lBody, "Code"));
			} else if (lPath.endsWith("/processxml.asmx")) {
				lResponse = processXml(lSession[0], find(lBody, "columns"));
			} else {
				throw new IllegalArgumentException("Unknown service " + lPath);
			}
			lResponse = "<soap:Header>" + lHeader + "</soap:Header><soap:Body>" + lResponse + "</soap:Body>";
		} catch (Exception e) {
			lStatus = 500;
			lResponse = "<soap:Body><soap:Fault>" + (cSoap12.equals(lNs)
					? "<soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">"
							+ xml(String.valueOf(e.getMessage())) + "</soap:Text></soap:Reason>"
					: "<faultcode>soap:Client</faultcode><faultstring>" + xml(String.valueOf(e.getMessage()))
							+ "</faultstring>") + "</soap:Fault></soap:Body>";
		}
		byte[] lBytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + lNs + "\">"
				+ lResponse + "</soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		pExchange.getResponseHeaders().set("Content-Type",
				(cSoap12.equals(lNs) ? "application/soap+xml" : "text/xml") + "; charset=utf-8");
		pExchange.sendResponseHeaders(lStatus, lBytes.length);
		try (OutputStream lOut = pExchange.getResponseBody()) {
			lOut.write(lBytes);
		}
	}

	/** A new session ID on the right credentials, otherwise null. */
	private String logon(String pUser, String pPassword, String pOrganisation) {
		for (String[] lUser : records("user", 1, String.valueOf(pOrganisation))) {
			if (lUser[2].equals(pUser) && lUser[3].equals(pPassword)) {
				String lId = UUID.randomUUID().toString();
				iSessions.put(lId, new String[] { pOrganisation, null });
				return lId;
			}
		}
		return null;
	}

	/** Search: OFF, DIM (options office and dimtype), TRS and PRD (option office). */
	private String search(String pOrganisation, Element pBody) {
		// Only the type and the office and dimtype options are read, so the pattern and paging
		// arguments of a Twinfield search are ignored and every matching record comes back in one
		// reply.
		String lType = text(pBody, "type");
		String lOffice = null;
		String lDimType = null;
		NodeList lOptions = pBody.getElementsByTagNameNS("*", "ArrayOfString");
		for (int i = 0; i < lOptions.getLength(); i++) {
			NodeList lPair = ((Element) lOptions.item(i)).getElementsByTagNameNS("*", "string");
			String lValue = lPair.item(1).getTextContent().trim();
			if (lPair.item(0).getTextContent().trim().equals("office")) {
				lOffice = lValue;
			} else {
				lDimType = lValue;
			}
		}
		// every kind of record is: kind|office (organisation for an office)|code|name|...
		String lKind = lType.equals("OFF") ? "office" : lType.equals("DIM") ? "account"
				: lType.equals("TRS") ? "journal" : lType.equals("PRD") ? "period" : "";
		List<String[]> lHits = new ArrayList<String[]>();
		if (lKind.equals("office") || (lOffice != null && ownOffice(pOrganisation, lOffice))) {
			for (String[] lRecord : records(lKind, 1, lKind.equals("office") ? pOrganisation : lOffice)) {
				if (!lKind.equals("account") || lRecord[4].equals(lDimType)) {
					lHits.add(lRecord);
				}
			}
		}
		StringBuilder lResult = new StringBuilder("<SearchResponse" + cTwin + "><SearchResult>Ok</SearchResult><data>");
		lResult.append("<TotalRows>").append(lHits.size()).append("</TotalRows><Items>");
		for (String[] lHit : lHits) {
			lResult.append("<ArrayOfString><string>").append(xml(lHit[2])).append("</string><string>")
					.append(xml(lHit[3])).append("</string></ArrayOfString>");
		}
		return lResult.append("</Items></data></SearchResponse>").toString();
	}

	/** Query of BankBookService or CashBookService: the ledger account of that journal of the office. */
	private String bookQuery(String pOffice, String pKind, String pCode) {
		StringBuilder lResult = new StringBuilder("<QueryResponse" + cTwin + "><QueryResult"
				+ " xmlns:b=\"http://schemas.datacontract.org/2004/07/Twinfield.WebServices." + pKind + "BookService\">");
		for (String[] lJournal : records("journal", 1, String.valueOf(pOffice))) {
			if (lJournal[2].equals(pCode) && lJournal[4].equalsIgnoreCase(pKind)) {
				lResult.append("<b:Code>").append(xml(pCode)).append("</b:Code><b:GeneralLedgerAccount>")
						.append(xml(lJournal[5])).append("</b:GeneralLedgerAccount>");
			}
		}
		return lResult.append("</QueryResult></QueryResponse>").toString();
	}

	/**
	 * ProcessXmlDocument with a columns request: the transaction lines of the office in the period
	 * range, as tr rows and, for outputformat CSVEXCEL, as one csv element.
	 */
	private String processXml(String pOrganisation, Element pColumns) {
		String lOffice = text(pColumns, "office");
		String lFrom = "";
		String lTo = "";
		List<String> lFields = new ArrayList<String>();
		List<Boolean> lVisible = new ArrayList<Boolean>();
		NodeList lColumns = pColumns.getElementsByTagNameNS("*", "column");
		for (int i = 0; i < lColumns.getLength(); i++) {
			Element lColumn = (Element) lColumns.item(i);
			String lField = text(lColumn, "field");
			lFields.add(lField);
			lVisible.add("true".equals(text(lColumn, "visible")));
			if (lField.equals("fin.trs.head.office") && "equals".equals(text(lColumn, "operator"))) {
				lOffice = text(lColumn, "from");
			} else if (lField.equals("fin.trs.head.yearperiod")) {
				lFrom = text(lColumn, "from");
				lTo = text(lColumn, "to");
			}
		}
		if (lOffice == null || !ownOffice(pOrganisation, lOffice)) {
			throw new IllegalArgumentException("No office of this organisation: " + lOffice);
		}
		StringBuilder lRows = new StringBuilder();
		StringBuilder lCsv = new StringBuilder();
		for (String[] lLine : records("line", 1, lOffice)) {
			if (lLine[2].compareTo(lFrom) < 0 || lLine[2].compareTo(lTo) > 0) {
				continue;
			}
			lRows.append("<tr><key><office>").append(xml(lLine[1])).append("</office><code>").append(xml(lLine[3]))
					.append("</code><number>").append(xml(lLine[5])).append("</number><line>").append(xml(lLine[6]))
					.append("</line></key>");
			String lSeparator = "";
			for (int i = 0; i < lFields.size(); i++) {
				String lValue = value(lLine, lFields.get(i));
				lRows.append("<td field=\"").append(xml(lFields.get(i))).append("\">").append(xml(lValue)).append("</td>");
				if (lVisible.get(i)) {
					lCsv.append(lSeparator).append(xml(csvCell(lFields.get(i), lValue)));
					lSeparator = "\t";
				}
			}
			lRows.append("</tr>");
			lCsv.append("\n");
		}
		if ("CSVEXCEL".equals(pColumns.getAttribute("outputformat"))) {
			lRows.append("<csv>").append(lCsv).append("</csv>");
		}
		return "<ProcessXmlDocumentResponse" + cTwin + "><ProcessXmlDocumentResult><browse office=\"" + xml(lOffice)
				+ "\" code=\"" + xml(pColumns.getAttribute("code")) + "\">" + lRows
				+ "</browse></ProcessXmlDocumentResult></ProcessXmlDocumentResponse>";
	}

	/**
	 * The value of a field of a transaction line: line|office|period|journal|journal name|number|
	 * line|status|ledger account|ledger account name|amount|description.
	 */
	private static String value(String[] pLine, String pField) {
		switch (pField) {
		case "fin.trs.head.office": return pLine[1];
		case "fin.trs.head.yearperiod": return pLine[2];
		case "fin.trs.head.code": return pLine[3];
		case "fin.trs.head.shortname": return pLine[4];
		case "fin.trs.head.number": return pLine[5];
		case "fin.trs.head.status": return pLine[7];
		case "fin.trs.line.dim1": return pLine[8];
		case "fin.trs.line.dim1name": return pLine[9];
		case "fin.trs.head.curcode": return "EUR";
		case "fin.trs.line.valuesigned":
		case "fin.trs.line.basevaluesigned":
		case "fin.trs.line.repvaluesigned": return pLine[10];
		case "fin.trs.line.description": return pLine[11];
		default: return "";
		}
	}

	/** A cell of the CSV export: codes with a leading "=", quoted where it holds a tab, quote or line end. */
	private static String csvCell(String pField, String pValue) {
		if (!pValue.isEmpty() && (pField.equals("fin.trs.head.office") || pField.equals("fin.trs.head.yearperiod")
				|| pField.equals("fin.trs.head.code") || pField.equals("fin.trs.head.number")
				|| pField.equals("fin.trs.line.dim1"))) {
			return "=" + pValue;
		}
		if (pValue.contains("\t") || pValue.contains("\"") || pValue.contains("\n")) {
			return "\"" + pValue.replace("\"", "\"\"") + "\"";
		}
		return pValue;
	}
}
