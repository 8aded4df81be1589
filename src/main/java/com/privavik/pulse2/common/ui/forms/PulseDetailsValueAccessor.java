/*
 * Reads and writes the details content kept inside the DataXML metadata of a blueprint or software
 * model proxy, for use by a form field. setInput must come first, because it resolves the DataXML
 * attribute that every later call reads through. Each asString or set call begins with retrieve,
 * which loads the MetaData (or an empty one for a RealmBlueprint or RealmSoftware that has none
 * yet) and finds or adds the details element. asString returns that element's text or its tab
 * children as markup. set replaces the details content in the loaded document, and populate stores
 * the document back into the attribute.
 */
package com.privavik.pulse2.common.ui.forms;

import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmSoftware;

import java.io.StringReader;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.maynstall.common.type.MetaData;
import org.eclipse.maynstall.common.ui.form.IValueAccessor;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.maynstall.model.core.AttributeState;
import org.eclipse.maynstall.model.core.IAttribute;
import org.eclipse.maynstall.model.core.exceptions.AttributeException;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class PulseDetailsValueAccessor implements IValueAccessor {

	/**
	 * Name of the child of the DataXML root that holds the content; getAttributeKey also returns
	 * it as this accessor's key.
	 */
	private static final String DETAILS_ELEMENT = "details";
	private static final String TAB_ELEMENT = "tab";
	
	private static final String DATA_XML_ATTRIBUTE = "DataXML";
	
	/**
	 * The details element located by the last retrieve; set may replace it with a newly created
	 * one.
	 */
	private Element element;
	/**
	 * Metadata loaded by the last retrieve; set edits its document in place before populate writes
	 * it back.
	 */
	private MetaData metaData;
	
	/**
	 * The DataXML property meta resolved by setInput; it is null until setInput runs.
	 */
	private IAttribute metaDataAttribute;
	private IModelProxy input;
	
	public String asString() { 
		retrieve();
		
		// check if saved as tab+
		MaynstallElements tabs = MaynstallElements.findChildren(element, TAB_ELEMENT); 
		// Without tab children the content is plain text. With them, each tab element is
		// serialized and the results are joined by newlines, so two tabs give their markup on two
		// lines with no trailing newline.
		if (tabs.size() == 0) {
			return MaynstallElements.extractText(element);
		} else {
			boolean separate = false;
			StringBuffer buffer = new StringBuffer();
			for (Iterator i = tabs.iterator(); i.hasNext();) {
				Element tab = (Element) i.next();
				if (separate)
					buffer.append("\n");
				buffer.append(MaynstallElements.getElementAsString(tab));
				separate = true;
			}
			return buffer.toString();
		}
	}

	public String[] asStringArray() {
		throw new UnsupportedOperationException("Do not use");
	}

	/**
	 * Returns the details element name as the attribute key.
	 */
	public String getAttributeKey() {
		return DETAILS_ELEMENT;
	}

	public AttributeState getCurrentState() {
		return new AttributeState();
	}

	/**
	 * This returns the model object on which we are working.
	 */
	public Object getModelObject() {
		return input;
	}

	public void set(String value) {
		retrieve();
		
		Element top = metaData.asDocument().getDocumentElement();

		// clean any existing content/tabs
		MaynstallElements tabs = MaynstallElements.findChildren(top, DETAILS_ELEMENT); 
		// Every details child of the root is removed, including the empty one retrieve may just
		// have added, so a null or blank value leaves no details element at all.
		for (Iterator it= tabs.iterator();it.hasNext();) {
			Element tab = (Element) it.next();
			top.removeChild(tab);
		}

		// if new content, create it as a tab+ or just text
		if (value!= null)
		{
			value = value.trim();
			if (value.length() > 0) {
				Document doc = null;
				// A value starting with <tab is tried as markup. If parsing fails, the stack trace
				// is printed, doc stays null and the value is stored as encoded text instead.
				if (value.startsWith("<" + TAB_ELEMENT)) {
					try {
						DocumentBuilder builder = DocumentBuilderFactory
								.newInstance().newDocumentBuilder();
						// Wrapping gives the tab elements a single root, e.g.
						// <tab>a</tab><tab>b</tab> becomes
						// <details><tab>a</tab><tab>b</tab></details>, so the parsed root is
						// itself a details element.
						String xmldoc = getNewDocumentString(value);
						InputSource inputSource = new InputSource(
								new StringReader(xmldoc));
						doc = builder.parse(inputSource);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// importNode makes a deep copy owned by the metadata document, since a node from
				// the separately parsed document cannot be appended there directly.
				if (doc != null) {
					top
							.appendChild(top
									.getOwnerDocument()
									.importNode(doc.getDocumentElement(),
											true));
				} else {
					element = MaynstallElements.createElement(top,
							DETAILS_ELEMENT);
					MaynstallElements.encodeText(element, value);
				}
			}
		}			
		// Runs even when the value was null or blank, so clearing the content also reaches the
		// attribute.
		populate();
	}


	private String getNewDocumentString(String value) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<");
		buffer.append(DETAILS_ELEMENT);
		buffer.append(">");
		buffer.append(value);
		buffer.append("</");
		buffer.append(DETAILS_ELEMENT);
		buffer.append(">");
		return buffer.toString();
	}

	public void set(String[] values) {
		throw new UnsupportedOperationException("Do not use");
	}
	
	public void setInput(IModelProxy input) {
		this.input = input;
		try {
			// Any failure in the lookup is rethrown unchecked with the cause attached.
			metaDataAttribute = this.input.$MAYNSTALL_getModelObjectMeta().getPropertyMeta(DATA_XML_ATTRIBUTE);
		} catch (Exception e) {
			throw new RuntimeException("Error setting the input", e);
		}
	}

	/**
	 * Exchanges the attribute value with the modified version of metadata.
	 */
	private void populate() {
		try {
			Document document = metaData.asDocument();
			metaDataAttribute.setValue(MetaData.fromDocument(document));
		} catch (Exception e) {
			throw new RuntimeException("Error populating the attribute", e);
		}
	}
	
	private void retrieve() {
		try {
			// The attribute value is read again on every call rather than cached between calls.
			metaData = (MetaData) metaDataAttribute.getValue();
			if (metaData == null) {
				if (input instanceof RealmBlueprint) {
					metaData = RealmBlueprint.createEmptyDataXML();
				} else if (input instanceof RealmSoftware) {
					metaData = RealmSoftware.createEmptyDataXML();
				}
			}
		} catch (AttributeException e) {
			throw new RuntimeException("Error retrieving the attribute value", e);
		}
	
		Element top = metaData.asDocument().getDocumentElement();
		element = MaynstallElements.findFirstChild(top, DETAILS_ELEMENT);
		// An empty details element is added when missing, so asString and the element field never
		// see null here.
		if (element == null) {
			element = top.getOwnerDocument().createElement(DETAILS_ELEMENT);
			top.appendChild(element);
		}
	}

}
