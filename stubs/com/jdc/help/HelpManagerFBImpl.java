/*
 * Stand-in for HelpManagerFBImpl of the outside help library (com.jdc.help), which is not
 * available. It reads help sets in the JavaHelp layout (a "name.hs" file whose maps name the
 * ".jhm" files that map topic ids to pages) and shows the pages in a Swing window. Only the
 * members the program uses.
 */
package com.jdc.help;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A help manager that collects the topic maps of its help sets and shows a topic's page in one
 * help window, reused for every topic. Links inside the help follow in the window; links to web
 * pages open in the browser. Problems are reported to the logger given.
 */
public class HelpManagerFBImpl implements HelpManager {

    private final Logger logger;
    /** Topic id to page, over every help set added; a later help set does not replace an id. */
    private final Map<String, URL> topics = new LinkedHashMap<>();
    private Dimension size = new Dimension(800, 600);
    private JFrame window;
    private JEditorPane pagePane;

    public HelpManagerFBImpl(Logger logger) {
        this.logger = logger != null ? logger : Logger.getLogger(HelpManagerFBImpl.class.getName());
    }

    @Override
    public void addHelpSet(ClassLoader classLoader, String name) {
        URL helpSetUrl = classLoader.getResource(name + ".hs");
        if (helpSetUrl == null) {
            logger.warning("Help set " + name + " was not found.");
            return;
        }
        try {
            Document helpSet = parse(helpSetUrl);
            NodeList mapRefs = helpSet.getElementsByTagName("mapref");
            for (int i = 0; i < mapRefs.getLength(); i++) {
                String location = ((Element) mapRefs.item(i)).getAttribute("location");
                if (!location.isEmpty()) {
                    readMap(new URL(helpSetUrl, location));
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            logger.log(Level.WARNING, "Help set " + name + " could not be read.", e);
        }
    }

    /**
     * Reads the mapID entries (target and url) of a map file, and those of the map files it nests.
     */
    private void readMap(URL mapUrl) throws IOException, ParserConfigurationException, SAXException {
        Document map = parse(mapUrl);
        NodeList entries = map.getElementsByTagName("mapID");
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            String target = entry.getAttribute("target");
            String url = entry.getAttribute("url");
            if (!target.isEmpty() && !url.isEmpty()) {
                topics.putIfAbsent(target, new URL(mapUrl, url));
            }
        }
    }

    /**
     * Parses a help file without fetching the document type it names; help files name the DTD on
     * the web.
     */
    private static Document parse(URL url) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        try (InputStream in = url.openStream()) {
            return builder.parse(in, url.toExternalForm());
        }
    }

    @Override
    public void setSize(Dimension size) {
        this.size = new Dimension(size);
        if (window != null) {
            window.setSize(this.size);
        }
    }

    @Override
    public void showHelpID(String id) {
        URL page = topics.get(id);
        if (page == null) {
            logger.warning("No help topic " + id + ".");
            return;
        }
        if (GraphicsEnvironment.isHeadless()) {
            logger.info("Help topic " + id + ": " + page);
            return;
        }
        SwingUtilities.invokeLater(() -> showPage(page));
    }

    private void showPage(URL page) {
        if (window == null) {
            pagePane = new JEditorPane();
            pagePane.setEditable(false);
            pagePane.addHyperlinkListener(e -> {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
                    followLink(e.getURL());
                }
            });
            window = new JFrame("Help");
            window.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            window.getContentPane().add(new JScrollPane(pagePane), BorderLayout.CENTER);
            window.setSize(size);
            window.setLocationRelativeTo(null);
        }
        load(page);
        window.setVisible(true);
        window.toFront();
    }

    /**
     * Web pages open in the browser; pages of the help itself open in the help window.
     */
    private void followLink(URL url) {
        String protocol = url.getProtocol();
        if ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol) || "mailto".equalsIgnoreCase(protocol)) {
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(url.toURI());
                    return;
                }
            } catch (IOException | URISyntaxException e) {
                logger.log(Level.WARNING, "Unable to open " + url, e);
                return;
            }
            logger.warning("No browser is available to open " + url);
            return;
        }
        load(url);
    }

    private void load(URL page) {
        try {
            pagePane.setPage(page);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Help page " + page + " could not be shown.", e);
        }
    }
}
