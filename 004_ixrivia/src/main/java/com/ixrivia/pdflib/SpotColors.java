/*
 * Assigns resource names CS0, CS1 and so on to spot colors identified by colorant name and
 * alternate color. It remembers each color's object ID and writes a separation color space object
 * for each color.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

import java.util.Enumeration;

public class SpotColors {
	int colorantsCount = -1;
	Hashtable colorants = new Hashtable();
	Hashtable colorantsOID = new Hashtable();

	SpotColors() {
	}

	String getPDFSpotColorName(String colorantName, float[] altColor) {
		SpotColor sc = new SpotColor(colorantName, altColor);
		return (String) colorants.get(sc);
	}

	void addSpotColor(float tint, String colorantName, float[] altColor,
			IndirectObject oid) {
		// Starts at -1, so the first color is named CS0; adding an equal color again replaces its
		// name and ID with the next number.
		colorantsCount++;
		SpotColor sc = new SpotColor(colorantName, altColor);
		colorants.put(sc, "CS" + colorantsCount);
		colorantsOID.put(sc, oid);
	}

	IndirectObject getSpotColorOID(String colorantName, float[] altColor) {
		SpotColor sc = new SpotColor(colorantName, altColor);
		return (IndirectObject) colorantsOID.get(sc);
	}

	void write(PDFOutputStream out) {
		for (Enumeration e = colorants.keys(); e.hasMoreElements();) {
			SpotColor cs = (SpotColor) e.nextElement();
			PDFSeparateColorSpace scn = new PDFSeparateColorSpace(
					(IndirectObject) colorantsOID.get(cs), cs.colorant,
					cs.altcolor);
			scn.write(out);
		}
	}

	private class SpotColor {
		String colorant;
		float[] altcolor;

		SpotColor(String colorant, float[] altcolor) {
			this.colorant = colorant;
			this.altcolor = altcolor;
			// A null alternate color is stored as {0}, so null and {0} look up the same entry.
			if (altcolor == null)
				this.altcolor = new float[] { 0f };
		}

		/**
		 * Hashes on the colorant only; equals also compares each alternate color component.
		 */
		public int hashCode() {
			return colorant.hashCode();
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof SpotColor))
				return false;
			SpotColor sc = (SpotColor) obj;
			if (!sc.colorant.equals(colorant))
				return false;
			if (sc.altcolor.length != altcolor.length)
				return false;
			for (int i = 0; i < altcolor.length; i++)
				if (sc.altcolor[i] != altcolor[i])
					return false;
			return true;
		}
	}

}
