/*
 * Checks that normalizeUserID lower-cases an id only when the normalize property is "true" and the
 * external-authentication property is not set, returns null for null, and otherwise leaves the id
 * as given. Both properties are cleared in finally so later tests see neither.
 */
package com.privavik.pulse2.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class UserIDServicesTest {

	private static final String NORMALIZE = "com.privavik.pulse.common.normalize.useremail.case";

	private static final String EXTERNAL = "com.privavik.pulse.common.capability.external.authentication";

	@Test
	void lowerCasedOnlyWhenSwitchedOnWithoutExternalAuthentication() {
		String id = "Ann.Lee@Example.COM";
		try {
			assertEquals(id, UserIDServices.normalizeUserID(id));
			System.setProperty(NORMALIZE, "true");
			assertEquals("ann.lee@example.com", UserIDServices.normalizeUserID(id));
			assertNull(UserIDServices.normalizeUserID(null));
			System.setProperty(EXTERNAL, "true");
			assertEquals(id, UserIDServices.normalizeUserID(id));
		} finally {
			System.clearProperty(NORMALIZE);
			System.clearProperty(EXTERNAL);
		}
	}
}
