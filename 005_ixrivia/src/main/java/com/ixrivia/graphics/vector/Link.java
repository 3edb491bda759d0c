/*
 * Describes a link area from (xfrom, yfrom) to (xtill, ytill) that targets a destination ID and
 * says whether the target opens new or replaces. Writes it as one tagged line.
 */
package com.ixrivia.graphics.vector;

import java.io.IOException;
import java.io.PrintStream;

public class Link extends GraphicObject {
    public String dest;                 // destination ID
    public boolean show = true;         // show new or replace
    public double xfrom, yfrom,         // link start
                  xtill, ytill;         // link end

	public static final boolean
	    SHOW_DEST_NEW = true, SHOW_DEST_REPLACE = false;
	
	public
    Link (double xfrom, double yfrom,   // link start
          double xtill, double ytill,   // link end
          String dest,                  // destination ID
          boolean show) {               // show new or replace
		this.dest = dest;
        this.xfrom = xfrom;
        this.yfrom = yfrom;
        this.xtill = xtill;
        this.ytill = ytill;
        this.show = show;
	}
	
	/**
	 * Writes one line prefixed by incr; show true prints "new" and false prints "replace". A null
	 * dest prints as the text null.
	 */
	public void dump (PrintStream ps, String incr) throws IOException {
	    ps.println (incr + "%<link" +
	                               " destination=\"" + dest + "\"" +
								   " show=\"" + (show ? "new" : "replace") + "\"" +
								   " x-from=\"" + xfrom + "\"" +
								   " y-from=\"" + yfrom + "\"" +
								   " x-till=\"" + xtill + "\"" +
								   " y-till=\"" + ytill + "\"" +
	                " />");
	}
}
