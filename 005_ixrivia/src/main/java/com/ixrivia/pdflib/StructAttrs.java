/*
 * Writes structure attribute objects: the base writes an /O owner entry, then the subclass's keys,
 * and has no sub-objects. The table variant stores scope, header list, column span and row span
 * strings. Its static helpers attach one attribute object to a structure element, create it on
 * first use, and return the next free object number for the caller to carry forward.
 */
package com.ixrivia.pdflib;

import java.util.StringTokenizer;

public abstract class StructAttrs extends PDFObject {

    StructAttrs(IndirectObject id) {
	super(id);
    }

    abstract String getOwner();

    abstract void writeStructAttrs(PDFOutputStream pos);

    void writeBody(PDFOutputStream pos) {
	pos.println("/O /" + getOwner());
	writeStructAttrs(pos);
    }

    void writeSubObjects(PDFOutputStream pos) {}

    public static class StructTableAttrs extends StructAttrs {
	String scope = null;
	String associated_headers = null;
	String colspan = null;
	String rowspan = null;

	StructTableAttrs(IndirectObject id) {
	    super(id);
	}

	String getOwner() { return "Table"; }

	/**
	 * If the element already has attributes, they are cast to the table type and updated, and
	 * count is returned unchanged; any other attribute type makes the cast throw
	 * ClassCastException. Otherwise a new object takes number count and count+1 is returned, so
	 * callers must pass the returned value into the next call. For example, count 7 on a bare
	 * element creates object 7 and returns 8, and a later call with 8 on the same element returns
	 * 8.
	 */
	static int addScopeTableAttrs(int count, StructElem e,
                                      String scope)
	{
            if (e.attrs != null) {
                StructTableAttrs attrs =
                                      (StructTableAttrs)e.attrs;
                attrs.scope = scope;
                return count;
            }

	    StructTableAttrs attrs =
		new StructTableAttrs(new IndirectObject(count++));
	    e.attrs = attrs;
	    attrs.scope = scope;
	    return count;
	}

	/**
	 * Uses the same create-or-update steps and numbering as addScopeTableAttrs, here for the
	 * comma-separated header list.
	 */
	static int addHeadersTableAttrs(int count, StructElem e,
                                        String associated_headers)
	{
            if (e.attrs != null) {
                StructTableAttrs attrs =
                                     (StructTableAttrs)e.attrs;
                attrs.associated_headers = associated_headers;
                return count;
            }

            StructTableAttrs attrs =
                new StructTableAttrs(new IndirectObject(count++));
            e.attrs = attrs;
            attrs.associated_headers = associated_headers;
            return count;
	}

	static int addColSpanTableAttrs(int count, StructElem e,
                                        String colspan)
	{
            if (e.attrs != null) {
                StructTableAttrs attrs =
                                      (StructTableAttrs)e.attrs;
                attrs.colspan = colspan;
                return count;
            }

	    StructTableAttrs attrs =
		new StructTableAttrs(new IndirectObject(count++));
	    e.attrs = attrs;
	    attrs.colspan = colspan;
	    return count;
	}

	static int addRowSpanTableAttrs(int count, StructElem e,
                                        String rowspan)
	{
            if (e.attrs != null) {
                StructTableAttrs attrs =
                                      (StructTableAttrs)e.attrs;
                attrs.rowspan = rowspan;
                return count;
            }

	    StructTableAttrs attrs =
		new StructTableAttrs(new IndirectObject(count++));
	    e.attrs = attrs;
	    attrs.rowspan = rowspan;
	    return count;
	}

	/**
	 * Keys are written in a fixed order and only for fields that are set. Span strings are written
	 * verbatim, and scope is written as a name.
	 */
	void writeStructAttrs(PDFOutputStream pos) {
            if (rowspan != null) {
                pos.println("/RowSpan " + rowspan);
            }
            if (colspan != null) {
                pos.println("/ColSpan " + colspan);
            }
            if (scope != null) {
                pos.println("/Scope /" + scope);
            }
            if (associated_headers != null) {
                pos.print("/Headers [");
                // Each comma-separated token is written through print_annotation, so "h1,h2"
                // yields two entries inside the brackets; StringTokenizer skips empty tokens.
                StringTokenizer st = new StringTokenizer(associated_headers, ",");
                while (st.hasMoreTokens()) {
                    pos.print_annotation(st.nextToken());
                }
                pos.println("]");
            }
        }
    }
}
