/*
 * Models one node of a logical structure tree and writes it as a structure element dictionary.
 * Children are stored by integer position and written in position order, either as references to
 * child elements or as inline marked-content and object references. writeSubObjects then writes
 * each child element, recursing down the subtree. Element names arrive in hyphenated form and are
 * turned into camel case and mapped to a structure type only when written.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

import java.util.StringTokenizer;

public class StructElem extends PDFObject {
	/**
	 * Standard structure element types, and the mapping from formatting
	 * object names to structure element types.
	 * <p>
	 * <b>NOTE: </b> the names used by formatting objects differ from the
	 * standard structure type names. In particular, <code>ListItem</code>
	 * maps to <code>LI</code>, and <code>ListItemLabel|ListItemBody</code>
	 * map to <code>Lbl|LBody</code> respectively.
	 * </p>
	 */

	static final Hashtable standardStructTypes;
	static {
		// Only the keys of this table are read by getStructureType; a name found here is used as
		// it stands.
		standardStructTypes = new Hashtable();
		// STRUCTURE LEVEL
		standardStructTypes.put("Document", "Document");
		standardStructTypes.put("Part", "Part");
		standardStructTypes.put("Art", "Art");
		standardStructTypes.put("Div", "Div");
		// SUBSTRUCTURE
		standardStructTypes.put("Sect", "Sect");
		standardStructTypes.put("BlockQuote", "BlockQuote");
		standardStructTypes.put("Caption", "Caption");
		standardStructTypes.put("TOC", "TOC");
		standardStructTypes.put("TOCI", "TOCI");
		standardStructTypes.put("Index", "Index");
		standardStructTypes.put("NonStruct", "NonStruct");
		standardStructTypes.put("Private", "Private");
		// BLOCK-LEVEL
		standardStructTypes.put("H", "H");
		standardStructTypes.put("P", "P");
		standardStructTypes.put("H1", "H1");
		standardStructTypes.put("H2", "H2");
		standardStructTypes.put("H3", "H3");
		standardStructTypes.put("H4", "H4");
		standardStructTypes.put("H5", "H5");
		standardStructTypes.put("H6", "H6");
		// LIST-ELEMENTS
		standardStructTypes.put("L", "L");
		standardStructTypes.put("LI", "LI");
		standardStructTypes.put("Lbl", "Lbl");
		standardStructTypes.put("LBody", "LBody");
		// TABLE-ELEMENTS
		standardStructTypes.put("Table", "Table");
		standardStructTypes.put("TR", "TR");
		standardStructTypes.put("TH", "Lbl");
		standardStructTypes.put("TD", "LBody");
		// INLINE-ELEMENTS
		standardStructTypes.put("Span", "Span");
		standardStructTypes.put("Quote", "Quote");
		standardStructTypes.put("Note", "Note");
		standardStructTypes.put("Reference", "Reference");
		standardStructTypes.put("BibEntry", "BibEntry");
		standardStructTypes.put("Code", "Code");
		standardStructTypes.put("Link", "Link");
		// ILLUSTRATION
		standardStructTypes.put("Figure", "Figure");
		standardStructTypes.put("Formula", "Formula");
		standardStructTypes.put("Form", "Form");
	}

	static final Hashtable structTypes;
	static {
		// Formatting-object names and the type each maps to; consulted only for names that are not
		// already standard.
		structTypes = new Hashtable();
		// STRUCTURE LEVEL
		structTypes.put("Root", "Document");
		structTypes.put("PageSequence", "Part");
		structTypes.put("Flow", "Sect");
		structTypes.put("StaticContent", "Sect");
		// BLOCK-LEVEL
		structTypes.put("BlockContainer", "Div");
		structTypes.put("Block", "P");
		// INLINE-ELEMENTS
		structTypes.put("Wrapper", "Span");
		structTypes.put("Inline", "Span");
		structTypes.put("Leader", "Span");
		structTypes.put("PageNumber", "Quote");
		structTypes.put("PageNumberCitation", "Quote");
		structTypes.put("PageNumberCitationLast", "Quote");
		// ILLUSTRATION
		structTypes.put("ExternalGraphic", "Figure");
		structTypes.put("InstreamForeignObject", "Figure");
		// LINK
		structTypes.put("BasicLink", "Link");
		// FOOTNOTE
		structTypes.put("Footnote", "Note");
		structTypes.put("FootnoteLabel", "Span");
		structTypes.put("FootnoteBody", "Sect");
		// LIST-ELEMENTS
		structTypes.put("ListBlock", "L");
		structTypes.put("ListItem", "LI");
		structTypes.put("ListItemLabel", "Lbl");
		structTypes.put("ListItemBody", "LBody");
		// TABLE-ELEMENTS
		structTypes.put("Table", "Table");
		structTypes.put("TableRow", "TR");
		structTypes.put("HeaderTableCell", "TH");
		structTypes.put("BodyTableCell", "TD");
		structTypes.put("FooterTableCell", "TD");
		structTypes.put("TableHeader", "THead");
		structTypes.put("TableBody", "TBody");
		structTypes.put("TableFooter", "TFoot");
	}

	public static final String makeCaption(String name) {
		String type = new String();
		// StringTokenizer skips empty tokens, so repeated or edge hyphens add nothing. Example:
		// "list-item-label" gives "ListItemLabel"; an empty name gives an empty string.
		StringTokenizer st = new StringTokenizer(name, "-");
		String s;
		while (st.hasMoreTokens()) {
			s = st.nextToken();
			type += s.substring(0, 1).toUpperCase()
					+ s.substring(1);
		}
		return type;
	}

	public static final String getStructureType(String type) {
		String name = makeCaption(type);
		// Standard names win over the formatting-object table, so "table" yields "Table" directly.
		// A formatting-object name such as "block" yields "P" when custom structure types are
		// enabled and stays "Block" otherwise; any other name becomes "Private".
		if (standardStructTypes.containsKey(name))
			return name;
		else if (structTypes.containsKey(name)) {
			if (PDFDocument.useCustomStructureTypes)
				return (String) structTypes.get(name);
			else
				return name;
		} else {
			return "Private";
		}
	}

	/**
	 * Holds the raw name given at creation; it is mapped to a structure type only in writeBody.
	 */
	final protected String structType;
	StructElem parentElem;
	String altDesc;
	String language;
	StructAttrs attrs;
	/**
	 * Children keyed by position from 0; keys may have gaps, which are skipped when writing.
	 */
	Hashtable childElems;
	/**
	 * One past the highest key in use, the bound for every loop over childElems.
	 */
	int lastChild;
	int markedContentsCount;

	StructElem(
		IndirectObject id,
		String type,
		StructElem parent) {
		super(id);
		structType = type;
		parentElem = parent;
		childElems = new Hashtable();
		lastChild = 0;
		markedContentsCount = 0;
	}

	String getType() {
		return "StructElem";
	}

	public final String getElemName() {
		return structType;
	}

	void addStructElemChild(StructElem child, int position) {
		// Once any marked content has been added, the position is ignored and the element is
		// appended, so it follows the marked content. Otherwise it goes to its position, replacing
		// any child already there, and lastChild grows to cover it. Positions 3 then 1 leave keys
		// 1 and 3, with lastChild 4.
		if(markedContentsCount != 0) {
			childElems.put(new Integer(lastChild), child);
			lastChild++;
		}
		else {
			childElems.put(new Integer(position), child);
			if(lastChild <= position) {
				lastChild = position + 1;
			}
		}
		
	}

	void addPDFObjectChild(IndirectObject objID, IndirectObject page) {
		PDFObjectElem child = new PDFObjectElem(objID, page);
		// Appended after the current last child; unlike marked content, it does not switch later
		// element children to append mode.
		childElems.put(new Integer(lastChild), child);
		lastChild++;
	}

	void addMarkedContentChild(int mcid, IndirectObject page) {
		MarkedContentElem child = new MarkedContentElem(mcid, page);
		childElems.put(new Integer(lastChild), child);
		markedContentsCount++;
		lastChild++;
	}

	StructElem closeStructElem() {
		return parentElem;
	}

	void setOptionalKey(String key, String value) {
		if (key == null)
			return;
		// Null keys or values are ignored, and only Alt and Lang are kept; any other key is
		// dropped.
		if (value == null)
			return;
		if (key.equals("Alt"))
			altDesc = new String(value);
		else if (key.equals("Lang"))
			language = new String(value);
	}

	void writeBody(PDFOutputStream out) {
		out.println("/S /" + getStructureType(structType));
		// Requires a parent; the tree root supplies its own writeBody without /S or /P.
		out.println("/P " + parentElem.getID().toStringR());
		out.print("/K [");
		Object child;
		for (int i = 0; i < lastChild; i++) {
			child = childElems.get(new Integer(i));
			if (child != null) {
				if (child instanceof StructElem) {
					StructElem elem = (StructElem) child;
					out.print(elem.getID().toStringR());
				} else if (child instanceof PDFObjectElem) {
					PDFObjectElem elem = (PDFObjectElem) child;
					elem.writePDFObject(out);
				} else if (child instanceof MarkedContentElem) {
					MarkedContentElem elem = (MarkedContentElem) child;
					elem.writeMarkedContent(out);
				} else
					throw new PDFIOException(
						"Structure element contains content item of unknown type");
				if (i < (lastChild - 1))
					out.print(" ");
			}
		}
		out.println("]");
		if (altDesc != null) {
			out.print("/Alt ");
			out.print_annotation(altDesc);
			out.println();
		}
		if (language != null) {
			out.print("/Lang ");
			out.print_annotation(language);
			out.println();
		}
	}

	void writeSubObjects(PDFOutputStream out) {
		Object child;
		// Only element children become separate objects; marked-content and object references were
		// written inline in the body.
		for (int i = 0; i < lastChild; i++) {
			child = childElems.get(new Integer(i));
			if ((child != null) && (child instanceof StructElem)) {
				StructElem elem = (StructElem) child;
				elem.write(out);
			}
		}
	}

	protected class MarkedContentElem {
		int mcid;
		IndirectObject page;

		MarkedContentElem(int mcid, IndirectObject pg) {
			this.mcid = mcid;
			this.page = pg;
		}

		/**
		 * Writes a marked-content reference dictionary naming the page and the marked-content ID.
		 */
		void writeMarkedContent(PDFOutputStream out) {
			out.print("<<");
			out.print("/Type /MCR ");
			out.print("/Pg " + page.toStringR() + " ");
			out.print("/MCID " + mcid);
			out.print(">>");
		}
	}

	protected class PDFObjectElem {
		IndirectObject page;
		IndirectObject obj;

		PDFObjectElem(IndirectObject objID, IndirectObject pg) {
			page = pg;
			obj = objID;
		}

		/**
		 * Writes an object reference dictionary naming the page and the referenced object.
		 */
		void writePDFObject(PDFOutputStream out) {
			out.print("<<");
			out.print("/Type /OBJR ");
			out.print("/Pg " + page.toStringR() + " ");
			out.print("/Obj " + obj.toStringR());
			out.print(">>");
		}
	}

}
