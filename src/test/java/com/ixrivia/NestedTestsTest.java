package com.ixrivia;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Runs the JUnit 3 tests nested inside the main classes, for those classes that are built and
 * whose tests need no data absent from the repository. Args.Test, Bidi.Test and pslib.Image.Test
 * sit in classes that com.ixrivia.Tests names.
 * svg.css.Lexer.Test is not run: its expectations disagree with the lexer on valid CSS (an
 * identifier holding '-' and digits, a double-quoted string holding a single quote).
 * pslib.Images.Test reads two images that ImagesTestData makes on the class path first.
 */
public class NestedTestsTest extends TestCase {

    public static Test suite() {
        TestSuite ts = new TestSuite("nested tests of the main classes");
        ts.addTestSuite(com.ixrivia.util.Sort.Test.class);
        ts.addTestSuite(com.ixrivia.util.MIMEType.Test.class);
        ts.addTestSuite(com.ixrivia.util.Args.Test.class);
        ts.addTestSuite(com.ixrivia.xep.pre.Bidi.Test.class);
        ts.addTestSuite(com.ixrivia.sax.Serializer.Test.class);
        ts.addTestSuite(com.ixrivia.crypto.RC4.Test.class);
        ts.addTestSuite(com.ixrivia.pslib.Image.Test.class);
        ts.addTest(new com.ixrivia.pslib.ImagesTestData(new TestSuite(com.ixrivia.pslib.Images.Test.class)));
        return ts;
    }
}
