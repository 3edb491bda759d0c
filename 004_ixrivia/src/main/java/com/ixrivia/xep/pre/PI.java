package com.ixrivia.xep.pre;

/**
 * A processing instruction kept for the generator.
 */
public class PI {
    public final String target;
    public final String data;

    public PI(String target, String data) {
        this.target = target;
        this.data = data;
    }

    public String toString() {
        return "<?" + target + " " + data + "?>";
    }
}
