package com.ixrivia.xep;

import com.ixrivia.sax.CarbonCopyParser;
import com.ixrivia.sax.DOMWalker;
import com.ixrivia.sax.NullSource;
import com.ixrivia.sax.SAXStorage;
import com.ixrivia.sax.XMLDataCache;
import com.ixrivia.sax.XMLPlayer;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.Args;
import com.ixrivia.util.Compat;
import com.ixrivia.util.List;
import com.ixrivia.xep.cmp.FO;
import com.ixrivia.xep.cmp.Font;
import com.ixrivia.xep.cmp.ImageFactory;
import com.ixrivia.xep.cmp.RootHandler;
import com.ixrivia.xep.fmt.BkMaker;
import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.gen.SAX;
import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.EventLogger;
import com.ixrivia.xep.lib.ImageCache;
import com.ixrivia.xep.lib.LicenseException;
import com.ixrivia.xep.pre.Parser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Renders XSL FO documents. The input may be given as a SAX source, a DOM
 * tree or a stream of SAX events; the output is passed to a ContentHandler,
 * usually an output producer derived from <code>H4base</code>.
 * <p>
 * Call <code>init()</code> once before rendering.
 * <p>
 * If <code>Conf.VALIDATE</code> is set, the input is validated first; with
 * <code>Conf.DISCARD_IF_NOT_VALID</code> set, an invalid input is not
 * rendered.
 * <p>
 * Command-line use of this class is deprecated; use
 * <code>com.ixrivia.xep.XSLDriver</code> instead.
 */
public
class Driver {

    /**
     * Set only after every init call below has returned, so if any of them throws, the flag stays
     * false and the next init() call runs the whole sequence again.
     */
    private static boolean initialized = false;

    /**
     * Exit code for normal termination.
     */
    public static final short EC_OK = 0;

    /**
     * Exit code for termination on error.
     */
    public static final short EC_ERROR = 1;

    /**
     * One handler shared by all validations; it keeps no state of its own and only forwards each
     * message to the current logger.
     */
    private static ValidationEventHandler valHandler = new ValHandler();

    // one-time initialization
    public static synchronized void init() {
        // The method is synchronized, so concurrent first callers cannot run the initialization
        // sequence twice.
        if (!initialized) {
            try {
                // Finalizers remove temporary files, so they are requested to run at exit; a
                // security manager may refuse this, and that only produces a warning while
                // initialization goes on.
                System.runFinalizersOnExit(true);
            } catch (SecurityException e) {
                Conf.err.println("warning: due to security restrictions finalizers will not be called on exit. Removing temporary files depends on finalizers, thus the temporary directory may not be clean upon termination.");
            }
            Conf.init();
            Parser.init();
            Font.init();
            RootHandler.init();
            ImageFactory.init();
            initialized = true;
        }
    }

    /**
     * Parses the input into fo. The system-id event is logged only when the source has one.
     */
    private static void compile_tree(XMLReader parser, InputSource in, FO fo) throws SAXException, IOException {
        EventLogger logger = EventLogger.logger();
        if (in.getSystemId() != null) {
            logger.event("system-id", in.getSystemId());
        }
        logger.info("\n");
        logger.openState("compile");
        Parser pre = new Parser();
        pre.setParser(parser);
        pre.parse(in, fo);
        parser = null;
        logger.closeState("compile");
    }

    /**
     * Formats, then generates. The masters and sequences of fo are cleared as soon as layout is
     * built so they can be collected during generation; fo must not be formatted again after this
     * call.
     */
    private static void process_tree(FO fo, ContentHandler saxout
    ) {
        EventLogger logger = EventLogger.logger();
        logger.info("\n");
        logger.openState("format");
        List layout = (new BkMaker(fo.sequences, fo.outline)).mkBook();
        fo.masters = null; // GC
        fo.sequences = null; // GC
        logger.closeState("format");
        logger.info("\n");
        logger.openState("generate");
        // Only H4base producers report a format name; other handlers get no output-format event.
        if (saxout instanceof H4base) {
            logger.event("output-format", ((H4base)saxout).outFormat());
        }
        SAX saxin = new SAX(layout, fo.metainfo, fo.outline, fo.pilist);
        saxin.setContentHandler(saxout);
        saxin.traverse();
        logger.closeState("generate");
        layout = null;
        fo = null;
        saxin = null;
        saxout = null; // GC
    }

    /**
     * Render XSL FO document represented by an input SAX data stream.
     * Output data stream is represented by a ContentHandler implementation.
     * @param in XML source given to SAX parser.
     * @param out ContentHandler that receives the rendered output.
     * @throws SAXException on parsing or rendering errors.
     * @throws IOException on I/O errors.
     */
    public static void render(InputSource in, ContentHandler out) throws SAXException, IOException {
        // Each call gets a new reader from the factory.
        render(XMLReaderFactory.createXMLReader(), in, out);
    }

    /**
     * Render XSL FO document read by the given parser, validating it first
     * if validation is turned on.
     * @param parser SAX parser used to parse input XSL FO document.
     * @param in XML source given to SAX parser.
     * @param out ContentHandler that receives the rendered output.
     * @throws SAXException on parsing or rendering errors.
     * @throws IOException on I/O errors.
     */
    public static void render(XMLReader parser, InputSource in, ContentHandler out) throws SAXException, IOException {
        EventLogger logger = EventLogger.logger();
        logger.openDocument();
        int warnings = 0;
        int errors = 0;
        SAXStorage cc = null;
        String sid = in.getSystemId();
        // This fills in the caller's InputSource. A source without a system id gets one under
        // Conf.BASE, which is then used in messages and in the discard exception.
        if (sid == null) {
            in.setSystemId(sid = getDefaultSystemId("SAX.source"));
        }
        if (Conf.VALIDATE) {
            Validator validator = null;
            logger.openState("validate");
            validator = null;
            // If the validator cannot be built, validation is skipped for this document only;
            // errors stays 0, so the document is never discarded on this path.
            try {
                validator = new Validator();
                validator.setValidationEventHandler(valHandler);
            } catch (Exception e) {
                logger.error("Cannot initialize validator: " + getMessage(e) + ". Validation is turned off");
                validator = null;
            }
            if (validator != null) {
                // An XMLPlayer is passed on to compiling as it is. Any other reader has its events
                // copied while validating, and compiling then reads that copy instead of parsing
                // the input a second time.
                if (parser instanceof XMLPlayer) {
                    validator.validate(parser, in);
                } else {
                    CarbonCopyParser ccparser = new CarbonCopyParser(parser);
                    validator.validate(ccparser, in);
                    cc = ccparser.getCC();
                }
                warnings = validator.getWarningCount();
                errors = validator.getErrorCount();
                String result = "OK";
                // For example, 2 errors and 1 warning give "total: 2 errors, 1 warning"; no errors
                // and no warnings give "OK".
                if (errors > 0 || warnings > 0) {
                    result = "total: ";
                    if (errors > 0) {
                        result += "" + errors + " error";
                        if (errors > 1) result += "s";
                        if (warnings > 0) {
                            result += ", ";
                        }
                    }
                    if (warnings > 0) {
                        result += "" + warnings + " warning";
                        if (warnings > 1) result += "s";
                    }
                }
                logger.event("validation", result);
                logger.closeState("validate");
                logger.info("\n");
            }
        }
        // Warnings never cause discarding; only errors do, and only when DISCARD_IF_NOT_VALID is
        // set. With validation off, errors is 0 here.
        if (errors != 0 && Conf.DISCARD_IF_NOT_VALID) {
            throw new ValidationException("Invalid XSL FO source '" + sid + "': " + errors + " error(s) found");
        }
        FO fo = new FO();
        if (cc == null) {
            compile_tree(parser, in, fo);
        } else {
            // The events come from the stored copy, so this source only carries the system id.
            compile_tree(cc, new NullSource(sid), fo);
        }
        process_tree(fo, out);
        logger.closeDocument();
    }

    /**
     * Static DOM tree render. Output is represented by a ContentHandler
     * implementation.
     * @param root DOM document to be rendered.
     * @param out ContentHandler that receives the rendered output.
     * @throws SAXException if the document is null, or on rendering errors.
     * @throws IOException on I/O errors.
     */
    public static void render(Document root, ContentHandler out) throws SAXException, IOException {
        if (root == null) {
            throw new SAXException("Null DOM tree: nothing to render");
        }
        render(root.getDocumentElement(), out);
    }

    /**
     * Static DOM tree render. Output is represented by a ContentHandler
     * implementation.
     * @param root root element of the DOM document to be rendered.
     * @param out ContentHandler that receives the rendered output.
     * @throws SAXException on rendering errors.
     * @throws IOException on I/O errors.
     */
    public static void render(Element root, ContentHandler out) throws SAXException, IOException {
        // A DOM tree has no system id, so "DOM.source" under Conf.BASE is used.
        DOMWalker walker = new DOMWalker(root);
        String sid = getDefaultSystemId("DOM.source");
        InputSource in = new NullSource(sid);
        render(walker, in, out);
    }

    /**
     * Post-rendering cleanup: releases the XML data and image caches.
     */
    public static void cleanup() {
        // main calls this after every input file, whether or not rendering succeeded.
        XMLDataCache.release();
        ImageCache.release();
    }

    /**
     * Adds a slash only when BASE lacks a trailing one; for example "file:/doc" and "file:/doc/"
     * both give "file:/doc/DOM.source".
     */
    public static String getDefaultSystemId(String subsid) {
        String defsid = Conf.BASE;
        if (!defsid.endsWith("/")) {
            defsid += "/";
        }
        defsid += subsid;
        return defsid;
    }

    /**
     * This method returns an instance of ContentHandler that stores the
     * incoming SAX events and renders them when the document ends.
     * @param systemId the system-id of document.
     * @param out ContentHandler that receives the rendered output.
     * @return an instance of ContentHandler.
     */
    public static ContentHandler createContentHandler(String systemId, ContentHandler out) {
        return new ContentHandlerDriver(systemId, out);
    }

    /**
     * Stores every incoming event and renders only at endDocument, passing itself as the reader.
     * Output therefore starts only after the whole input has arrived, and the full document is
     * held in memory until then.
     */
    static class ContentHandlerDriver extends SAXStorage {
        private ContentHandler backend = null;
        private String systemId = null;

        ContentHandlerDriver(String systemId, ContentHandler out) {
            this.systemId = systemId;
            backend = out;
        }

        /**
         * Overrides org.xml.sax.ContentHandler.endDocument method: renders
         * the stored document.
         */
        public void endDocument() throws SAXException {
            super.endDocument();
            try {
                // endDocument may throw only SAXException, so any exception from rendering, a
                // SAXException included, is wrapped in a new SAXException.
                render(this, new NullSource(systemId), backend);
            } catch (Exception e) {
                throw new SAXException(e);
            }
        }
    }

    private static void log(Exception e, EventLogger logger) {
        logger.error(e.getMessage());
    }

    private static String getMessage(Exception e) {
        return e.getMessage();
    }

    /**
     * Render XSL FO files given on the command line.
     * <p>
     * Example:
     *  <code>
     *  com.ixrivia.xep.Driver options hello.xml
     *  </code>
     *  <p>
     *  This is now deprecated in favor of XSLDriver, use
     *  <code>
     *  <pre>
     *  com.ixrivia.xep.XSLDriver -help
     *  </pre>
     *  for more information or see documentation</code>
     */

    public static void main(String[] argv) {
        Conf.err.println("\nCommand-line use of com.ixrivia.xep.Driver is deprecated.\nUse com.ixrivia.xep.XSLDriver instead.\nConsult documentation or execute\n\n\tcom.renderx.xep.XSLDriver -help\n\nfor more information\n");
        Args args = new Args(argv);
        // Only "version" is recognized; any other switch is reported and skipped, and it never
        // stops the run.
        for (Enumeration e = args.switches.elements(); e.hasMoreElements(); ) {
            String opt = (String)e.nextElement();
            if (opt.equals("version")) {
                Conf.err.println("XEP 3.3.1 Trial");
            } else {
                Conf.err.println("unrecognized option " + opt + ", skipping");
            }
        }
        Properties props = System.getProperties();
        // Each option becomes a system property; a key "x" is stored as "com.ixrivia.xep.x" unless
        // it already has that prefix. This is done before init() is called.
        for (Enumeration e = args.options.keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            String value = (String)args.options.get(key);
            if (!key.startsWith("com.ixrivia.xep.")) {
                key = "com.ixrivia.xep." + key;
            }
            props.put(key, value);
        }
        System.setProperties(props);

        try {
            init();
        } catch (LicenseException e) {
            Conf.err.println("Exiting: " + getMessage(e));
            System.exit(EC_ERROR);
        } catch (Exception e) {
            Conf.err.println(e.getMessage());
            System.exit(EC_ERROR);
        }
        EventLogger logger = EventLogger.logger();
        // verify that the output producer class can be instantiated
        Class producerClass = null;
        try {
            // The producer must extend H4base because one instance is created per file and cast to
            // it below. Its static init() is invoked once here, before any file is processed.
            producerClass = Class.forName(Conf.OUTPUT_PRODUCER);
            if (!H4base.class.isAssignableFrom(producerClass)) {
                logger.error("Output producer " + producerClass.getName() + " cannot be used in com.ixrivia.xep.Driver.main() because it is not a subclass of com.ixrivia.xep.gen.H4base");
                System.exit(EC_ERROR);
            }
            // initialize the output producer class
            Method meth = producerClass.getMethod("init", null);
            meth.invoke(null, null);
        } catch (ClassNotFoundException e) {
            logger.error("Output producer class " + Conf.OUTPUT_PRODUCER + " not found in the classpath; please check the configuration");
            System.exit(EC_ERROR);
        } catch (Exception e) {
            log(e, logger);
            System.exit(EC_ERROR);
        }
        // read data from input files
        for (Enumeration en = args.arguments.elements(); en.hasMoreElements(); ) {
            String arg = (String)en.nextElement();
            String fmtname = arg;
            // Only the last extension is replaced; for example "hello.fo" with outFormat "pdf" is
            // written as "hello.pdf", and a name without a dot has the extension appended.
            int idx = fmtname.lastIndexOf(".");
            if (idx != -1) {
                fmtname = fmtname.substring(0, idx);
            }
            String uristr = null;
            H4base fmt = null;
            InputSource in = null;
            try {
                File finp = new File(arg);
                if (!finp.exists()) {
                    logger.error("cannot open " + arg + ": file not found");
                    continue;
                }
                if (!finp.canRead()) {
                    logger.error("cannot open " + arg + ": file is not readable");
                    continue;
                }
                uristr = Compat.toURL(finp).toString();
            } catch (MalformedURLException e) {
                logger.error("cannot convert file name " + arg + " to URL: " + e.getMessage());
                continue;
            }
            // create an instance of the output producer
            try {
                // A new producer for each file, since each one writes its own output file.
                fmt = (H4base)producerClass.newInstance();
            } catch (InstantiationException e) {
                logger.error("Cannot create a new instance of the output producer class: " + getMessage(e));
                System.exit(EC_ERROR);
            } catch (Exception e) {
                log(e, logger);
                System.exit(EC_ERROR);
            }

            try {
                logger.event("input", arg);
                logger.info("\n");
                // output file name: input name with the producer's extension
                String fnout = fmtname + "." + fmt.outFormat();
                fmt.setOutFile(fnout);
                logger.event("output", fnout);
                logger.info("\n");
                // render
                in = new com.ixrivia.sax.InputSource(uristr);
                render(in, fmt);
            } catch (SAXException e) {
                logger.error(getMessage(e));
            } catch (IOException e) {
                logger.error(getMessage(e));
            } catch (Exception e) {
                log(e, logger);
            } finally {
                cleanup();
            }
        }
        Conf.err.println("\n-----\ndone");
        // Per-file errors are only logged, so the exit code here is EC_OK either way.
        System.exit(EC_OK);
    }

    private static final class ValHandler implements ValidationEventHandler {
        public void warning(String msg, String publicId, String systemId, int lineNo, int columnNo) {
            EventLogger.logger().warning(formatMessage(msg, publicId, systemId, lineNo, columnNo));
        }

        public void error(String msg, String publicId, String systemId, int lineNo, int columnNo) {
            EventLogger.logger().error(formatMessage(msg, publicId, systemId, lineNo, columnNo));
        }
        /**
         * A value of -1 means the line or column is unknown, and the column is shown only together
         * with a line. For example "a.fo: line 3, column 7: msg"; with no system id and no line,
         * the message is returned unchanged.
         */
        private String formatMessage(String msg, String publicId, String systemId, int lineNo, int columnNo) {
            String prefix = "";
            if (systemId != null) {
                prefix += systemId + ": ";
            }
            if (lineNo != -1) {
                prefix += "line " + lineNo;
                if (columnNo != -1) {
                    prefix += ", column " + columnNo;
                }
            }
            if (prefix.length() > 0) {
                prefix += ": ";
            }
            return prefix + msg;
        }
    }
}  // end of Driver
