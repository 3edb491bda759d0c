/*
 * Writes a stream of element and processing-instruction events as indented XML text to the wrapped
 * output stream. startElement prints the open tag and its attributes but leaves the bracket
 * unclosed. The next event closes it with ">" when a child or processing instruction follows, or
 * with "/>" when endElement comes straight after. The level and opentag fields carry this state
 * between calls, so start and end calls must arrive balanced and properly nested.
 */
package com.ixrivia.xep.pre.helpers;

import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.CompilerException;
import com.ixrivia.xep.pre.Elem;
import com.ixrivia.xep.pre.ElementHandler;
import com.ixrivia.xep.pre.PIHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

public class ElementHandlerSerializer extends PrintStream implements ElementHandler, PIHandler {
    /**
     * Current nesting depth; each new line is indented by two spaces per level.
     */
    private int level;
    /**
     * True while the most recent start tag still lacks its closing bracket.
     */
    private boolean opentag;

    public ElementHandlerSerializer(OutputStream out) {
        super(out);
        this.level = 0;
        this.opentag = false;
    }

    public void startElement(short code, AttList attlist) throws CompilerException {
        try {
            if (opentag) {
                print(">");
            }
            printIndent();
            print("<");
            printQuoted(Elem.getName(code));
            opentag = true;
            int c = attlist.size();
            // Insertion sort by attribute name: find the first slot whose name is not smaller,
            // shift later entries right, then insert. For example, keys b then a give [b], then
            // [a, b]. An equal name lands before the existing one.
            if (c > 0) {
                // sort attlist
                Attn[] sortedAtts = new Attn[c];
                int i = 0;
                for (Enumeration e = attlist.keys(); e.hasMoreElements(); ) {
                    Attn a = (Attn)e.nextElement();
                    int k = 0;
                    while (k < i && sortedAtts[k].name.compareTo(a.name) < 0) {
                        k++;
                    }
                    for (int l = i; l > k; l--) {
                        sortedAtts[l] = sortedAtts[l-1];
                    }
                    sortedAtts[k] = a;
                    i++;
                }
                for (i = 0; i < c; i++) {
                    Attn a = sortedAtts[i];
                    print(" ");
                    printQuoted(a.name);
                    print("=\"");
                    printQuoted(attlist.get(a).toString());
                    print("\"");
                }
            }
        } catch (IOException e) {
            throw new CompilerException("Serializer error: " + e.getMessage());
        }
        // Raised after the tag is printed so children indent one step deeper; endElement lowers it
        // first so the closing tag lines up with its start tag.
        level++;
    }

    public void endElement(short code) throws CompilerException {
        level--;
        try {
            // Nothing came between start and end, so the element is self-closed.
            if (opentag) {
                print("/>");
                opentag = false;
            } else {
                printIndent();
                print("</");
                printQuoted(Elem.getName(code));
                print(">");
            }
        } catch (IOException e) {
            throw new CompilerException("Serializer error: " + e.getMessage());
        }
    }

    public void processingInstruction(String target, String data) throws CompilerException {
        try {
            if (opentag) {
                print(">");
                opentag = false;
            }
            printIndent();
            // Target and data are written as given, without escaping.
            print("<?" + target + " " + data + "?>");
        } catch (IOException e) {
            throw new CompilerException("Serializer error: " + e.getMessage());
        }
    }

    private void printIndent() throws IOException {
        // Every indent starts a new line, so the output begins with a line break.
        println();
        for (int i = 0; i < level; i++) {
            print("  ");
        }
    }

    private void printQuoted(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            char chr = s.charAt(i);
            if (chr == '<') {
                print("&lt;");
            } else if (chr == '>') {
                print("&gt;");
            } else if (chr == '&') {
                print("&amp;");
            } else if (chr == '\'') {
                print("&apos;");
            } else if (chr == '\"') {
                print("&quot;");
            } else if (chr < 0x20 || chr >= 0x80) {
                print("&#x" + Integer.toHexString(chr) + ";");
            } else {
                print(chr);
            }
        }
    }
}
