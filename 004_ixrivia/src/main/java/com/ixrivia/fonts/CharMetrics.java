/*
 * Holds the metrics of one glyph (Unicode character, font code, name, widths, bounding box,
 * ligatures and an optional kerning table) and prints them in readable form.
 */
package com.ixrivia.fonts;

import com.ixrivia.util.List;
import com.ixrivia.util.UnicodeTable;

import java.io.PrintStream;

public class CharMetrics {
    public char uc = 0;		// unicode character
    public int c = -1;		// character code in the font
    public String n = null;	// character name
    public float wx = Float.MIN_VALUE;		// horizontal width
    public float wy = Float.MIN_VALUE;		// vertical width
    public float b[] = null;			// [ llx lly urx ury ]
    public List l[] = null;		// ligature ("<code> <code> ..." ...)
    public UnicodeTable kernTable = null;

    /**
     * Prints one summary line, so b must hold four values; any kerning pairs follow, three per
     * line, each showing the partner as U+hex with its X and Y offsets.
     */
    public void dump(PrintStream os) {
        os.println(new StringBuffer().append("[U+").append(Integer.toHexString(uc).toUpperCase()).append("] ID: ").append(c).append("; WX: ").append(wx).append("; BBox: ").append(b[0]).append(" ").append(b[1]).append(" ").append(b[2]).append(" ").append(b[3]).toString());

	if (kernTable==null)
	    return;

	int kpnum=0;
	// Every char from 0 to 65534 is probed by key, so pairs print in character order.
	for(char i=0;i<65535;i++) {
	    KernVector kv=(KernVector)kernTable.get(i);
	    if (kv!=null) {
		if (kpnum==0)
		    os.print("    Kerning: ");
		else
		    if (kpnum%3==0)
			os.print("\n             ");
		    else
			os.print(" ");
                os.print(new StringBuffer().append("U+").append(Integer.toHexString(i).toUpperCase()).append(" [").append(kv.X).append(" ").append(kv.Y).append("]").toString());
                kpnum++;
            }
        }
	if (kpnum>0)
	    os.println();
    }
}
