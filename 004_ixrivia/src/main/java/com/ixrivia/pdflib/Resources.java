/*
 * Gathers the entries of a page resource dictionary as ready-made text and writes them as /Font,
 * /XObject, /ColorSpace and /ExtGState subdictionaries plus a /ProcSet array. Each add method
 * drops a string already seen, using a table for the check and a list to keep first-insertion
 * order. The three graphics-state adders share one table, so an identical string from any of them
 * is written once. Entries are printed verbatim, one per line, so callers must pass the complete
 * name and value text.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;

import java.util.Enumeration;

public class Resources extends PDFObject {

	private final List fonts = new List();
	private final List images = new List();
	private final List spotcolors = new List();
	private final List extgstates = new List();
	private final Hashtable fonttable = new Hashtable();
	private final Hashtable imagetable = new Hashtable();
	private final Hashtable spotcolortable = new Hashtable();
	private final Hashtable extgstatetable = new Hashtable();

	Resources(IndirectObject id) {
		super(id);
	}

	void setType() {
	}

	void addFont(String fontd) {
		if (fonttable.get(fontd) != null)
			return;
		fonttable.put(fontd, fontd);
		fonts.append(fontd);
	}

	void addImage(String imgd) {
		if (imagetable.get(imgd) != null)
			return;
		imagetable.put(imgd, imgd);
		images.append(imgd);
	}

	void addSpotColor(String spotColorEntry) {
		if (spotcolortable.get(spotColorEntry) != null)
			return;
		spotcolortable.put(spotColorEntry, spotColorEntry);
		spotcolors.append(spotColorEntry);
	}

	void addFillOpacity(String fillopacity) {
		if (extgstatetable.get(fillopacity) != null)
			return;
		extgstatetable.put(fillopacity, fillopacity);
		extgstates.append(fillopacity);
	}

	void addStrokeOpacity(String strokeopacity) {
		if (extgstatetable.get(strokeopacity) != null)
			return;
		extgstatetable.put(strokeopacity, strokeopacity);
		extgstates.append(strokeopacity);
	}

	void addAIS(String AIS) {
		if (extgstatetable.get(AIS) != null)
			return;
		extgstatetable.put(AIS, AIS);
		extgstates.append(AIS);
	}

	void writeBody(PDFOutputStream out) {
		out.print("/ProcSet [/PDF");
		// /ImageC is added only when an image was registered, and /Text only when a font was; /PDF
		// is always present.
		if (!images.isEmpty())
			out.print(" /ImageC");
		if (!fonts.isEmpty())
			out.print(" /Text");
		out.println("]");

		// A subdictionary with no entries is left out entirely rather than written empty.
		if (!fonts.isEmpty()) {
			out.print("/Font <<");
			for (Enumeration e = fonts.elements(); e.hasMoreElements();)
				out.println((String) (e.nextElement()));
			out.println(">>");
		}

		if (!images.isEmpty()) {
			out.print("/XObject <<");
			for (Enumeration e = images.elements(); e.hasMoreElements();)
				out.println((String) (e.nextElement()));
			out.println(">>");
		}

		if (!spotcolors.isEmpty()) {
			out.print("/ColorSpace <<");
			for (Enumeration e = spotcolors.elements(); e.hasMoreElements();)
				out.println((String) (e.nextElement()));
			out.println(">>");
		}

		if (!extgstates.isEmpty()) {
			out.print("/ExtGState <<");
			for (Enumeration e = extgstates.elements(); e.hasMoreElements();)
				out.println((String) (e.nextElement()));
			out.println(">>");
		}
	}

	/**
	 * Nothing to write here: every entry is emitted inline in the body.
	 */
	void writeSubObjects(PDFOutputStream out) {
	}

}
