package org.eclipse.maynstall.common.util;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Maynstall framework's DOM helpers: the element nodes of a node list, and static
 * helpers to find, read, write, create and serialise elements.
 */
public class MaynstallElements implements Iterable<Element> {

	private final List<Element> elements = new ArrayList<Element>();

	/**
	 * Keeps only the element nodes of the list, in document order.
	 */
	public MaynstallElements(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				elements.add((Element) nodes.item(i));
			}
		}
	}

	public Iterator<Element> iterator() {
		return elements.iterator();
	}

	public int size() {
		return elements.size();
	}

	/**
	 * The first direct child element of that name, or null.
	 */
	public static Element findFirstChild(Element parent, String name) {
		Iterator<Element> children = findChildren(parent, name).iterator();
		return children.hasNext() ? children.next() : null;
	}

	/**
	 * All direct child elements of that name.
	 */
	public static MaynstallElements findChildren(Element parent, String name) {
		MaynstallElements children = new MaynstallElements(parent.getChildNodes());
		for (Iterator<Element> i = children.iterator(); i.hasNext();) {
			if (!name.equals(i.next().getTagName())) {
				i.remove();
			}
		}
		return children;
	}

	/**
	 * The element's text; an empty string for a null element.
	 */
	public static String extractText(Element element) {
		return element == null ? "" : element.getTextContent();
	}

	/**
	 * Replaces the element's content with the text, which extractText gives back.
	 */
	public static void encodeText(Element element, String text) {
		element.setTextContent(text);
	}

	/**
	 * The element serialised as markup, without an XML declaration.
	 */
	public static String getElementAsString(Element element) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot serialise element " + element.getTagName(), e);
		}
	}

	/**
	 * Creates a child element of that name, appends it to the parent and returns it.
	 */
	public static Element createElement(Element parent, String name) {
		Node child = parent.getOwnerDocument().createElement(name);
		return (Element) parent.appendChild(child);
	}
}
