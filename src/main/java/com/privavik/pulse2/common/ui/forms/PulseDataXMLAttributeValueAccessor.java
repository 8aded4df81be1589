/*
 * Reads and writes one XML attribute on the root element of a MetaData value held in a named model
 * attribute. setInput must be called first: it resolves that attribute's meta from the model
 * proxy. Every asString or set call re-reads the value through retrieve. If the attribute is
 * empty, retrieve starts from an empty data XML chosen by the input's type. set then stores the
 * changed document back into the model attribute through populate.
 */
package com.privavik.pulse2.common.ui.forms;

import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.RealmUpdateSite;

import org.eclipse.maynstall.common.type.MetaData;
import org.eclipse.maynstall.common.ui.form.IValueAccessor;
import org.eclipse.maynstall.model.core.AttributeState;
import org.eclipse.maynstall.model.core.IAttribute;
import org.eclipse.maynstall.model.core.exceptions.AttributeException;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PulseDataXMLAttributeValueAccessor implements IValueAccessor {

	private final String metaDataAttributeName;
	final private String xmlAttributeName;
	private IModelProxy input;
	private IAttribute metaDataAttribute;
	private MetaData metaData;
	private Element element;

	public PulseDataXMLAttributeValueAccessor(String metaDataAttributeName, String xmlAttribute) {
		this.metaDataAttributeName = metaDataAttributeName;
		this.xmlAttributeName = xmlAttribute;
	}
	
	/**
	 * Re-reads the attribute on every call, so the result reflects the model's current value
	 * rather than a cached one.
	 */
	public String asString() {
		retrieve();
		return element.getAttribute(xmlAttributeName);
	}

	public String[] asStringArray() {
		throw new UnsupportedOperationException("Do not use");
	}

	public String getAttributeKey() {
		return xmlAttributeName;
	}

	/**
	 * A new AttributeState is returned on each call; no state is tracked here.
	 */
	public AttributeState getCurrentState() {
		return new AttributeState();
	}

	public Object getModelObject() {
		return input;
	}

	public void set(String value) {
		retrieve();
		element.setAttribute(xmlAttributeName, value);
		// Writes back a MetaData built from metaData's document, so the change reaches the model
		// attribute rather than only the in-memory element.
		populate();
	}

	public void set(String[] values) {
		throw new UnsupportedOperationException("Do not use");
	}

	public void setInput(IModelProxy input) {
		this.input = input;
		try {
			// The meta is looked up by the name given to the constructor. Any failure is rethrown
			// unchecked, with the original exception as its cause.
			metaDataAttribute = this.input.$MAYNSTALL_getModelObjectMeta().getPropertyMeta(metaDataAttributeName);
		} catch (Exception e) {
			throw new RuntimeException("Error setting the input", e);
		}
	}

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
			metaData = (MetaData) metaDataAttribute.getValue();
			// An unset attribute gets a type-specific empty data XML. The checks run in order, so
			// the first matching type decides which one is used.
			if (metaData == null) {
				if (input instanceof RealmBlueprint) {
					metaData = RealmBlueprint.createEmptyDataXML();
				} else if (input instanceof RealmSoftware) {
					metaData = RealmSoftware.createEmptyDataXML();
				} else if (input instanceof Realm) {
					metaData = Realm.createEmptyDataXML();
				} else if (input instanceof RealmUpdateSite) {
					metaData = RealmUpdateSite.createEmptyDataXML();
				}
			}
		} catch (AttributeException e) {
			throw new RuntimeException("Error retrieving the attribute value", e);
		}
		element = metaData.asDocument().getDocumentElement();
	}

}
