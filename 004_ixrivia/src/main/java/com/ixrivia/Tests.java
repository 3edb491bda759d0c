/*
 * Gathers nested Test classes from several packages into one JUnit suite, run in the order they
 * are added. Each class is looked up by name once and cached in a static field, so later calls to
 * suite reuse it. The parser's tests are added as a ready-built suite instead.
 */
package com.ixrivia;

import com.ixrivia.xep.pre.Parser;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class Tests extends TestCase {
    /**
     * Each of these fields stays null until suite first loads the matching class and stores it
     * here.
     */
    static Class args_Test;

    static Class mimetype_Test;

    static Class bidi_Test;

    static Class linearize_Test;

    static Class pdfinstance_Test;

    static Class xrt_Test;

    static Class image_Test;

    static Class images_Test;

    static Class cff_Test;

    static public Test suite() {
        TestSuite ts = new TestSuite();
        ts.addTestSuite(args_Test != null ? args_Test : (args_Test = loadClass("com.ixrivia.util.Args$Test")));
        ts.addTestSuite(mimetype_Test != null ? mimetype_Test : (mimetype_Test = loadClass("com.ixrivia.util.MIMEType$Test")));
        ts.addTestSuite(bidi_Test != null ? bidi_Test : (bidi_Test = loadClass("com.ixrivia.xep.pre.Bidi$Test")));
        ts.addTestSuite(linearize_Test != null ? linearize_Test : (linearize_Test = loadClass("com.ixrivia.pdflib.Linearize$Test")));
        ts.addTestSuite(pdfinstance_Test != null ? pdfinstance_Test
            : (pdfinstance_Test = loadClass("com.ixrivia.pdflib.parser.PDFInstance$Test")));
        ts.addTestSuite(xrt_Test != null ? xrt_Test : (xrt_Test = loadClass("com.ixrivia.pdflib.parser.XRefTable$Test")));
        ts.addTestSuite(image_Test != null ? image_Test : (image_Test = loadClass("com.ixrivia.pslib.Image$Test")));
        ts.addTestSuite(images_Test != null ? images_Test : (images_Test = loadClass("com.ixrivia.pslib.Images$Test")));
        ts.addTest(Parser.Test.suite());
        ts.addTestSuite(cff_Test != null ? cff_Test : (cff_Test = loadClass("com.ixrivia.fonts.CFFFont$Test")));

        return ts;
    }

    /**
     * Turns a missing class into an unchecked error, so suite needs no throws clause and stops at
     * that class instead of skipping it.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
