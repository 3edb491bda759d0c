package com.ixrivia.xep.pre;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.lib.Session;

import java.net.MalformedURLException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns the SAX events of a preprocessed FO document into element events: each element becomes
 * its number in the element table and the list of its property values, specified and inherited;
 * text becomes element 0, split into directional runs and delivered through a BidiResolver.
 * Errors in property values are reported to the session, and the property is skipped.
 */
public class FOHandler extends DefaultHandler {

    private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

    private final String systemId;
    private final Session session;
    private final BidiResolver handler;
    private final boolean bidi;

    private final AttributeSieve sieve = new AttributeSieve();
    private final StringBuffer text = new StringBuffer();
    private ParserContext context = null;
    private Locator locator = null;

    /** Whether the element at each depth takes text; whitespace-only text elsewhere is dropped. */
    private final BitSet textual = new BitSet();
    private int depth = 0;

    /** The number of the last list-block, which identifies it in body-start() and label-end(). */
    private int lists = 0;
    /**
     * The column counters of a table: the next table-column, the next table-cell in the current
     * row, and for each column the rows that a cell above still covers, counting the current one.
     * Tables nest, so there is one per open table.
     */
    private static class Columns {
        int nextColumn = 1, nextCell = 1;
        int[] covered = new int[8];
        boolean cells = false;

        /** Moves to the next row, once something was started in this one. */
        void newRow() {
            for (int c = 0; cells && c < covered.length; c++) if (covered[c] > 0) covered[c]--;
            nextCell = 1;
            cells = false;
        }
    }
    private final java.util.Stack tables = new java.util.Stack();

    public FOHandler(String systemId, ElementHandler eh, Session session) {
        this.systemId = systemId;
        this.session = session;
        this.handler = new BidiResolver(eh, session);
        this.bidi = session.config.ENABLE_BIDI;
    }

    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        flushText();
        Elem.Descriptor desc = Elem.getDescriptor(localName);
        if (desc == null) {
            throw new InternalException("Unknown element '" + localName + "' passed the preprocessor");
        }
        ParserContext pc = context == null ? new ParserContext(session, desc, baseURL()) : new ParserContext(context, desc);
        Columns t = tables.isEmpty() ? null : (Columns) tables.peek();
        switch (desc.id) {
        case 34:
            pc.tableColumns = new Hashtable();
            tables.push(new Columns());
            break;
        case 36:
        case 37:
        case 38:
            tables.set(tables.size() - 1, new Columns());
            break;
        case 39:
            // A row moves on at its end, even with no cells.
            t.cells = true;
            break;
        case 40: {
            // The column must be known before the cell's properties, which may use from-table-column().
            // Without column-number, a cell takes the first column from the next one on that no
            // cell above still covers.
            if ("true".equals(atts.getValue("starts-row"))) t.newRow();
            int c = number(atts.getValue("column-number"), 0);
            if (c <= 0) for (c = t.nextCell; c < t.covered.length && t.covered[c] > 0; c++);
            int columns = number(atts.getValue("number-columns-spanned"), 1);
            if (c + columns > t.covered.length) {
                int[] a = new int[c + columns + 8];
                System.arraycopy(t.covered, 0, a, 0, t.covered.length);
                t.covered = a;
            }
            for (int i = c; i < c + columns; i++) t.covered[i] = number(atts.getValue("number-rows-spanned"), 1);
            pc.columnNumber = c;
            t.nextCell = c + columns;
            t.cells = true;
            if ("true".equals(atts.getValue("ends-row"))) t.newRow();
            break;
        }
        case 41:
            pc.listid = ++lists;
            break;
        }
        context = pc;
        process(atts);
        if (desc.id == 40 && pc.specified.get(Attn.$column_number) == null) {
            pc.addAttribute(Attn.$column_number, Attr.newCount(pc.columnNumber));
        }
        int repeated = desc.id == 35 ? addColumn(pc) : 1;
        textual.set(depth, desc.mixed || (desc.id == 49 || desc.id == 50) && depth > 0 && textual.get(depth - 1));
        depth++;

        AttList al = new AttList();
        copy(pc.inherited, al);
        copy(pc.specified, al);
        // A repeated column reaches the handler once for each column it stands for.
        for (int i = 1; i < repeated; i++) {
            AttList r = (AttList) al.clone();
            r.remove(Attn.$id);
            r.put(Attn.$column_number, Attr.newCount(pc.columnNumber + i));
            handler.startElement(desc.id, r);
            handler.endElement(desc.id);
        }
        handler.startElement(desc.id, al);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        flushText();
        short id = context.element.id;
        if (id == 34) tables.pop();
        if (id == 39) ((Columns) tables.peek()).newRow();
        context = context.prev;
        depth--;
        handler.endElement(id);
    }

    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        flushText();
        handler.processingInstruction(target, data);
    }

    public void endDocument() throws SAXException {
        flushText();
    }

    /** Puts the attributes into the sieve, then has each property parse its value, turn by turn. */
    private void process(Attributes atts) {
        sieve.clear();
        for (int i = 0; i < atts.getLength(); i++) {
            String uri = atts.getURI(i);
            String qname = atts.getQName(i);
            String name = atts.getLocalName(i);
            if (name == null || name.length() == 0) name = qname;
            if (XML_NAMESPACE.equals(uri)) {
                name = "xml:" + name;
            } else if (uri != null && uri.length() > 0 && !uri.equals(Elem.FO_NAMESPACE) && !uri.equals(Elem.EXTENSIONS_NAMESPACE)
                       || qname != null && (qname.equals("xmlns") || qname.startsWith("xmlns:"))) {
                continue;
            }
            try {
                sieve.put(name, atts.getValue(i));
            } catch (ParserException e) {
                error(e);
            }
        }
        for (int turn = 0; turn < sieve.turns.length; turn++) {
            for (int n = 0; n < sieve.turnCounts[turn]; n++) {
                AttributeSieve.NameAndValue nav = sieve.turns[turn][n];
                try {
                    nav.att.process(nav.value, context);
                } catch (ParserException e) {
                    error(e);
                }
            }
        }
    }

    /**
     * Registers a table-column in its table, once for each column it repeats over; without
     * column-number it takes the column after the previous one. Returns the number of columns.
     */
    private int addColumn(ParserContext pc) {
        Columns t = (Columns) tables.peek();
        int n = count((Attr) pc.specified.get(Attn.$column_number), t.nextColumn);
        int repeated = count((Attr) pc.specified.get(Attn.$number_columns_repeated), 1);
        for (int i = 0; i < repeated; i++) {
            pc.prev.tableColumns.put(new Integer(n + i), new ParserContext.TableColumn(pc));
        }
        pc.addAttribute(Attn.$column_number, Attr.newCount(pc.columnNumber = n));
        t.nextColumn = n + repeated;
        return repeated;
    }

    /**
     * Delivers the buffered text to the current element: white space and linefeeds treated as its
     * properties say, then each directional run as element 0 through the BidiResolver.
     */
    private void flushText() {
        if (text.length() == 0) return;
        String s = text.toString();
        text.setLength(0);
        if (context == null || !textual.get(depth - 1) && s.trim().length() == 0) return;
        AttList al = new AttList();
        copy(context.inheritable(), al);
        s = whiteSpace(s, al);
        if (s.length() == 0) return;
        if (!bidi || context.bidiOverride) {
            handler.characters(s, al, Bidi.NEUTRAL, context);
            return;
        }
        Vector runs = Bidi.runs(s, context.direction);
        for (int i = 0; i < runs.size(); i += 2) {
            handler.characters((String) runs.get(i), (AttList) al.clone(), (Attr) runs.get(i + 1), context);
        }
    }

    /**
     * Applies linefeed-treatment, then white-space-treatment around the linefeeds that remain,
     * then white-space-collapse. Tabs and carriage returns count as spaces.
     */
    static String whiteSpace(String s, AttList al) {
        String lf = al.get(Attn.$linefeed_treatment).toString();
        String wst = al.get(Attn.$white_space_treatment).toString();
        boolean collapse = !"false".equals(al.get(Attn.$white_space_collapse).toString());
        boolean ignore = wst.equals("ignore");
        boolean ignoreBefore = wst.equals("ignore-if-before-linefeed") || wst.equals("ignore-if-surrounding-linefeed");
        boolean ignoreAfter = wst.equals("ignore-if-after-linefeed") || wst.equals("ignore-if-surrounding-linefeed");
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\t' || c == '\r') {
                c = ' ';
            } else if (c == '\n') {
                if (lf.equals("ignore")) continue;
                if (lf.equals("treat-as-space")) c = ' ';
                else if (lf.equals("treat-as-zero-width-space")) c = '\u200B';
            }
            int last = b.length() - 1;
            if (c == ' ') {
                char p = last < 0 ? 0 : b.charAt(last);
                if (ignore || ignoreAfter && p == '\n' || collapse && (p == ' ' || p == '\n')) continue;
            } else if (c == '\n' && (ignoreBefore || collapse)) {
                while (last >= 0 && b.charAt(last) == ' ') b.setLength(last--);
            }
            b.append(c);
        }
        return b.toString();
    }

    private URLSpec baseURL() {
        try {
            return systemId == null ? null : new URLSpec(systemId);
        } catch (MalformedURLException e) {
            session.warning("Invalid document system id '" + systemId + "': " + e.getMessage());
            return null;
        }
    }

    private void error(ParserException e) {
        String where = locator == null ? "" : " (line " + locator.getLineNumber() + ", column " + locator.getColumnNumber() + ")";
        session.error("Element " + context.element.name + where + ": " + e.getMessage());
    }

    private static void copy(Hashtable from, AttList to) {
        for (Enumeration e = from.keys(); e.hasMoreElements(); ) {
            Attn a = (Attn) e.nextElement();
            to.put(a, (Attr) from.get(a));
        }
    }

    private static int count(Attr a, int dflt) {
        return a instanceof Attr.Count ? a.count() : dflt;
    }

    private static int number(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
