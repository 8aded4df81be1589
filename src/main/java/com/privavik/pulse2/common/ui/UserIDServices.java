/*
 * Normalizes a user ID according to two boolean system properties, each read with false as the
 * default.
 */
package com.privavik.pulse2.common.ui;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

public class UserIDServices {

    public static String normalizeUserID(String userEmail) {
        if (isUsingExternalAuthentication())
            return userEmail;
        if (userEmail != null && shouldNormalizeUserID())
            userEmail = userEmail.toLowerCase();
        return userEmail;
    }

    private static boolean shouldNormalizeUserID() {
        return PropertyServices.getProperty(
                "com.privavik.pulse.common.normalize.useremail.case", new SystemOverrideScope(), false);
    }

    private static boolean isUsingExternalAuthentication() {
        return PropertyServices.getProperty(
                "com.privavik.pulse.common.capability.external.authentication",
                new SystemOverrideScope(), false);
    }

}
