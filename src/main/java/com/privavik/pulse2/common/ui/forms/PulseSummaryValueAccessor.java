/*
 * Reads and writes a single "summary" child inside the XML metadata held in the model object's
 * DataXML attribute, as a form field value. setInput must be called first, because it looks up the
 * attribute that every other call reads and writes. Each asString or set call starts with
 * retrieve, which reloads the metadata and points the element field at the first summary child,
 * adding one if there is none. asString returns either a nested form's markup or the plain text.
 * set replaces all summary children with at most one new one and then writes the whole document
 * back through populate.
 */
package com.privavik.pulse2.common.ui.forms;

import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmSoftware;

import java.io.StringReader;
import java.util.Iterator;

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
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class PulseSummaryValueAccessor implements IValueAccessor {

    private static final String DATA_XML_ATTRIBUTE = "DataXML";

    private static final String SUMMARY_ELEMENT = "summary";

    private static final String FORM_ELEMENT = "form";

    private MetaData metaData;

    private IAttribute metaDataAttribute;

    private Element element;

    private IModelProxy input;

    /**
     * When the summary contains a form element, the serialized form markup is returned; otherwise
     * the summary's text content is returned. A summary created on the fly by retrieve is not
     * written back here, because only set calls populate.
     */
    public String asString() {
        retrieve();
        Element formElement = MaynstallElements.findFirstChild(element, FORM_ELEMENT);
        if (formElement == null) {
            return MaynstallElements.extractText(element);
        } else {
            return MaynstallElements.getElementAsString(formElement);
        }
    }

    public String[] asStringArray() {
        throw new UnsupportedOperationException("Do not use");
    }

    public String getAttributeKey() {
        return SUMMARY_ELEMENT;
    }

    public AttributeState getCurrentState() {
        return new AttributeState();
    }

    public Object getModelObject() {
        return input;
    }

    /**
     * Every existing summary child is removed first, so duplicates collapse to at most one. A null
     * or blank value leaves no summary at all, but the document is still written back. For
     * example, "  hello " is stored as a summary with the text "hello".
     */
    @SuppressWarnings("unchecked")
    public void set(String value) {
        retrieve();
        Element root = metaData.asDocument().getDocumentElement();
        for (Iterator iter = MaynstallElements.findChildren(root, SUMMARY_ELEMENT).iterator(); iter.hasNext();) {
            Element existingElement = (Element) iter.next();
            root.removeChild(existingElement);
        }
        if (value != null) {
            String trimmed = value.trim();
            if (trimmed.length() > 0) {
                Document doc = null;
                // Only values starting with "<form" are parsed as XML. If parsing throws, doc
                // stays null and the trimmed markup falls through to be stored as encoded text
                // instead.
                if (trimmed.startsWith("<" + FORM_ELEMENT)) {
                    try {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        // reject DOCTYPE declarations so no external entities are resolved
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(trimmed)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                element = MaynstallElements.createElement(root, SUMMARY_ELEMENT);
                if (doc != null) {
                    // The parsed node belongs to a different Document, so it must be imported
                    // before it can be appended; appending it directly would raise a DOM
                    // wrong-document error.
                    Node importedNode = element.getOwnerDocument().importNode(doc.getDocumentElement(), true);
                    element.appendChild(importedNode);
                } else {
                    MaynstallElements.encodeText(element, trimmed);
                }
            }
        }
        populate();
    }

    public void set(String[] value) {
        throw new UnsupportedOperationException("Do not use");
    }

    /**
     * Must run before asString or set, since those dereference metaDataAttribute. Any failure to
     * resolve the DataXML property is rethrown unchecked.
     */
    public void setInput(IModelProxy input) {
        this.input = input;
        try {
            metaDataAttribute = this.input.$MAYNSTALL_getModelObjectMeta().getPropertyMeta(DATA_XML_ATTRIBUTE);
        } catch (Exception e) {
            throw new RuntimeException("Error setting the input", e);
        }
    }

    /**
     * Converts the edited in-memory document back into a MetaData value and stores it in the
     * attribute. Without this step, the DOM changes made in set would never reach the model.
     */
    private void populate() {
        try {
            Document doc = metaData.asDocument();
            metaDataAttribute.setValue(MetaData.fromDocument(doc));
        } catch (Exception ex) {
            throw new RuntimeException("Error populating the attribute", ex);
        }
    }

    /**
     * Reloads metaData from the attribute on every call, so an edit made elsewhere is picked up.
     * When the attribute is empty, a blueprint or software input gets a fresh empty DataXML
     * document.
     */
    private void retrieve() {
        try {
            metaData = (MetaData) metaDataAttribute.getValue();
            if (metaData == null) {
                //make sure we initialize the DataXML element
                if (input instanceof RealmBlueprint) {
                    metaData = RealmBlueprint.createEmptyDataXML();
                } else if (input instanceof RealmSoftware) {
                    metaData = RealmSoftware.createEmptyDataXML();
                }
            }
        } catch (AttributeException e) {
            throw new RuntimeException("Error retrieving the attribute value", e);
        }
        Element root = metaData.asDocument().getDocumentElement();
        element = MaynstallElements.findFirstChild(root, SUMMARY_ELEMENT);
        if (element == null) {
            element = root.getOwnerDocument().createElement(SUMMARY_ELEMENT);
            root.appendChild(element);
        }
    }

}
