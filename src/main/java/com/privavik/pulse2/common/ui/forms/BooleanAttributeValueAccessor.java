/*
 * Adapts one named boolean attribute of a model proxy to the string-based IValueAccessor used by
 * form fields. setInput must run first: it stores the proxy and looks up the attribute by key.
 * asString, getCurrentState and set all use that attribute. Reading yields "true" or "false" only
 * when the stored value is a Boolean, and null otherwise. Writing stores the given string as is.
 */
package com.privavik.pulse2.common.ui.forms;

import org.eclipse.maynstall.common.ui.form.IValueAccessor;
import org.eclipse.maynstall.model.core.AttributeState;
import org.eclipse.maynstall.model.core.IAttribute;
import org.eclipse.maynstall.model.core.exceptions.AttributeException;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;

public class BooleanAttributeValueAccessor implements IValueAccessor {
    
    /**
     * Key used by setInput to look up the attribute metadata on the proxy.
     */
    private final String m_key;
    
    private IAttribute m_attribute;
    
    private IModelProxy m_input;
    
    /**
     * Create a new <code>BooleanAttributeValueAccessor</code>.
     * 
     * @param key
     */
    public BooleanAttributeValueAccessor(String key) {
        m_key = key;
    }
    
    @Override
    public String asString() {
        
        try {
            Object value = m_attribute.getValue();
            // A null value or a value of any other type reads as null rather than being converted.
            if (value == null || !Boolean.class.isAssignableFrom(value.getClass())) {
                return null;
            } else {
                Boolean b = (Boolean) value;
                return b.toString();
            }
        } catch (AttributeException e) {
            // A checked AttributeException from the read is rethrown unchecked, so callers through
            // the interface see a RuntimeException.
            throw new RuntimeException("Error converting Attribute to String", e);
        }

    }
    
    @Override
    public String[] asStringArray() {
        // The multi-value methods are inert here: this returns null and set(String[]) ignores its
        // argument.
        return null;
    }
    
    @Override
    public String getAttributeKey() {
        return m_key;
    }
    
    @Override
    public AttributeState getCurrentState() {
        return m_attribute.getCurrentState();
    }
    
    @Override
    public Object getModelObject() {
        return m_input;
    }
    
    @Override
    public void set(String value) {
        try {
            Boolean.parseBoolean(value);
            m_attribute.setValue(value);
        } catch (Exception e) {
            throw new RuntimeException("Error setting the attribute value " + value, e);
        }
        
    
    }
    
    @Override
    public void set(String[] value) {

    }
    
    @Override
    public void setInput(IModelProxy model) {
        m_input = model;
        try {
            // Any failure in the lookup, for example a key the metadata cannot resolve, is
            // rethrown as a RuntimeException carrying the cause.
            m_attribute = m_input.$MAYNSTALL_getModelObjectMeta().getPropertyMeta(m_key);
        } catch (Exception e) {
            throw new RuntimeException("Error setting the input ", e);
        }
        
        
    }
    
}
