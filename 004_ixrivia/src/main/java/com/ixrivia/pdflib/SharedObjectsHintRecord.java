package com.ixrivia.pdflib;

import com.ixrivia.pdflib.parser.PDFInstance;
import com.ixrivia.util.Array;
import com.ixrivia.util.Hashtable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class SharedObjectsHintRecord extends AbstractHintRecord {
	
	public int firstID;
	public int firstLocation;
	public int number4firstPage;
	public int number4shared;
	public int bits4number;
	public int leastLength;
	public int bits4length;
	

	public SharedObjectsHintRecord(
			Array pages,
			Hashtable sharedSubObjects, 
			Hashtable firstPageSubObjects,
			Hashtable lengths,
			PDFInstance source) {
		Enumeration e = sharedSubObjects.keys();
		// Seeded with the first page's renumbered ID, then lowered by any smaller renumbered ID of
		// a shared object.
		firstID = source.newID((Integer) pages.get(0));
		leastLength = Integer.MAX_VALUE;
		int maxLength = Integer.MIN_VALUE;
		int maxValue = 0;
		Array sharedLengths = new Array();
		Array sharedNewID = new Array();
		while(e.hasMoreElements()) {
			Integer objid = (Integer)e.nextElement();
			if(source.newID(objid).intValue() < firstID) {
				firstID = source.newID(objid);
			}
			if(objid.intValue() > maxValue) {
				maxValue = objid;
			}
			int cl = ((Long) lengths.get(objid)).intValue();
			sharedLengths.put(objid, new Integer(cl));
			sharedNewID.put(source.newID(objid),objid);
			if(leastLength > cl) {
				leastLength = cl;
			}
			if(maxLength < cl) {
				maxLength = cl;
			}
		}
		e = firstPageSubObjects.keys();
		// Counts the first page object itself plus each of its sub-objects.
		number4firstPage = 1;
		number4shared = 0;
		// The first page object's own length also enters the least/max length range.
		int cl = ((Long) lengths.get(pages.get(0))).intValue();
		if(leastLength > cl) {
			leastLength = cl;
		}
		if(maxLength < cl) {
			maxLength = cl;
		}
		sharedLengths.put((Integer)pages.get(0), new Integer(cl));
		sharedNewID.put(source.newID((Integer)pages.get(0)),pages.get(0));
		while(e.hasMoreElements()) {
			Integer objid = (Integer)e.nextElement();
			number4firstPage++;
			cl = ((Long) lengths.get(objid)).intValue();
			sharedLengths.put(objid, new Integer(cl));
			sharedNewID.put(source.newID(objid),objid);
			if(leastLength > cl) {
				leastLength = cl;
			}
			if(maxLength < cl) {
				maxLength = cl;
			}
		}
		// The first-page objects come first among the shared entries, then the shared objects.
		number4shared = number4firstPage + sharedSubObjects.size();
		// Each group holds one object, so its object count takes no bits.
		bits4number = 0;
		// Lengths are stored as offsets from leastLength, using just enough bits for the largest
		// spread.
		bits4length = bits4number(maxLength - leastLength);
		bitsS = new ByteArrayOutputStream();
		int startID = source.newID((Integer)pages.get(0));
		// Walks renumbered IDs in order from the first page's new ID, then from the first shared
		// object's. A gap in the renumbering makes the lookup return null.
		for(int i = startID; i < startID + number4firstPage; i++) {
			writeBits(((Integer) sharedLengths.get((Integer)sharedNewID.get(i))).intValue() - leastLength, bits4length);
		}
		for(int i = firstID; i < firstID + sharedSubObjects.size(); i++) {
			writeBits(((Integer) sharedLengths.get((Integer)sharedNewID.get(i))).intValue() - leastLength, bits4length);
		}
		flush();
		// No group carries an MD5 signature.
		for(int i = 0; i < number4shared; i++) {
			writeBits(0, 1);
		}
	}
	
	byte[] getBytes() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Fixed header: four 4-byte fields, a 2-byte field, a 4-byte field and a 2-byte field,
		// then the bit data.
		out.write(int2FourBytes(firstID));
		out.write(int2FourBytes(firstLocation));
		out.write(int2FourBytes(number4firstPage));
		out.write(int2FourBytes(number4shared));
		out.write(int2TwoBytes(bits4number));
		out.write(int2FourBytes(leastLength));
		out.write(int2TwoBytes(bits4length));
		// Must run before bitsS is copied out.
		flush();
		out.write(bitsS.toByteArray());
		return out.toByteArray();
	}

}
