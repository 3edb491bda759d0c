/*
 * Renders logging calls as indented, parenthesised plain text on a writer, standard error by
 * default. openDocument and openState open a parenthesis and deepen the indent by two spaces, and
 * closeState shortens it again. Events print inline in brackets, while info, warning, error and
 * exception each take a whole line. The newline flag records whether output sits at the start of a
 * line, so each method knows whether to break the line first or to print the indent. For example,
 * openDocument, openState("page"), event("page-number","1"), closeState("page"), closeDocument
 * yields "(document " and then "  (page [1]))".
 */
package com.ixrivia.xep.lib;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

public class DefaultLogger implements Logger {
    public DefaultLogger() {
        this(new OutputStreamWriter(System.err));
    }

    public DefaultLogger(Writer writer) {
        // Autoflush only acts on println, and most methods use print, so each method ends with an
        // explicit flush.
        out = new PrintWriter(writer, true);
    }

    public void openDocument() {
        if (!newline) {
            out.println();
        }
        out.print("(document ");
        indent = "  ";
        newline = false;
        out.flush();
    }
    public void closeDocument() {
        out.println(")");
        indent = "";
        newline = true;
        out.flush();
    }
    public void event(String cls, String msg) {
        if (newline) {
            out.print(indent);
        }
        if ("page-number".equals(cls)) {
            out.print("["+msg+"]");
        }
        else if ("region-name".equals(cls)) {
            out.print("|"+msg+"|");
        }
        else {
            out.print("["+cls+" "+msg+"]");
        }
        newline = false;
        out.flush();
    }
    public void openState(String state) {
        if (!newline) {
            out.println();
        }
        out.print(indent+"("+state+" ");
        indent += "  ";
        newline = false;
        out.flush();
    }
    public void closeState(String state) {
        // An unmatched closeState finds an indent shorter than two characters; this guard leaves
        // it empty instead of letting substring throw.
        if (indent.length() >= 2) {
            indent = indent.substring(2);
        }
        if (newline) {
            out.print(indent);
        }
        out.print(")");
        newline = false;
        out.flush();
    }
    public void info(String msg) {
        if (!newline) {
            out.println();
        }
        out.println(indent+msg);
        newline = true;
        out.flush();
    }
    public void warning(String msg) {
        if (!newline) {
            out.println();
        }
        out.println(indent+"[warning] "+msg);
        newline = true;
        out.flush();
    }
    public void error(String msg) {
        if (!newline) {
            out.println();
        }
        out.println(indent+"[error] "+msg);
        newline = true;
        out.flush();
    }
    public void exception(String msg, Exception e) {
        error(msg);
        if (!newline) {
            out.println();
        }
        e.printStackTrace(out);
        newline = true;
        out.flush();
    }

    private final PrintWriter out;
    private String indent = "";
    private boolean newline = true;

}
