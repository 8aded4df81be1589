package com.privavik.pulse2.model;

import org.eclipse.maynstall.common.type.MetaData;
import org.eclipse.maynstall.model.core.ModelObjectMeta;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;

/**
 * Base of the client's model objects: a Maynstall model proxy whose getters read its typed
 * attributes, so a getter and the attribute of the same name read one stored value.
 */
public abstract class PulseModelObject implements IModelProxy {

	private final ModelObjectMeta meta = new ModelObjectMeta();

	/**
	 * @param attributes pairs of attribute name and value type
	 */
	protected PulseModelObject(Object... attributes) {
		for (int i = 0; i < attributes.length; i += 2) {
			meta.addAttribute((String) attributes[i], (Class<?>) attributes[i + 1]);
		}
	}

	public ModelObjectMeta $MAYNSTALL_getModelObjectMeta() {
		return meta;
	}

	/**
	 * Stores a value of the named attribute, converted as the attribute's type requires.
	 */
	public void set(String key, Object value) {
		try {
			meta.getPropertyMeta(key).setValue(value);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot set " + key + " to " + value, e);
		}
	}

	protected Object get(String key) {
		try {
			return meta.getPropertyMeta(key).getValue();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + key, e);
		}
	}

	/**
	 * The data XML of an object that has none yet: an empty root element.
	 */
	protected static MetaData emptyDataXML() {
		return MetaData.fromXMLString("<data/>");
	}
}
