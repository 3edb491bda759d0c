package com.ixrivia.xep;

import com.ixrivia.sax.DOMWalker;
import com.ixrivia.sax.NullSource;
import com.ixrivia.sax.SAXStorage;
import com.ixrivia.sax.XMLDataCache;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.Args;
import com.ixrivia.util.Compat;
import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.ConfigurationException;
import com.ixrivia.xep.lib.EventLogger;
import com.ixrivia.xep.lib.LicenseException;
import com.ixrivia.xep.lib.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.transform.sax.SAXSource;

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
 * If the option VALIDATE is set, the input is validated first; with
 * DISCARD_IF_NOT_VALID set, an invalid input is not rendered.
 * <p>
 * Command-line use of this class is deprecated; use
 * <code>com.ixrivia.xep.XSLDriver</code> instead.
 */
public
class Driver {

    /**
     * Set only after the formatter is built, so if that throws, the flag stays false and the
     * next init() call tries again.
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
     * The formatter that renders for every static method here; init() builds it from the
     * command line's options, the configuration and the com.ixrivia.xep.* system properties.
     */
    private static FormatterImpl formatter = null;

    /**
     * The options given on the command line, which the formatter takes before the configuration
     * file; the command lines keep them here with setOption.
     */
    public static final Properties options = new Properties();

    /**
     * Keeps the command-line option com.ixrivia.xep.<i>name</i> for the formatter. A name with a
     * further dot (net.port) or OUTPUT_PRODUCER, which the command lines read, is no formatter option.
     */
    public static void setOption(String key, String value) {
        String name = key.substring("com.ixrivia.xep.".length());
        if (name.indexOf('.') == -1 && !name.equals("OUTPUT_PRODUCER")) {
            options.put(name, value);
        }
    }

    // one-time initialization
    public static synchronized void init() throws ConfigurationException {
        // The method is synchronized, so concurrent first callers cannot run the initialization
        // sequence twice.
        if (!initialized) {
            formatter = new FormatterImpl(options, EventLogger.logger());
            initialized = true;
        }
    }

    /**
     * The output producer named by the option OUTPUT_PRODUCER (default H4PDF).
     */
    public static String getOutputProducer() {
        return Util.getStrProperty("com.ixrivia.xep.OUTPUT_PRODUCER", "com.ixrivia.xep.gen.backends.H4PDF");
    }

    /**
     * The format name of a producer, as the configuration's backend table knows it: a class
     * H4<i>name</i> gives <i>name</i> (H4PS gives PS, the old H4XML gives XML); a format name is
     * kept as it is.
     */
    public static String getOutputFormat(String producer) {
        String name = producer.substring(producer.lastIndexOf('.') + 1);
        return name.startsWith("H4") ? name.substring(2) : name;
    }

    /**
     * The class of the producer's format in the configuration's backend table: a producer outside
     * the table is not found.
     */
    public static Class getProducerClass(String producer) throws ClassNotFoundException {
        String className = Conf.getBackendClassName(getOutputFormat(producer));
        if (className == null) {
            throw new ClassNotFoundException(producer);
        }
        return Class.forName(className);
    }

    /**
     * A new output producer for the format, writing to out and logging to this thread's logger.
     */
    public static H4base createGenerator(OutputStream out, String format) throws ConfigurationException {
        return (H4base)formatter.createGenerator(new FOTarget(out, format), EventLogger.logger());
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
        // A source without a system id gets one under Conf.DEFAULT_SYSTEMID. Validation,
        // compiling, formatting and generation are the formatter's, logged to this thread's logger.
        if (in.getSystemId() == null) {
            in.setSystemId(getDefaultSystemId("SAX.source"));
        }
        formatter.render(new SAXSource(parser, in), out, EventLogger.logger());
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
        // A DOM tree has no system id, so "DOM.source" under Conf.DEFAULT_SYSTEMID is used.
        DOMWalker walker = new DOMWalker(root);
        String sid = getDefaultSystemId("DOM.source");
        InputSource in = new NullSource(sid);
        render(walker, in, out);
    }

    /**
     * Post-rendering cleanup: releases the XML data cache and the formatter's caches.
     */
    public static void cleanup() {
        // main calls this after every input file, whether or not rendering succeeded.
        XMLDataCache.release();
        if (formatter != null) {
            formatter.cleanup();
        }
    }

    /**
     * Adds a slash only when the base lacks a trailing one; for example "file:/doc" and "file:/doc/"
     * both give "file:/doc/DOM.source".
     */
    public static String getDefaultSystemId(String subsid) {
        String defsid = Conf.DEFAULT_SYSTEMID;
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
        System.err.println("\nCommand-line use of com.ixrivia.xep.Driver is deprecated.\nUse com.ixrivia.xep.XSLDriver instead.\nConsult documentation or execute\n\n\tcom.renderx.xep.XSLDriver -help\n\nfor more information\n");
        Args args = new Args(argv);
        // Only "version" is recognized; any other switch is reported and skipped, and it never
        // stops the run.
        for (Enumeration e = args.switches.elements(); e.hasMoreElements(); ) {
            String opt = (String)e.nextElement();
            if (opt.equals("version")) {
                System.err.println("XEP 3.3.1 Trial");
            } else {
                System.err.println("unrecognized option " + opt + ", skipping");
            }
        }
        Properties props = System.getProperties();
        // Each option becomes a system property; a key "x" is stored as "com.ixrivia.xep.x" unless
        // it already has that prefix. This is done before init() is called, which also takes the
        // formatter's options from here (setOption).
        for (Enumeration e = args.options.keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            String value = (String)args.options.get(key);
            if (!key.startsWith("com.ixrivia.xep.")) {
                key = "com.ixrivia.xep." + key;
            }
            props.put(key, value);
            setOption(key, value);
        }
        System.setProperties(props);

        try {
            init();
        } catch (LicenseException e) {
            System.err.println("Exiting: " + getMessage(e));
            System.exit(EC_ERROR);
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(EC_ERROR);
        }
        EventLogger logger = EventLogger.logger();
        // verify that the output producer class can be instantiated
        String producer = getOutputProducer();
        String format = getOutputFormat(producer);
        Class producerClass = null;
        try {
            // The producer must extend H4base because one instance is created per file and cast to
            // it below. The configuration's backend table gives its class.
            producerClass = getProducerClass(producer);
            if (!H4base.class.isAssignableFrom(producerClass)) {
                logger.error("Output producer " + producerClass.getName() + " cannot be used in com.ixrivia.xep.Driver.main() because it is not a subclass of com.ixrivia.xep.gen.H4base");
                System.exit(EC_ERROR);
            }
        } catch (ClassNotFoundException e) {
            logger.error("Output producer class " + producer + " not found in the classpath; please check the configuration");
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
            if (idx > Math.max(fmtname.lastIndexOf('/'), fmtname.lastIndexOf(File.separatorChar))) {
                fmtname = fmtname.substring(0, idx);
            }
            String uristr = null;
            H4base fmt = null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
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
                fmt = createGenerator(bos, format);
            } catch (ConfigurationException e) {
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
                logger.event("output", fnout);
                logger.info("\n");
                // render, then write what the producer made
                in = new com.ixrivia.sax.InputSource(uristr);
                render(in, fmt);
                FileOutputStream fos = new FileOutputStream(fnout);
                try {
                    bos.writeTo(fos);
                } finally {
                    fos.close();
                }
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
        System.err.println("\n-----\ndone");
        // Per-file errors are only logged, so the exit code here is EC_OK either way.
        System.exit(EC_OK);
    }

}  // end of Driver
