package com.privavik.pulse2.model.properties;

/**
 * The scope a client property is looked up in. A scope's text is part of image cache keys, so it
 * is the scope's class name: stable for every instance of one scope.
 */
public abstract class PropertyScope {

	public String toString() {
		return getClass().getName();
	}
}
