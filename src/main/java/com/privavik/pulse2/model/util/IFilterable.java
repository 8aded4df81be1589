package com.privavik.pulse2.model.util;

/**
 * A model item that the search filter matches against the words typed by the user.
 */
public interface IFilterable {

	/**
	 * @param words the search words, in lower case
	 */
	boolean matchesFilter(String[] words);
}
