/*
 * Turns an FO document read through SAX into element and property calls on an ElementHandler, and
 * also carries a standalone dump tool and a JUnit suite for the parser. A Parser holds a Session,
 * and its constructor first runs the once-per-JVM static init of the shared tables. parse builds a
 * content-handler chain with createContentHandler, installs it on the given XMLReader and lets the
 * reader drive it. The nested Test suite builds attribute, inheritance and marker tests from
 * resources under TEST_DATA. initParser must run before parseTemplate or parseAttributes, because
 * both use the static reader it creates.
 */
package com.ixrivia.xep.pre;

import com.ixrivia.graphics.SpotColorList;
import com.ixrivia.sax.NullSource;
import com.ixrivia.sax.SAXStorage;
import com.ixrivia.sax.Serializer;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.URLSpec;
import com.ixrivia.util.URLUtil;
import com.ixrivia.util.User;
import com.ixrivia.xep.cmp.FO;
import com.ixrivia.xep.cmp.RootHandler;
import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.ConfigurationException;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.helpers.DummyElementHandler;
import com.ixrivia.xep.pre.helpers.ElementHandlerSerializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import junit.framework.Assert;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Parser class is responsible for parsing FO document and submission
 * of obtained elements and properties to the Layout Engine.
 *
 */
public class Parser {

    /**
     * Passed to every FOPreprocessor and FOHandler this parser builds; its config decides whether
     * the accessibility filter is added to the chain.
     */
    protected final Session session;

    public Parser() throws ConfigurationException {
        this(new Session());
    }
    
    /**
     * Both constructors end in init, so the static tables are ready before any parse; only the
     * first successful call in the JVM does any work.
     */
    public Parser(Session session) throws ConfigurationException {
    	this.session = session;
        init();
    }

    /**
     * Read and written only inside the synchronized init. It is set after every table init has
     * returned, so a ConfigurationException leaves it false and the next call starts over.
     */
    private static boolean initialized = false;

    public synchronized static void init() throws ConfigurationException {
    	if (initialized) {
    		return;
    	}
    	SpotColorList.init();
    	Bidi.init();
    	Attr.init();
    	Attr.init();
	       com.ixrivia.xep.pre.AttributeParser.init        ();
        Attn.init ();
	Elem.init ();
        WritingMode.init ();
        initialized = true;
    }

    // Parse an input source with specified XMLReader and ElementHandler
    void parse(XMLReader reader, InputSource src, ElementHandler eh) throws SAXException, IOException {
        // A new chain is built for each parse and tied to the source's system id, which FOHandler
        // receives. It must be installed before reader.parse, because the reader sends events only
        // to the handler set at that moment.
        reader.setContentHandler(createContentHandler(src.getSystemId(), eh));
        reader.parse(src);
    }
    
    ContentHandler createContentHandler(String systemId, ElementHandler eh) {
    	// The chain is built from the inside out: FOHandler feeds eh, FOPreprocessor wraps
    	// FOHandler, and when accessibility is on, XPathBuilderFilter wraps the preprocessor. The
    	// outermost piece is returned for the reader.
    	FOPreprocessor preprocessor=new FOPreprocessor(new FOHandler(systemId,eh,session),session);
    	
    	if (session.config.ENABLE_ACCESSIBILITY) {
    		// Construct XPath filter - XPath filter is used only if
            // accessibility support is enabled.
    		return new XPathBuilderFilter(preprocessor);
    	} else
    		return preprocessor;
    }
    
    /**
     * For callers that hold a formatting-object root: a RootHandler bound to fo and this session
     * becomes the ElementHandler at the end of the chain.
     */
    public ContentHandler createContentHandler(String systemId, FO fo) {
        return createContentHandler(systemId, new RootHandler(fo, session));
    }
    /**
     * Main method is running when Parser is started in standalone mode.
     * First command line argument expected to be the input file name,
     * the optional second one the output file name (serialized elements and properties).
     */
    public static void main (String args[]) throws Exception {
        // With one argument, the dump goes to the input name plus .parsed, so doc.fo gives
        // doc.fo.parsed. With two arguments, the second names the dump file. Any other count
        // prints usage and exits with status 0.
        String outfile = null;
        /* == Process arguments == */
        if (args.length == 1) {
            outfile = args[0] + ".parsed";
            System.out.println("Dumping parser output to "+outfile);
        } else if (args.length == 2) {
            outfile = args[1];
        } else {
            System.out.println("Usage: com.ixrivia.xep.pre.Parser <input file name> [<output file name>]");
            System.exit(0);
        }

        /* == Initialize parser == */
        init();
        // The constructor calls init again; that call returns at once because of the flag.
        Parser p = new Parser();
        XMLReader reader = XMLReaderFactory.createXMLReader();
        InputSource src = new com.ixrivia.sax.InputSource(new URLSpec(args[0]));
        // The output file is opened before parsing, so it is created even when the dummy handler
        // is chosen.
        ElementHandlerSerializer ehs = new ElementHandlerSerializer(new java.io.BufferedOutputStream(new java.io.FileOutputStream(outfile)));
        try {
            // The presence of this system property, whatever its value, selects
            // DummyElementHandler instead of the serializer.
            if (System.getProperties().containsKey("com.ixrivia.xep.pre.DummyElementHandler")) {
                p.parse(reader, src, new DummyElementHandler());
            } else {
                p.parse(reader, src, ehs);
            }
        } finally {
            // Flushing in finally writes out what the serializer buffered even when parsing
            // throws.
            ehs.flush();
        }
    }

	/**
	 * Inner class <CODE>Test</CODE> contains tests for various
	 * classes of parser.
	 */

    public static class Test extends TestSuite {
        public static void main(String[] args) {
            // When -debug is the only argument, the static debugmode is set before suite() builds
            // the tests, so every test writes .parsed dump files instead of checking results.
            if (args.length == 1 && args[0].equals("-debug")){
                debugmode = true;
            }
   			TestRunner.run(suite());
        }

        /**
         * Returns one suite holding a child suite per test data file, an inheritance suite with
         * one test per line of props.txt, and a single marker test. Setup failures are printed
         * rather than thrown, so the suite is still returned and its tests run with whatever state
         * was set, such as a null template or conf.
         */
        public static junit.framework.Test suite() {
        	
            /* ================================================================================ */
            /* strings used for specifying test data files, test names and so on...		    */

            /* these strings used for name of properties file and name of property attribute	    */

            final String MARGIN = "margin.xml";
            final String PADDING = "padding.xml";    	
            final String BORDER = "border.xml";
            final String PAGEBREAK = "pagebreak.xml";
            final String WHITESPACE = "whitespace.xml";
            final String FONT = "font.xml";    	
            final String BACKGROUND = "background.xml";
            final String EXPRESSIONS = "expressions.xml";    	
            final String COMPOSITE = "composite.xml";
            final String SHORTHANDS = "shorthands.xml";    	
   

            ////////////////////////////////////////////////////////////////////////////////////
            /* now we building a test suite, from already defined tests and/or suites ...      */
            ////////////////////////////////////////////////////////////////////////////////////

            /* ready key-value hashtable to use properly formed TestSuite names later */
            SAXStorage template = null;
            Vector attributes = null;
            TestSuite childSuite    = null;
            // Maps each test data file to the display name of its child suite; the loop below
            // enumerates these keys, so adding an entry here adds a suite.
            Hashtable suitesNames = new Hashtable();
            suitesNames.put (MARGIN, "Margin shorthand TestSuite");
            suitesNames.put (PADDING, "Padding shorthand TestSuite");
            suitesNames.put (BORDER, "Border shorthands TestSuite");
            suitesNames.put (PAGEBREAK, "Page-break shorthands TestSuite");
            suitesNames.put (WHITESPACE, "White-space shorthand TestSuite");
            suitesNames.put (FONT, "Font shorthand TestSuite");
            suitesNames.put (BACKGROUND, "Background shorthand TestSuite");
            suitesNames.put (EXPRESSIONS, "Basic expressions TestSuite");
            suitesNames.put (COMPOSITE, "Composite properties TestSuite");
            suitesNames.put (SHORTHANDS, "Basic shorthands TestSuite");
            TestSuite suite = new TestSuite("Parser TestSuite");
            /* lets go through above hashtable and generate all suites...  */
            try {
                // initParser must come first: it creates the static reader that parseTemplate and
                // parseAttributes use, and it fills defaults.
                initParser();
                template = parseTemplate("testing.fo");
            } catch (Exception e) {
                System.out.println ("Error during setup! " + e);
            }
                try {
                    // Stored in the static conf field and used by every test that builds a Parser;
                    // it stays null if construction fails.
                    conf = new Conf();
                } catch (ConfigurationException cfge) {
                    System.out.println ("Configuration problems while initializing parser" + cfge);
                }
            for (Enumeration keys = suitesNames.keys(); keys.hasMoreElements(); ) {
                String file = (String)keys.nextElement();
                
            ////////////////////////////////////////////////////////////////////////////////////////////
            ////////////////////////////////// parsing test data files /////////////////////////////////

                try {
                    // A file that fails to parse yields an empty vector, so its child suite is
                    // still added, with no tests.
                    attributes = parseAttributes (file);
                } catch (Exception e) {
                    System.out.println ("Error during parsing test data! File: " + file + e);
                    attributes = new Vector();
                }

            ////////////////////////////////////////////////////////////////////////////////////////////
            ////////////////////////////////////////////////////////////////////////////////////////////

                childSuite = new TestSuite ((String)suitesNames.get(file));
                for (int i = 0; i < attributes.size(); i++) {
                    TestAttribute attr = (TestAttribute)attributes.elementAt(i);
                    // A test's name is the attribute name plus its index in the file, so an
                    // attribute named margin at index 3 becomes margin#3, which keeps repeated
                    // names apart.
                    ParserAttributesTest pat = new ParserAttributesTest (attr.name + "#" + i);
                    pat.debugmode = debugmode;
                    pat.defaults = defaults;
                    pat.attr = attr;
                    // All tests share the same defaults table and the same template object.
                    pat.template = template;
                    childSuite.addTest (pat);
                }

                suite.addTest(childSuite);
            }

            //////////////////////////////////////////////////////////////////////////////////////////////////////
            ////////////////////////////////// testing properties inheritance ////////////////////////////////////
            StringBuffer xmlsource = new StringBuffer();
            Vector props = null;
            TestSuite suite2 = new TestSuite ("Parser Inheritance TestSuite");
            props = new Vector();
            String a[];
            String tmp;
            try {
                // testing.fo is read into one string; readLine drops the line breaks, so lines are
                // joined directly. Each inheritance test then edits its own copy.
                BufferedReader br = new BufferedReader(new InputStreamReader(ClassLoader.getSystemResourceAsStream("com/ixrivia/xep/pre/TEST_DATA/testing.fo")));
                String s;
                while ((s = br.readLine()) != null) {
                    xmlsource.append(s);
                }
                br.close();
                br = new BufferedReader(new InputStreamReader(ClassLoader.getSystemResourceAsStream("com/ixrivia/xep/pre/TEST_DATA/props.txt")));
                String line;
                while ((line = br.readLine()) != null) {
                    // Each line is split at its first two spaces. The first token is the property
                    // name, the second is the inherited flag, and the rest is the value, so
                    // "font-size no 12pt" gives font-size, no, 12pt. A line with fewer than two
                    // spaces throws from substring, which stops reading at that line but keeps the
                    // entries already added.
                    a = new String[3];
                    tmp = line.substring(line.indexOf(" ") + 1);
                    a[0] = line.substring(0, line.indexOf(" "));
                    a[1] = tmp.substring(tmp.indexOf(" ") + 1);
                    a[2] = tmp.substring(0, tmp.indexOf(" "));
                    props.add(a);
                }
                br.close();
            } catch (Exception e) {
                System.out.println ("Error! Can't find properties! " + e);
            }

            String[] nameval = null;
            for (int i = 0; i < props.size(); i++) {
                nameval = (String[])props.elementAt(i);
                String xml = xmlsource.toString();
                // Inserts name="value" just after the root tag name. indexOf("<fo:root") + 9 skips
                // the 8 characters of <fo:root plus the one after it, so "<fo:root xmlns:fo=..."
                // becomes "<fo:root font-size="12pt" xmlns:fo=...". This needs exactly one
                // whitespace character after the tag name.
                xml = xml.substring(0, xml.indexOf("<fo:root") + 9) + nameval[0] + "=\"" + nameval[1] + "\" " + xml.substring(xml.indexOf("<fo:root") + 9);
                ParserInheritanceTest pit = new ParserInheritanceTest (nameval[0]);
                pit.debugmode = debugmode;
                pit.xml = xml;
                pit.name = nameval[0];
                pit.value = nameval[1];
                pit.inherited = nameval[2];
                suite2.addTest (pit);
            }
            suite.addTest(suite2);
   
   
            ////////////////////////////////////////////////////////////////////////////////////////////////////////
            /////////////////////////// testing ability to put markers inside elements /////////////////////////////
            

            ParserMarkerTest pmt = new ParserMarkerTest("Parser Marker Test");
            pmt.debugmode = debugmode;
            suite.addTest (pmt);
            return suite;
        }
        
        /**
         * debugmode is copied into each test when the test is created, so changing it later has no
         * effect on tests already built.
         */
        static boolean debugmode = false;

        static Conf conf = null;

        /* XMLReader used to parse test data and template files */
        static XMLReader reader = null;

        /* Values of default properties */
        static Hashtable defaults = null;

        /**
        * Initialization method. Creates XMLReader, parses property values and initializes container of default values
        */
        static void initParser() throws SAXException, ParserConfigurationException, IOException {
                                 
            /* we have to set SAX driver if it's not already set */
            if (User.getProperty("org.xml.sax.driver") == null) {
                // The SAX driver is set only when the property is absent, so a driver already
                // chosen is kept.
                Properties p = User.getProperties();
                p.put ("org.xml.sax.driver", "com.icl.saxon.aelfred.SAXDriver");
                User.setProperties(p);
            }

            // Create the XMLReader
            reader = org.xml.sax.helpers.XMLReaderFactory.createXMLReader();

            /* let's parse default value file and store values into container */
            Vector defs = parseAttributes("defaults.xml");
            
            // Maps each property name in defaults.xml to its default value. Attribute tests use it
            // to accept a missing property whose expected value is the default, and the
            // inheritance handler uses it to ignore default border widths.
            defaults = new Hashtable();
            for (int i = 0; i < defs.size(); i++) {
                TestAttribute attr = (TestAttribute)defs.elementAt(i);
                defaults.put (attr.name, attr.value);
            }
        }

        /**
         * Parses included template
         * 
         * @param templateFilename name of XML-template 
         * @throws SAXException if parsing problems occurs
         */
        static SAXStorage parseTemplate (String templateFilename) throws SAXException, IOException {
            // Records the template's events; the storage then serves as the parent reader of
            // MyXMLFilter, so each attribute test runs on the same stored document without
            // reparsing the file.
            SAXStorage template = new SAXStorage();
            reader.setContentHandler(template);
            reader.parse (new InputSource(ClassLoader.getSystemResourceAsStream ("com/ixrivia/xep/pre/TEST_DATA/" + templateFilename)));
            return template;
        }

        static Vector parseAttributes (String attrsFilename) throws SAXException, IOException {

            /* this case parses given atribute file, storing all info into a vector */
            MyContentHandler mch = new MyContentHandler();
            // Each call installs a fresh handler on the shared static reader, so parses through it
            // must not overlap.
            reader.setContentHandler(mch);
            reader.parse (new InputSource(ClassLoader.getSystemResourceAsStream ("com/ixrivia/xep/pre/TEST_DATA/" + attrsFilename)));
            return mch.attributes;
        }

        /**
         * Simple content handler builds a vector of attributes after
         * parsing a test data file.
         * Every "attribute" element in test data file gives name, value and
         * target element of a tested attribute, and every "property" element
         * within an "attribute" element gives an expected property for it.
         */
        static class MyContentHandler extends DefaultHandler {
    	   /**
    	    * Holds one TestAttribute for each attribute element, in document order.
    	    */
    	   Vector attributes = new Vector();
            TestAttribute attr = null;

            // Parse events

            public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
                if (localName.equals("attribute")) {
                    attr = new TestAttribute();
                    attr.name = attributes.getValue("name");
                    attr.value = attributes.getValue("value");
                    attr.element = attributes.getValue("element");
                } else if (localName.equals("property")) {
                    // A property element is attached to the attribute element opened most
                    // recently.
                    attr.props.add(new String[]{attributes.getValue("name"), attributes.getValue("value")});
                }
            }
            public void endElement (String uri, String localName, String qName) throws SAXException {
                if (localName.equals("attribute")) {
                    // The attribute is stored only when its element closes, so all nested
                    // properties are already attached.
                    attributes.add(attr);
                }
            }
    }

    /**
     * Helper class. Binds name, value and vector of attached properties to structure.
     * Added "props" vector is used for attributes having attached properties.
     * Additional "props" vector has form like this: <[propertyName1, propertyValue1],...>
     */
    static class TestAttribute {

        String name;
        String value;
        String element="";
        /**
         * Each entry is a two-element array holding the expected property name and value.
         */
        Vector props;

        TestAttribute() {
            value = "";
            name = "";
            props = new Vector();
        }
    }
    /**
        * Inner class <CODE>ParserAttributesTest</CODE> represents
        * a JUnit test case dealing with testing of parsing attributes functionality.
        */
        static class ParserAttributesTest extends TestCase {
 
        /**
         * These fields are set by suite before the test runs.
         */
        Hashtable defaults = null;
        boolean debugmode = false;
        SAXStorage template = null;
        TestAttribute attr = null;
            String testName=null;
            ParserAttributesTest (String name) {
                super(name);
                testName=name;
            }
            /**
             * JUnit calls runTest, which here always runs testAttributes whatever the name, since
             * names like margin#3 are not method names.
             */
            public void runTest() {
                testAttributes();
            }
            public void testAttributes () {
                MyElementHandler meh = new MyElementHandler();
                // The filter sits between the stored template and the parser and adds the
                // attribute under test; the handler then checks the properties that come out.
                MyXMLFilter mxf = new MyXMLFilter(this);
    	        mxf.attr = attr;
        	    meh.attr = attr;
                mxf.setParent (template);
    	        Parser parser = null;
                try {
                    // Each test gets a new Session built from the shared conf, so no session state
                    // carries over between tests.
                    parser = new Parser(new Session(Test.conf));
                } catch (ConfigurationException cfge) {
                    System.out.println ("Configuration problems while initializing parser" + cfge);
                }
                try {
                if (debugmode) {
                       String filename=testName+".parsed";
                       // Everything up to and including the first colon is removed, so
                       // a:b#3.parsed becomes b#3.parsed.
                       if(filename.indexOf(":")!=-1){
                           filename=filename.substring(filename.indexOf(":")+1);
                       };
                       // In debug mode, the filtered template is first written out as XML to a
                       // -source file and then parsed again into a .parsed dump. Nothing is
                       // checked in this mode.
                       Serializer ser = new Serializer(filename+"-source");
                       mxf.setContentHandler(ser);
                       mxf.parse(new NullSource());
                       java.io.BufferedOutputStream bos = new java.io.BufferedOutputStream(new java.io.FileOutputStream(filename));
                       ElementHandlerSerializer ehs = new ElementHandlerSerializer(bos) ;
                            parser.parse(mxf, new NullSource(), ehs);
                    ehs.flush();
                    bos.close();
                } else {
                             // The filter is the reader here; NullSource is passed because the
                             // content comes from the template set as the filter's parent.
                             parser.parse(mxf, new NullSource(), meh);
                         }
                } catch (Exception e) {
    		        System.out.println ("Error while parsing " + e);
        	        e.printStackTrace(System.out);
                    // Any exception during parsing, including one from a failed Parser
                    // construction, fails the test.
                    Assert.fail ("Error while parsing " + e);
                }
            }

            /**
             * This helper filter is intended to bypass some limitations of using SAXStorage
             * as a constructed SAXEvent generator. It stores some parsed source file
             * and sends it by parts to processing pipeline with ability of adding some new
             * attributes to elements with given names and processing them like a normal SAX events.
             * <P>Here it is used to insert new property.
             */
            static class MyXMLFilter extends XMLFilterImpl {

                TestAttribute attr;
                AttributesImpl newatts;
                private final ParserAttributesTest test;
    
                MyXMLFilter(ParserAttributesTest test)
                {
                    this.test=test;
                    attr = null;
                    newatts = null;
                }

                public void startElement (String uri, String localName, String qName, Attributes atts) throws SAXException {
        		      // Only elements whose local name equals attr.element are changed, and every
        		      // such element gets the attribute, not just the first.
        		      if (localName.equals (attr.element)) {
                    newatts = new AttributesImpl();
                        for (int i = 0; i < atts.getLength(); i++) {
                            // Copy all attributes except the "xmlns:" ones
                            String q = atts.getQName(i);
                            // Attributes whose qualified name starts with xmlns: are left out of
                            // the copy; a null qualified name is kept.
                            if (q==null || !q.startsWith("xmlns:"))
                            newatts.addAttribute(atts.getURI(i), atts.getLocalName(i), atts.getQName(i), atts.getType(i), atts.getValue(i));
                        }
    
                        // Add to the <...>../> tag the property we want to test now
                    newatts.addAttribute ("", attr.name, attr.name, "CDATA", attr.value);
    
                        // Replaces atts so the changed list is what goes downstream.
                        atts = newatts;
                    }
                super.startElement (uri, localName, qName, atts);
                }
            }

            /**
             * Element handler checking that the properties expected for the
             * tested attribute are present in the parser output.
             */
            class MyElementHandler implements ElementHandler {

                TestAttribute attr = null;
                /**
                 * Stays true until the first block start is seen, and that one element is passed
                 * over; when attr.element is block, only later blocks are checked.
                 */
                boolean scipflag = true;

                public MyElementHandler() {
                }

                public void endElement(short id)
                {
                }

                public void startElement(short id, AttList attlist)
                {
                    /* skip the 1st block element for testing purposes */
                    if (Elem.getName(id).equals("block") && scipflag)
                    {
                        scipflag = false;
                        return;
                    }
                    // Every element with the target name is checked against the full list of
                    // expected properties.
                    if (Elem.getName(id).equals (attr.element))
                    {
                        String sss = "\nElement: " + Elem.getName(id) + " Source attribute: " + attr.name + "=\"" + attr.value + "\"\n";
                        sss = sss + "Properties found: " + attlist.toString() + "\n";
                        sss = sss + "Expected properties:\n ";
                        for (int i = 0; i < attr.props.size(); i++) {
                            String[] nameval = (String[])attr.props.elementAt(i);
                            sss = sss + nameval[0] + "=\"" + nameval[1] + "\";\n ";
                            try {
                                // Attn.byName throws ParserException for an unknown name, which
                                // fails the test.
                                Attn attn = Attn.byName(nameval[0]);
                                if (attlist.containsKey(attn)) {
                                    // background-image values are compared as canonical file
                                    // paths, so a relative and an absolute spelling of the same
                                    // file match.
                                    if (nameval[0].equals("background-image")) {
                                        String s1 = nameval[1];
                                        String s2 = attlist.get(attn).toString();
                                        File f1 = new File (s1);
                                        File f2 = new File (s2);
                                        try {
                                            s1 = f1.getCanonicalPath();
                                            s2 = f2.getCanonicalPath();
                                        } catch (Exception e) {Assert.fail("Can't calculate canonical path...");}
                                        Assert.assertEquals("Property " + nameval[0] + " corresponding to attribute " + attr.name + "=" + attr.value + " found in output, but has wrong value.\n", s1, s2);
                                    } else {
                                        Assert.assertEquals("Property " + nameval[0] + " corresponding to attribute " + attr.name + "=" + attr.value + " found in output, but has wrong value.\n", nameval[1], attlist.get(attn).toString());
                                    }
                                } else {
                                    // A missing property passes only when defaults holds exactly
                                    // the expected value. Otherwise the failure text includes sss,
                                    // which lists the properties found and those expected so far.
                                    if (defaults.get(nameval[0]) != null && defaults.get(nameval[0]).equals(nameval[1])) {
                                        // missing property has its default value
                                    } else {
                                        Assert.fail("Property " + nameval[0] + " (value " + nameval[1] + ") corresponding to attribute " + attr.name + "=" + attr.value + " wasn't found in output." + sss + "\n");
                                    }
                                }
                            } catch (ParserException pe) {
                                Assert.fail("Invalid attribute name! " + pe);
                            }
                        }
                    }
                }
            }
        }

    /**
        * Inner class <CODE>ParserInheritanceTest</CODE> represents
        * a JUnit test case dealing with testing of properties inheritance in parser.
        * The property name, its value and whether it is "inherited"
        * ("yes" or "no") are set in fields before the test is run.
        */
        static class ParserInheritanceTest extends TestCase {

            boolean debugmode = false;
  
            /**
             * xml, name, value and inherited are set by suite before the run; inherited is
             * compared with "yes" and "no".
             */
            String xml = null;
            String name = null;
            String value = null;
            String inherited = null;

            ParserInheritanceTest (String name) {
                super(name);
            }
            public void runTest() {
                testInheritance();
            }
            public void testInheritance() {
    	        Parser parser = null;
                String message = "";
                InputSource src = new com.ixrivia.sax.InputSource(new StringReader(xml));
                try {
                    // Gives the in-memory document a base URL for the current directory, which
                    // becomes the system id of the handler chain. A failure here is printed, and
                    // parsing goes on without it.
                    src.setSystemId(URLUtil.toURL(new File(".")).toExternalForm());
                } catch (Exception e) { System.out.println("Cannot set source document SystemID " + e); }
                InheritanceElementHandler ieh = new InheritanceElementHandler();
                ieh.name = name;
                ieh.val  = value;
               try {
                    parser = new Parser(new Session(Test.conf));
                    if (debugmode) {
                        System.err.println("Dumping parsed file to " + name + ".parsed");
                        java.io.FileOutputStream outfile = new java.io.FileOutputStream(name + ".parsed");
                        java.io.BufferedOutputStream bos = new java.io.BufferedOutputStream(outfile);
    	                ElementHandlerSerializer ehs = new ElementHandlerSerializer(bos);
    	                // Each parse gets a new reader from the standard SAX factory instead of
    	                // the shared static one.
    	                parser.parse (org.xml.sax.helpers.XMLReaderFactory.createXMLReader(), src, ehs);
    	                ehs.flush();
    	                bos.flush();
    	                outfile.close();
                    } else {
                        parser.parse (org.xml.sax.helpers.XMLReaderFactory.createXMLReader(), src, ieh);
                    }
                } catch (Exception e) {
                    // Parse errors are printed but do not fail the test; the outcome depends only
                    // on found, checked below.
                    System.out.println ("Error while parsing " + e);
                    e.printStackTrace(System.err);
                }
                // Debug runs only dump output and skip both checks. Otherwise, found with "no"
                // fails and not found with "yes" fails; any other combination passes.
                if (!debugmode) {
                    if (ieh.found && inherited.equals("no")) {
                        Assert.fail ("Extra inheritance error! Property " + name + " was inherited, but it violates the spec!");
                    }
                    if (!ieh.found && inherited.equals("yes")) {
                        Assert.fail ("Missing inheritance error! Property " + name + " was not inherited, but it must be inherited according to spec!");
                    }
                }
                Assert.assertTrue(true);
            }
            class InheritanceElementHandler implements ElementHandler {
                String name = null;
                String val = null;
                /**
                 * Set true by any element that carries a matching property, and never reset.
                 */
                boolean found = false;

                public InheritanceElementHandler() {
                }
                public void endElement(short id) {
                }
                public void startElement(short id, AttList attlist)
                {
                    Attn n;
                    for (Enumeration e = attlist.keys(); e.hasMoreElements(); ) {
                        n = (Attn)e.nextElement();
                        // These names are ignored on every element, and media-usage is ignored on
                        // root only, so they never count as evidence of inheritance.
                        if (n.name.equals("table-omit-footer-at-break") ||
                            n.name.equals("column-number") ||
                            n.name.equals("float") ||
                            n.name.equals("number-columns-spanned") ||
                            n.name.equals("number-rows-spanned") ||
                            n.name.equals("src") ||
                            (Elem.getName(id).equals("root") && n.name.equals("media-usage"))
                        ) {
                            continue;
                        }

                        // Matches the property itself or any component named with a dot suffix, so
                        // space-before matches space-before.optimum.
                        if (n.name.equals(name) || n.name.startsWith(name+"."))
                        {
                            /* the following block corrects artefact of border shorthand */
                            if (n.name.startsWith("border-") && n.name.endsWith("-width.length") && Test.defaults.get(n.name) != null && Test.defaults.get(n.name).equals(attlist.get(n).toString()))
                            {
                                continue;
                            }
                            else if (n.name.equals("content-type") && Elem.getName(id).equals("external-graphic") && !attlist.get(n).toString().equals(val)) {
                                continue;
                            } else {
                                found = true;
                            }
                        }
                    }
                }
            }
        }
        static class ParserMarkerTest extends TestCase {

            StringBuffer xmlsource = new StringBuffer();
            Vector objs = null;
            boolean debugmode = false;
  
            ParserMarkerTest (String name) {
                super(name);
            }
            public void runTest() {
                testMarker();
            }
            protected void setUp() 
            {
                // Reads marker-locations.fo as one string without line breaks and
                // marker-locations.txt as one element name per line. Read errors are printed and
                // leave whatever was read so far.
                objs = new Vector();
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(ClassLoader.getSystemResourceAsStream("com/ixrivia/xep/pre/TEST_DATA/marker-locations.fo")));
                    String s;
                    while ((s = br.readLine()) != null) {
                        xmlsource.append(s);
                    }
                    br.close();
                    br = new BufferedReader(new InputStreamReader(ClassLoader.getSystemResourceAsStream("com/ixrivia/xep/pre/TEST_DATA/marker-locations.txt")));
                    String line;
                    while ((line = br.readLine()) != null) {
                        objs.add(line);
                    }
                    br.close();
                } catch (Exception e) {
                    System.out.println("Error while reading source..." + e);
                }
            }
            public void testMarker() {
                String nameval = null;
    	        Parser parser = null;
                String message = "";
                int j1 = 0;
                int j2 = 0;
                int j3 = 0;
                for (int i = 0; i < objs.size(); i++) {
                    nameval = (String)objs.elementAt(i);
                    // Puts a marker right after the opening tag of the first element with that
                    // name inside the flow. For example, with the flow at 100, "<fo:block" 20
                    // characters later and ">" 9 characters after that, the marker goes in at
                    // index 130.
                    j1 = xmlsource.toString().indexOf("<fo:flow");
                    j2 = xmlsource.substring(j1).indexOf("<fo:" + nameval);
                    j3 = xmlsource.substring(j1 + j2).indexOf(">");
                    String xml = xmlsource.substring(0,j1 + j2 + j3 + 1) + "<fo:marker marker-class-name=\"test\">Test</fo:marker>" + xmlsource.substring(j1 + j2 + j3 + 1);
                    InputSource src = new com.ixrivia.sax.InputSource(new StringReader(xml));
                    MyElementHandler meh = new MyElementHandler();
                    meh.name = nameval;
                    try {
                        parser = new Parser(new Session(Test.conf));
                        if (debugmode) {
                            java.io.BufferedOutputStream bos = new java.io.BufferedOutputStream(new java.io.FileOutputStream(nameval + ".parsed"));
                            ElementHandlerSerializer ehs = new ElementHandlerSerializer(bos);
                            parser.parse (reader, src, ehs);
	        	        ehs.flush();
                            bos.close();
                        } else {
                            // Uses the shared static reader from Test, which initParser created.
                            parser.parse (reader, src, meh);
                        }
                    } catch (Exception e) {
                        // On an exception, meh.found stays false, so the element is reported as
                        // not supporting markers.
                        System.out.println ("Error while parsing " + e);
                    }
                    if (!debugmode) {
                        if (!meh.found) {
                            // Failures are collected so that one assertion at the end lists every
                            // element that failed.
                            message +=  "\nError! Element fo:" + meh.name + " doesn't support markers...";
                        }
                    }
                }
                if (!message.equals("")) {
                    Assert.fail(message);
                }
                Assert.assertTrue(true);
            }
            class MyElementHandler implements ElementHandler {

                String name = null;
                boolean found = false;

                public MyElementHandler() 
                {
                }
                public void endElement(short id){
                }
                public void startElement(short id, AttList attlist)
                {
                    // Any marker start anywhere in the document sets found, whichever element it
                    // sits inside.
                    if (Elem.getName(id).equals("marker")) {
                        found = true;
                    }
                }
            }
        }
    }
}
