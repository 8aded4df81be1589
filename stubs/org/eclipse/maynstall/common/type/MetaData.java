package org.eclipse.maynstall.common.type;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Stand-in for the Maynstall framework's MetaData type: an XML document held as a value of a
 * model attribute. asDocument gives the same live DOM document on every call.
 */
public class MetaData {

	private final Document document;

	private MetaData(Document document) {
		this.document = document;
	}

	/**
	 * Malformed XML is rethrown as IllegalArgumentException.
	 */
	public static MetaData fromXMLString(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return new MetaData(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))));
		} catch (Exception e) {
			throw new IllegalArgumentException("Not an XML document: " + xml, e);
		}
	}

	public static MetaData fromDocument(Document document) {
		return new MetaData(document);
	}

	public Document asDocument() {
		return document;
	}
}
