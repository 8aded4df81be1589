package com.privavik.pulse2.model;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * A set of enum values as the model stores it in one attribute, in the enum's order.
 */
public class EnumSet<E extends Enum<E>> extends TreeSet<E> {

	private static final long serialVersionUID = 1L;

	@SafeVarargs
	public EnumSet(E... values) {
		super(Arrays.asList(values));
	}
}
