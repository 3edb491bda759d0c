package com.ixrivia.pdflib;

// names dictionary placed to the PDF catalog; holds the named destinations tree
public class Names extends PDFObject
{
	public NameTree dests;

	Names (IndirectObject id)
	{
		super (id);
	}

	void writeBody (PDFOutputStream out)
	{
		// dests must be assigned before writing; it follows this dictionary.
		out.println ("/Dests " + dests.getID ().toStringR ());
	}

	void writeSubObjects (PDFOutputStream out)
	{
		dests.write (out);
	}
}
