/*
 * Collects the script text of an rx:pdf-javascript element into the shared JavaScript object as
 * the compiler reports its child elements. Element code 0 is the only one accepted. Any other
 * code, at start or at end, raises a CompilerException that names the element.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.CompilerException;
import com.ixrivia.xep.pre.Elem;
import com.ixrivia.xep.pre.ElementHandler;

class JavaScriptHandler implements ElementHandler {
    private final JavaScript javascript;
    private final Session session;

    JavaScriptHandler(JavaScript js, Session session) {
        this.javascript = js;
        this.session = session;
    }

    public void startElement(short elementCode, AttList a) throws CompilerException {
        switch (elementCode) {
        case 0:
            // Text is appended with no separator, so two code-0 elements with texts "a()" and
            // "b()" leave script ending in "a()b()".
            javascript.script +=
                a.get(Attn.$TEXT).word();
            break;

        default:
            throw new CompilerException("Invalid element " + Elem.getName(elementCode) + " in rx:pdf-javascript");
        }
    }

    public void endElement(short elementCode) throws CompilerException {
        switch (elementCode) {
        case 0:
            // Code 0 has nothing to finish at its end, because its text was already appended at
            // start.
            break;

        default:
            throw new CompilerException("Invalid element " + Elem.getName(elementCode) + " in rx:pdf-javascript");
        }
    }
}
