package com.ixrivia.xep.lib;

/**
 * The licence file is missing, cannot be read, or does not pass the check.
 */
public class LicenseException extends ConfigurationException {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Exception e) {
        super(message, e);
    }

}
