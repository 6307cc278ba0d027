/*
 * Stand-in for com.peldatec.qbmscastor.QBMSXML, one of the qbmsXML message objects of the
 * QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A qbmsXML document: a request (sign-on and payment messages) that is sent as the text of
 * {@link #toString()}, or a response read with {@link #unmarshal(Reader)}.
 */
public class QBMSXML {

    /**
     * The qbmsXML version the requests are written in.
     */
    private static final String QBMSXML_VERSION = "4.1";

    private QBMSXMLSequence qbmsxmlSequence;
    private QBMSXMLSequence2 qbmsxmlSequence2;
    /**
     * The text a response document was read from.
     */
    private String responseText;

    public void setQBMSXMLSequence(QBMSXMLSequence qbmsxmlSequence) {
        this.qbmsxmlSequence = qbmsxmlSequence;
    }

    /**
     * The content of a response document.
     */
    public QBMSXMLSequence2 getQBMSXMLSequence2() {
        return qbmsxmlSequence2;
    }

    /**
     * Reads a qbmsXML response document.
     *
     * @throws MarshalException when the text is not well-formed XML
     * @throws ValidationException when it is not a qbmsXML response
     */
    public static QBMSXML unmarshal(Reader reader) throws MarshalException, ValidationException {
        String text;
        try {
            StringBuilder read = new StringBuilder();
            char[] buffer = new char[4096];
            for (int count = reader.read(buffer); count >= 0; count = reader.read(buffer)) {
                read.append(buffer, 0, count);
            }
            text = read.toString();
        } catch (IOException e) {
            throw new MarshalException("Unable to read the qbmsXML response: " + e.getMessage(), e);
        }
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Parse errors are thrown, not written to the console.
            builder.setErrorHandler(new DefaultHandler() {
                @Override
                public void fatalError(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            document = builder.parse(new InputSource(new StringReader(text)));
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new MarshalException("Unable to read the qbmsXML response: " + e.getMessage(), e);
        }
        Element root = document.getDocumentElement();
        if (!"QBMSXML".equals(root.getNodeName())) {
            throw new ValidationException("The response is not a qbmsXML document: " + root.getNodeName());
        }
        QBMSXML qbmsxml = new QBMSXML();
        qbmsxml.qbmsxmlSequence2 = QBMSXMLSequence2.read(root);
        qbmsxml.responseText = text;
        return qbmsxml;
    }

    /**
     * The document as qbmsXML text: the text a response was read from, or the request written out.
     */
    @Override
    public String toString() {
        if (responseText != null) {
            return responseText;
        }
        QbmsXmlWriter writer = new QbmsXmlWriter();
        writer.text("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.text("<?qbmsxml version=\"" + QBMSXML_VERSION + "\"?>");
        writer.start("QBMSXML");
        if (qbmsxmlSequence != null) {
            qbmsxmlSequence.writeTo(writer);
        }
        writer.end("QBMSXML");
        return writer.toString();
    }
}
