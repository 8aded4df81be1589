/*
 * Adapts one named integer attribute of a model proxy to the string-based IValueAccessor used by
 * form fields such as MaynstallIntegerTextField. setInput must run before any other accessor call:
 * it stores the proxy and resolves the attribute by key. asString, getCurrentState and set depend
 * on that. Reads render an Integer value as decimal text, or as null for null or non-Integer
 * values. Writes first check that the text parses as an int and then store the string itself.
 */
package com.privavik.pulse2.common.ui.forms;

import org.eclipse.maynstall.common.ui.form.IValueAccessor;
import org.eclipse.maynstall.model.core.AttributeState;
import org.eclipse.maynstall.model.core.IAttribute;
import org.eclipse.maynstall.model.core.exceptions.AttributeException;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;

/**
 * <code>IntegerAttributeValueAccessor</code> connects
 * to the IModelObject and reads the integer value
 * from the relevant nested key
 *
 */
public class IntegerAttributeValueAccessor implements IValueAccessor {
    
    private final String m_key;
    
    private IAttribute m_attribute;
    
    private IModelProxy m_input;
    
    /**
     * Create a new <code>IntegerAttributeValueAccessor</code>.
     * 
     * @param key
     */
    public IntegerAttributeValueAccessor(String key) {
        m_key = key;
    }
    
    @Override
    public String asString() {
        
        try {
            Object value = m_attribute.getValue();
            // Only an Integer instance is rendered. A Long or String stored under the key reads as
            // null, which the text field shows as empty.
            if (value == null || !Integer.class.isAssignableFrom(value.getClass())) {
                return null;
            } else {
                // For example, a stored 42 becomes "42".
                Integer n = (Integer) value;
                return n.toString();
            }
        } catch (AttributeException e) {
            throw new RuntimeException("Error converting Attribute to String", e);
        }

    }
    
    @Override
    public String[] asStringArray() {
        return null;
    }
    
    @Override
    public String getAttributeKey() {
        return m_key;
    }
    
    @Override
    public AttributeState getCurrentState() {
        // Throws NullPointerException if setInput has not yet resolved the attribute.
        return m_attribute.getCurrentState();
    }
    
    @Override
    public Object getModelObject() {
        return m_input;
    }
    
    @Override
    public void set(String value) {
        
        try {
            // null clears the value and needs no parsing
            if (value != null) {
                // Used only as a check, since its result is discarded. Text such as "12a", or
                // "99999999999" (beyond the int range), throws NumberFormatException, and nothing
                // is stored.
                Integer.parseInt(value);
            }
            // The original string is stored, not the parsed int, so "007" is passed through with
            // its leading zeros.
            m_attribute.setValue(value);
        } catch (Exception e) {
            // Wraps both parse failures and attribute errors, putting the rejected text into the
            // message.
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
            m_attribute = m_input.$MAYNSTALL_getModelObjectMeta().getPropertyMeta(m_key);
        } catch (Exception e) {
            throw new RuntimeException("Error setting the input ", e);
        }
        
        
    }
    
}
