/*
 * Paint specification that refers to another paint by name, printed as one ref-id line.
 */
package com.ixrivia.graphics.vector;

import java.io.IOException;
import java.io.PrintStream;

public class RefPaintSpec extends PaintSpec {
    public String refName;

    public RefPaintSpec (String refName) {
        this.refName = refName;
    }

    public void dump (PrintStream ps, String incr) throws IOException {
        ps.println (incr + "%<refpaintspec ref-id=\"" + refName + "\" />");
    }
}
