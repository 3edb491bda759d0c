/*
 * Root of the structure tree. It holds only element children, refusing marked content and object
 * references by throwing. It also keeps the parent tree as numbered lists of element references.
 * Its body writes the children, the parent tree as a number array, the next key and, when custom
 * structure types are enabled, the role map.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;

import java.util.Enumeration;

public class StructTreeRoot extends StructElem {

	int parentTreeNextKey = 0;
	Hashtable parentTreeNodes = new Hashtable();

	public Hashtable roleMap = new Hashtable();

	StructTreeRoot(IndirectObject id) {
		super(id, null, null);
	}

	String getType() {
		return "StructTreeRoot";
	}

	void addPDFObjectChild(IndirectObject page, IndirectObject objID)
		throws PDFIOException {
		throw new PDFIOException(
			"Structure tree root cannot have PDF object as a direct child.");
	}

	void addMarkedContentChild(int mcid, IndirectObject page)
		throws PDFIOException {
		throw new PDFIOException(
			"Structure tree root cannot have marked-content sequence as a direct child.");
	}

	void addNextParentTreeNode() {
		List node = new List();
		// Keys run 0, 1, 2 and so on in call order; a node must be created here before
		// addParentTreeChild uses its key, or appending to the missing list fails.
		parentTreeNodes.put(new Integer(parentTreeNextKey), node);
		parentTreeNextKey++;
	}

	void addParentTreeChild(int currentNode, IndirectObject parentID) {
		List node = (List)parentTreeNodes.get(new Integer(currentNode));
		node.append(parentID);
	}

	void writeBody(PDFOutputStream out) {
		out.print("/K [");
		StructElem child;
		for (int i = 0; i < lastChild; i++) {
			// Children here are always elements, since the overrides above reject the other kinds.
			child = (StructElem)childElems.get(new Integer(i));
			if (child != null) {
				out.print(child.getID().toStringR());
				if (i < (lastChild - 1))
					out.print(" ");
			}
		}
		out.println("]");
		out.println("/ParentTree <</Nums [");
		List node;
		Enumeration e;
		for (int i = 0; i < parentTreeNextKey; i++) {
			node = (List)parentTreeNodes.get(new Integer(i));
			// Empty nodes are skipped; a node with one reference is written bare, and one with
			// several as an array, e.g. 2 [5 0 R 7 0 R].
			if (node.length() != 0) {
				out.print("" + i + " ");
				if (node.length() > 1)
					out.print("[");
				for (e = node.elements(); e.hasMoreElements();) {
					out.print(((IndirectObject)e.nextElement()).toStringR());
					if (e.hasMoreElements())
						out.print(" ");
				}
				if (node.length() > 1)
					out.print("]");
				out.println();
			}
		}
		out.print("]");
		out.println(">>");
		out.println("/ParentTreeNextKey " + parentTreeNextKey);
		// Written under the same flag that makes getStructureType emit standard types, mapping
		// each custom name to its standard type.
		if (PDFDocument.useCustomStructureTypes) {
			out.println("/RoleMap <<");
			for (e = roleMap.keys(); e.hasMoreElements();) {
				String custom = (String)e.nextElement();
				String standard = (String)roleMap.get(custom);
				out.println("/" + custom + " /" + standard);
			}
			out.println(">>");
		}
	}
}
