/*
 * Reads and writes the database selection XML file. readXML loads the current alias and one
 * DatabaseXmlSettings per dbsettings element into fields, and writeXML writes those same fields
 * back. The instance keeps this state between calls, so a write reflects whatever earlier reads
 * and setCurrentDBAlias left behind. Settings are keyed and written in alias order.
 */
package com.peldatec.eve.database.dbselecttool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.jdom2.DocType;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class DBSelectionIO {

	// fields
	private final static String XML_ROOT = "dbselectiontool";
	private String currentDBAlias = null;
	/**
	 * Shared across readXML calls: entries accumulate, and a repeated alias replaces the earlier
	 * entry.
	 */
	private Map<String, DatabaseXmlSettings> databaseSettings = new TreeMap<String, DatabaseXmlSettings>();

	/**
	 * read the dbselectiontool xml file at the given path and get a listing of all the configured databases
	 */
	public Map<String, DatabaseXmlSettings> readXML(String pathname) {
		try {
			// Validation and loading of external DTDs and entities are off, so the relative DTD
			// reference that writeXML puts in the DOCTYPE is never fetched while parsing.
			SAXBuilder builder = new SAXBuilder(false);
			builder.setValidation(false);
			builder.setFeature("http://xml.org/sax/features/validation", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			Document doc = builder.build(new File(pathname));

			Element root = doc.getRootElement();

			// If there are several currentsetting elements, the last one wins; a missing alias
			// attribute throws and ends the read.
			for (Object currentSettingNode : root.getChildren("currentsetting")) {
				Element jdbcJarElement = (Element) currentSettingNode;
				currentDBAlias = jdbcJarElement.getAttribute("alias").getValue();
			}

			for (Object dbSettingsNode : root.getChildren("dbsettings")) {
				Element databaseElement = (Element) dbSettingsNode;
				DatabaseXmlSettings db = new DatabaseXmlSettings();
				db.setAlias(databaseElement.getAttribute("alias").getValue());
				db.setUrl(databaseElement.getAttribute("url").getValue());
				// A missing attribute makes getAttribute return null and getValue throw, which the
				// generic catch turns into an empty result. Entries added before that point stay
				// in the field.
				db.setInternalDBName(databaseElement.getAttribute("internalDBName").getValue());
				databaseSettings.put(db.getAlias(), db);
			}

		} catch (FileNotFoundException fnfe) {
			// no XML file, just return an empty set
			return new HashMap<String, DatabaseXmlSettings>();
		} catch (Exception e) {
			// Both failure paths return a new empty map rather than the field, so a caller cannot
			// tell a missing file from a parse error.
			return new HashMap<String, DatabaseXmlSettings>();
		}
		return databaseSettings;
	}

	/**
	 * writes an xml representation of the config database to the location specified
	 * 
	 * @param pathname
	 *        path
	 * @return true if success
	 */
	public boolean writeXML(String pathname) {
		Format formatter = Format.getCompactFormat();
		XMLOutputter outputter = new XMLOutputter(formatter);

		Element root = new Element(XML_ROOT);

		Document outDoc = new Document(root);
		DocType dtd = new DocType(XML_ROOT, "../xml/" + XML_ROOT + ".dtd");
		outDoc.setDocType(dtd);

		// add the current database as the first child
		Element currDBElement = new Element("currentsetting");
		// A null alias is written as an empty string, so the element always carries the attribute.
		if (currentDBAlias == null)
			currDBElement.setAttribute("alias", "");
		else
			currDBElement.setAttribute("alias", currentDBAlias);
		root.addContent(currDBElement);

		// create an entry for each database
		Set<Entry<String, DatabaseXmlSettings>> dbSet = databaseSettings.entrySet();
		Iterator<Entry<String, DatabaseXmlSettings>> i = dbSet.iterator();
		while (i.hasNext()) {
			Entry<String, DatabaseXmlSettings> me = i.next();
			DatabaseXmlSettings database = me.getValue();
			Element databaseElement = new Element("dbsettings");
			databaseElement.setAttribute("alias", database.getAlias());
			databaseElement.setAttribute("url", database.getUrl());
			// The internal attribute is written from isExisting, but readXML never reads it back.
			databaseElement.setAttribute("internal", Boolean.toString(database.isExisting()));
			databaseElement.setAttribute("internalDBName", database.getInternalDBName());
			root.addContent(databaseElement);
		}

		// output the file
		try {
			File outputFile = new File(pathname);
			// Try-with-resources closes the stream even when output fails; any exception,
			// including a path that cannot be opened, returns false.
			try (FileOutputStream out = new FileOutputStream(outputFile)) {
				outputter.output(outDoc, out);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public String getCurrentDBAlias() {
		return currentDBAlias;
	}

	public void setCurrentDBAlias(String currentDBAlias) {
		this.currentDBAlias = currentDBAlias;
	}

}
