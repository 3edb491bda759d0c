/*
 * Stores FontRecord objects in a hashtable under a key built from weight, style, variant and the
 * record's size, so a lookup for a size with no exact entry falls back to the size-0 entry.
 * getAllSizes gathers the distinct sizes of the stored records.
 */
package com.ixrivia.fonts;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
* Public class <B>FontRecords</B> maps keys of the form
* weight_style_variant_size to font records; size 0 serves
* as a fallback for any size.
**/
public class FontRecords {

	private Hashtable records = new Hashtable();
	
	/**
	 * Tries the exact key first, e.g. 700_1_0_12, then 700_1_0_0, and returns null if neither
	 * exists.
	 */
	public FontRecord getFontRecord(int weight, int style, int variant, int size) {
		
		String key = new String("" + weight + "_" + style + "_" + variant + "_" + size);
		
		FontRecord result = (FontRecord) records.get(key);
		if (result == null) {
			key = new String("" + weight + "_" + style + "_" + variant + "_0");
			result = (FontRecord) records.get(key);
		}
		key = null;
		return result;
	}
	
	public void putFontRecord(int weight, int style, int variant, FontRecord fontRecord) {
		// The size comes from fontRecord.size, so a size-0 record becomes the fallback, and a
		// later record with the same four values replaces the earlier one.
		String key = new String("" + weight + "_" + style + "_" + variant + "_" + fontRecord.size);
		records.put(key, fontRecord);
	}
	
	public int[] getAllSizes() {
		HashSet fontSizes = new HashSet();
		FontRecord font;
		int[] result;
		int i;
		
		Iterator iter = records.values().iterator();
		while (iter.hasNext()) {
			font = (FontRecord) iter.next();
			fontSizes.add(new Integer(font.size));
		}
			
		// Entries follow HashSet iteration order, so the sizes are not sorted.
		result = new int[fontSizes.size()];
		iter = fontSizes.iterator();
		for (i = 0; iter.hasNext(); i++) {
			result[i] = ((Integer) iter.next()).intValue();
		}
		
		return result;
	}
	
	public Set getKeys() {
		return records.keySet();
	}
	
	public Collection getFontRecords() {
		return records.values();
	}
}
