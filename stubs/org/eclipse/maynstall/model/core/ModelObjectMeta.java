package org.eclipse.maynstall.model.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.maynstall.model.core.exceptions.AttributeException;

/**
 * Stand-in for the Maynstall framework's model object description: the typed attributes of one
 * model object, looked up by name.
 */
public class ModelObjectMeta {

	private final Map<String, IAttribute> attributes = new HashMap<String, IAttribute>();

	/**
	 * Adds an attribute holding values of the type. A String set to an Integer or Boolean
	 * attribute is stored converted; null clears the value.
	 */
	public void addAttribute(String key, final Class<?> type) {
		attributes.put(key, new IAttribute() {

			private Object value;

			private final AttributeState state = new AttributeState();

			public Object getValue() {
				return value;
			}

			public void setValue(Object newValue) throws AttributeException {
				try {
					if (newValue instanceof String && type == Integer.class) {
						newValue = Integer.valueOf((String) newValue);
					} else if (newValue instanceof String && type == Boolean.class) {
						newValue = Boolean.valueOf((String) newValue);
					}
					value = type.cast(newValue);
				} catch (RuntimeException e) {
					throw new AttributeException("Not a " + type.getName() + ": " + newValue, e);
				}
			}

			public AttributeState getCurrentState() {
				return state;
			}
		});
	}

	/**
	 * An unknown key is rejected with IllegalArgumentException.
	 */
	public IAttribute getPropertyMeta(String key) {
		IAttribute attribute = attributes.get(key);
		if (attribute == null) {
			throw new IllegalArgumentException("No attribute " + key);
		}
		return attribute;
	}
}
