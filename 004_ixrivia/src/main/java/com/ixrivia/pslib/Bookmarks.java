/*
 * Builds a tree of bookmarks keyed by id and writes it as pdfmark /OUT entries. addBookmark
 * attaches each new node under its parent when that parent id is already known, and otherwise at
 * top level. write walks the top-level nodes in insertion order, and each node writes itself
 * before its children, giving depth-first output.
 */
package com.ixrivia.pslib;

import com.ixrivia.util.Array;
import com.ixrivia.util.Hashtable;

import java.io.IOException;

/** Converts bookmarks data to Postscript code.
 *
 */
public class Bookmarks {

	Array toplevel = new Array();
	Hashtable byId = new Hashtable();

	/** True if there are no bookmarks. */
	public boolean isEmpty() {
		return toplevel.length() == 0;
	}

	class Bookmark {
		String text;
		String name = null;
		String url = null;
		boolean open = false;
		boolean newWindow = false;
	 	Array children = new Array();
		Bookmark(String text, String name, String url, boolean open, boolean newWindow) {
			this.text = text;
			this.name = name;
			this.url = url;
			this.open = open;
			this.newWindow = newWindow;
		}
		void write(PSOutputStream out) throws IOException {
			out.print("[");
			if (children.length()>0) {
				// A negative count marks a closed entry, so three children with open false give
				// "/Count -3".
				out.println("/Count "+(open ? "" : "-")+children.length());
			}
			// A url takes precedence, and the named destination is used only when url is null.
			if (url != null)
				out.createAction(url, newWindow);
			else // name
				out.println("/Dest /" + name);
			out.println("/Border [0 0 0 [0]]");
			out.print("/Title ");
			out.print_annotation(text, 0xFF);
			out.println();
			out.println("/OUT pdfmark");
			for (int i=0; i<children.length(); i++) ((Bookmark) children.get(i)).write(out);
		}
	}

	/** Add a bookmark. */
	void addBookmark(String label, int id, int parent, String name, String url, boolean expand, boolean newWindow) {
		// ignore duplicate ids
		if (byId.get(new Integer(id))!=null) return;

		Bookmark node = new Bookmark(label, name, url, expand, newWindow);
		Bookmark upperNode = null;
		// Parent 0 or an id not yet added puts the node at top level, so parents must be added
		// before their children.
		if (parent!=0) upperNode = (Bookmark) byId.get(new Integer(parent));
		if (upperNode == null)
			toplevel.put(toplevel.length(), node);
		else
			upperNode.children.put(upperNode.children.length(), node);
		byId.put(new Integer(id), node);
	}

	/** Convert all bookmarks to Postscript. */
	void write(PSOutputStream out) throws IOException {
		if (toplevel.length()==0) return;
		for (int i=0; i<toplevel.length(); i++) ((Bookmark) toplevel.get(i)).write(out);
	}

}
