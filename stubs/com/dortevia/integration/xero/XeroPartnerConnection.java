/*
 * Stand-in for the program's connection to the Xero accounting API (OAuth sign-in and the HTTP
 * requests that read and write Xero data), which cannot be reached from here. Every request is
 * recorded. Sign-in is refused. The data requests answer from a plain local store of the
 * organisation's records, kept per endpoint as the XML they were sent in: a PUT or POST keeps each
 * record it carries (a record without its id, e.g. AccountID, gets a new one; one with a kept id
 * replaces it; a new account that names no status is ACTIVE, as Xero makes it) and answers them;
 * a GET answers the kept records of the endpoint, the one with the id or those whose field equals
 * the where clause's value (Field=="value"), in Xero's Response document.
 */
package com.dortevia.integration.xero;

import com.dortevia.integration.xero.objects.ResponseObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XeroPartnerConnection {

    /** Status of the "not available" answers (HTTP 503 Service Unavailable). */
    public static final int NOT_AVAILABLE_CODE = 503;
    public static final String NOT_AVAILABLE = "Xero is not available.";

    private static final int OK_CODE = 200;
    private static final int BAD_REQUEST_CODE = 400;
    private static final Pattern WHERE = Pattern.compile("(\\w+)==\"(.*)\"");

    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    /** The records of the organisation by endpoint, in the order they were sent. */
    private static final Map<String, List<Element>> STORE = new ConcurrentHashMap<>();

    /**
     * Would give the address where the user lets this application use the company's Xero
     * organisation.
     *
     * @throws XeroApiException always: Xero is not available
     */
    public String createRequestToken() throws XeroApiException {
        REQUESTS.add("authorize");
        throw new XeroApiException(NOT_AVAILABLE_CODE, NOT_AVAILABLE);
    }

    /**
     * @throws XeroApiException always: Xero is not available
     */
    public ResponseObject getAccessToken(String code) throws XeroApiException {
        REQUESTS.add("token " + code);
        throw new XeroApiException(NOT_AVAILABLE_CODE, NOT_AVAILABLE);
    }

    /**
     * @throws XeroApiException always: Xero is not available
     */
    public ResponseObject refreshAccessToken() throws XeroApiException {
        REQUESTS.add("refresh");
        throw new XeroApiException(NOT_AVAILABLE_CODE, NOT_AVAILABLE);
    }

    /**
     * Reads an endpoint, one record by id or the records matching a where clause.
     */
    public ResponseObject getFromXero(String endPoint, String id, String where) {
        REQUESTS.add("GET " + endPoint + (id != null ? "/" + id : "") + (where != null ? "?where=" + where : ""));
        // A where clause in any other form matches nothing here, while Xero also evaluates other
        // comparisons and clauses joined with AND or OR.
        Matcher clause = WHERE.matcher(where == null ? "" : where);
        List<Element> found = new ArrayList<>();
        for (Element record : records(endPoint)) {
            // A GET by an id that no kept record has answers 200 with an empty collection here,
            // where Xero answers 404 Not Found.
            if ((id == null || id.equals(text(record, record.getTagName() + "ID")))
                    && (where == null || clause.matches() && clause.group(2).equals(text(record, clause.group(1))))) {
                found.add(record);
            }
        }
        return answer(endPoint, found);
    }

    /**
     * Creates records from the XML contents.
     */
    public ResponseObject putToXero(String endPoint, String contents) {
        REQUESTS.add("PUT " + endPoint + "\n" + contents);
        return keep(endPoint, contents);
    }

    /**
     * Creates or updates records from the XML contents.
     */
    public ResponseObject postToXero(String endPoint, String contents) {
        REQUESTS.add("POST " + endPoint + "\n" + contents);
        return keep(endPoint, contents);
    }

    private static ResponseObject keep(String endPoint, String contents) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(contents))).getDocumentElement();
        } catch (Exception e) {
            return new ResponseObject(BAD_REQUEST_CODE, "A validation exception occurred: " + e.getMessage());
        }
        // Any well-formed record is kept as sent, whereas Xero checks required fields and answers
        // 400 with validation errors when they fail.
        List<Element> sent = root.getTagName().equals(collection(endPoint)) ? children(root) : List.of(root);
        List<Element> kept = records(endPoint);
        synchronized (kept) {
            for (Element record : sent) {
                String idName = record.getTagName() + "ID";
                String id = text(record, idName);
                // An update drops the kept record and keeps the sent one whole, so fields the
                // request leaves out are lost, whereas Xero changes only the fields sent.
                kept.removeIf(old -> id != null && id.equals(text(old, idName)));
                if (id == null) {
                    Element idElement = record.getOwnerDocument().createElement(idName);
                    idElement.setTextContent(UUID.randomUUID().toString());
                    record.insertBefore(idElement, record.getFirstChild());
                    // Xero makes a new account active unless it names a status
                    if (record.getTagName().equals("Account") && text(record, "Status") == null) {
                        Element status = record.getOwnerDocument().createElement("Status");
                        status.setTextContent("ACTIVE");
                        record.appendChild(status);
                    }
                }
                kept.add(record);
            }
        }
        return answer(endPoint, sent);
    }

    /** Xero's Response document holding the records under the endpoint's collection. */
    private static ResponseObject answer(String endPoint, List<Element> records) {
        String collection = collection(endPoint);
        StringBuilder xml = new StringBuilder("<Response><Status>OK</Status><").append(collection).append('>');
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (Element record : records) {
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(record), new StreamResult(writer));
                xml.append(writer);
            }
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
        ResponseObject response = new ResponseObject();
        response.setCode(OK_CODE);
        response.setXml(xml.append("</").append(collection).append("></Response>").toString());
        return response;
    }

    /** The name of the endpoint's collection of records, e.g. Organisations for Organisation. */
    private static String collection(String endPoint) {
        return endPoint.endsWith("s") ? endPoint : endPoint + "s";
    }

    private static List<Element> records(String endPoint) {
        return STORE.computeIfAbsent(endPoint, key -> Collections.synchronizedList(new ArrayList<>()));
    }

    private static List<Element> children(Element parent) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element) {
                children.add(element);
            }
        }
        return children;
    }

    /** The text of the record's field, or null when it has none. */
    private static String text(Element record, String field) {
        for (Element child : children(record)) {
            if (child.getTagName().equals(field)) {
                return child.getTextContent();
            }
        }
        return null;
    }

    /**
     * @return the requests made so far, oldest first: the method, the endpoint and the contents
     */
    public static List<String> getRequests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }
}
