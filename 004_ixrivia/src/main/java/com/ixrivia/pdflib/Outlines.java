/*
 * Builds the outline root. addBookmark numbers each bookmark, chains top-level ones through
 * addNext and hands nested ones to a stored bookmark, while first_id, last_id and count track the
 * top level. finish passes the page tree to each stored bookmark, and writeSubObjects writes them
 * after writeBody's Count, First and Last.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

import java.util.Enumeration;

// Outlines object includes all bookmarks in current document
public class Outlines extends PDFObject {
	// First object id
    	IndirectObject first_id;
	// Last object id
    	IndirectObject last_id;
	// Number of outlines
    	int count; 
	// bookmarks by external id
    	Hashtable bookmarks = new Hashtable();
	
  	/**
  	 * External IDs already taken; only the keys are read.
  	 */
  	Hashtable bookmarkIDs = new Hashtable();

    	Outlines(IndirectObject id) {
        	super(id);
		last_id = null;
		first_id = null;
    	}
	
	void addBookmark(Bookmark b, PDFOutputStream out) {

		// A repeated external ID is reported and dropped before it takes an object number.
		if (bookmarkIDs.containsKey(new Integer(b.getExternalID())) ) {
		    out.error("Bookmark with id " + b.getExternalID() + " already exists.");
		    return;
		} else {
		    b.obj_id = new IndirectObject(out.lastObjectNumber++);
		    bookmarkIDs.put(new Integer(b.getExternalID()), "");
		}
		
		if (b.getExtParentID()==0) {
			// Object numbers come from a post-increment, so the first top-level bookmark keeps
			// first_id and each later one becomes last_id.
			if ((first_id == null) || (first_id.num > b.getID().num)) {
				first_id = b.getID();
			} 
			if ((last_id == null) || (last_id.num < b.getID().num)) {
				last_id = b.getID();
			}
            	count++;
			
			// adding top element
			b.setParentID(obj_id);
			addNext(b);
			
		} else {
			
			// find a parent 
			Bookmark  bb = (Bookmark)bookmarks.get(new Integer(b.getExtParentID()));
			if (bb != null) { 
				bb.addBookmark(b);
				// update remember information to Hashtable
				bookmarks.put(new Integer(bb.getExternalID()), bb);

			} else {
				// parent object not found
				// need to search through child nodes
				Enumeration keys = bookmarks.keys();
				while (keys.hasMoreElements ()) {
					Bookmark bbb = (Bookmark)bookmarks.get(keys.nextElement());
					if (bbb.addBookmark(b)) {
						bookmarks.put(new Integer(bbb.getExternalID()), bbb);	
					}
				}
				return;
			}
		}
  	}
	
	/**
	 * Links b after the first stored bookmark found with no next ID, in the hashtable's
	 * enumeration order, then stores b.
	 */
	void addNext(Bookmark b) {
		Enumeration keys = bookmarks.keys();
		IndirectObject previd = null;
		Bookmark bb = null;

		while (keys.hasMoreElements() && previd == null) {
			bb = (Bookmark)bookmarks.get(keys.nextElement());
			if (bb.getNextID() == null) {
				previd = bb.getID();
			}
		}
		if (previd != null && bb != null) {
			b.setPrevID(previd);
			bb.setNextID(b.getID());
			bookmarks.put(new Integer(bb.getExternalID()), bb);
		}

		bookmarks.put(new Integer(b.getExternalID()), b);
	}

    void writeBody(PDFOutputStream out) {
		out.println("/Count " + count);
        out.println("/First " + first_id.toStringR());
        out.println("/Last " + last_id.toStringR());
    }
	
	void writeSubObjects(PDFOutputStream out) {
		Bookmark b;
		Enumeration keys = bookmarks.keys ();
		while (keys.hasMoreElements ()) {			
			b = (Bookmark)bookmarks.get(keys.nextElement());
			b.write(out);
		}		
    	}

	void finish(Pages pages) {
	Bookmark b;

		Enumeration keys = bookmarks.keys();
		while(keys.hasMoreElements()) {
			b = (Bookmark)bookmarks.get(keys.nextElement());
			
			b.finish(pages);
			
			bookmarks.put(new Integer(b.getExternalID()), b);
		}
  	}
}
