/*
 * Bundles an output stream, a format string and a Properties set of options into one holder; the
 * two-argument constructor supplies an empty Properties.
 */
package com.ixrivia.xep;

import java.io.OutputStream;
import java.util.Properties;

public class FOTarget {

    final OutputStream stream;

    final String format;

    final Properties options;

    public FOTarget(OutputStream stream, String format) {
        this(stream, format, new Properties());
    }

    public FOTarget(OutputStream stream, String format, Properties options) {
        this.stream = stream;
        this.format = format;
        this.options = options;
    }
}
