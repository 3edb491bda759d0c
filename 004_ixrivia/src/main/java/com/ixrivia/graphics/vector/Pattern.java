package com.ixrivia.graphics.vector;

import java.io.IOException;
import java.io.PrintStream;

public class Pattern extends PaintSpec {

    /**
    * The pattern content.
    */
    public GraphicObject content = null;

    /**
    * The horizontal tile step.
    */
    public double xstep = 0;

    /**
    * The vertical tile step.
    */
    public double ystep = 0;

    /**
    * Dumps the pattern.
    */
    public void dump(PrintStream os, String padding) throws IOException {
        // Content lines are prefixed with "% " so they come out as comments. The content must not
        // be null.
        os.println(padding + "%<pattern xstep=\"" + xstep + "\" ystep=\"" + ystep + "\">");
        content.dump(os, "% " + padding);
        os.println(padding + "%</pattern>");
    }

}
