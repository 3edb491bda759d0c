/*
 * Registers structure elements under slash-separated path names and finds a parent by dropping the
 * last segment.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

public class StructElements {
	Hashtable structElems = new Hashtable();

	StructElements() {
	}

	void addStructureElement(String nameID, StructElem elem) {
		structElems.put(nameID, elem);
	}

	StructElem getStructureElement(String nameID) {
		return (StructElem) structElems.get(nameID);
	}

	StructElem getParentStructureElement(String nameID) {
		return (StructElem) structElems.get(toParent(nameID));
	}

	void write(PDFOutputStream out) {
	}

	private String toParent(String name) {
		// The name must contain a slash: "a/b/c" gives "a/b", while a name without one makes
		// substring throw.
		return name.substring(0, name.lastIndexOf("/"));
	}

}
