package com.ixrivia.xep;

import com.ixrivia.sax.JAXPTransformerAdapter;
import com.ixrivia.util.Compat;
import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.lib.ConfigurationException;
import com.ixrivia.xep.lib.LicenseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is a JAXP-based XSL FO formatter driver. It applies an XSLT
 * stylesheet to the XML source and renders the resulting XSL FO document
 * with an output producer (PDF, PostScript or XML) instead of creating an
 * XML result tree.
 *
 * <p><B>Command-line Driver</B></p>
 *
 * <p>You can run JAXPDriver from a command line like:</p>
 * <code>com.ixrivia.xep.JAXPDriver  -xml source.xml -xsl stylesheet.xsl -out output.pdf</code>
 *
 * <p>The output format can be specified with <code>-format</code> switch.
 * Names of the formats are given in the command line usage message.</p>
 *
 * <p>Parameters to XSLT transformation can be specified in command line
 * using <code>param1=value1</code> syntax; system properties can be set with
 * <code>-Dname=value</code>.</p>
 */

public class JAXPDriver {

    /**
     * Maps a format name to its producer Class. It is filled once by the static block, so it lists
     * only formats whose class loads and extends H4base.
     */
    private static Hashtable availableProducers = new Hashtable();

    static {
        // register the built-in output producers
        addProducer("PDF", "com.ixrivia.xep.gen.backends.H4PDF");
        addProducer("PostScript", "com.ixrivia.xep.gen.backends.H4PS");
        addProducer("XML", "com.ixrivia.xep.gen.backends.H4XEP");
    }

    /**
     * This method is used to run JAXPDriver from command line. See class
     * description for more info.
     * @param argv command-line arguments. Call the class without parameters
     * for more info.
     */
    public static void main(String[] argv) {
        InputSource insrcxml = null;
        InputSource insrcxsl = null;
        FileOutputStream outstream = null;
        String format = null;

        Hashtable xslparms = new Hashtable();
        try {

        // Arguments are read in order, and a later -xml, -xsl, -out or -format replaces an earlier
        // one. -out opens its file at once, truncating it, even if a later argument ends the run
        // with an error.
        for (int i = 0; i != argv.length; i++) {
            // The name gets the com.ixrivia.xep. prefix unless it already has it; for example
            // "-DBASE=x" sets com.ixrivia.xep.BASE. The property is set before the constructor
            // calls Driver.init().
            if (argv[i].startsWith("-D") && (argv[i].indexOf('=') != -1)) {
                Properties props = System.getProperties();
                int idx = argv[i].indexOf('=');
                String key = argv[i].substring(2, idx);
                String value = argv[i].substring(idx + 1);
                if (!key.startsWith("com.ixrivia.xep.")) {
                    key = "com.ixrivia.xep." + key;
                }
                props.put(key, value);
                Driver.setOption(key, value);
                System.setProperties(props);
            } else if (argv[i].equalsIgnoreCase("-xml")) {
                if (++i >= argv.length) {
                    System.err.println("-xml switch must be followed by a file name");
                    return;
                }
                File f = new File(argv[i]);
                if (!f.exists()) {
                    System.err.println("XML file not found: " + argv[i]);
                    return;
                }
                try {
                    insrcxml = new InputSource(Compat.toURL(f).toString());
                } catch (Exception e) {
                    System.err.println("Cannot create input source for XML document: " + e.toString());
                    return;
                }
            } else if (argv[i].equalsIgnoreCase("-xsl")) {
                if (++i >= argv.length) {
                    System.err.println("-xsl switch must be followed by a file name");
                    return;
                }
                File f = new File(argv[i]);
                if (!f.exists()) {
                    System.err.println("XSL stylesheet not found: " + argv[i]);
                    return;
                }
                try {
                    insrcxsl = new InputSource(Compat.toURL(f).toString());
                } catch (Exception e) {
                    System.err.println("Cannot create input source for XSL stylesheet: " + e.toString());
                    return;
                }
            } else if (argv[i].equalsIgnoreCase("-out")) {
                if (++i >= argv.length) {
                    System.err.println("-out switch must be followed by a file name");
                    return;
                }
                try {
                    closeOutput(outstream);
                    outstream = new FileOutputStream(argv[i]);
                } catch (IOException e) {
                    System.err.println("Invalid output destination: " + e.toString());
                    return;
                } catch (SecurityException e) {
                    System.err.println("No privileges to create an output destination: " + e.toString());
                    return;
                }
            } else if (argv[i].equalsIgnoreCase("-format")) {
                if (++i >= argv.length) {
                    System.err.println("-format switch must be followed by a format name");
                    return;
                }
                format = argv[i];
                if (availableProducers.get(format) == null) {
                    System.err.println("Unsupported output format: " + format);
                    enumerateFormats();
                    return;
                }
            } else {
                // Any other argument must be name=value with a non-empty name. It is split at the
                // first '=', so "a=b=c" sets a to "b=c"; the value may be empty, and a repeated
                // name keeps its last value.
                int idx = argv[i].indexOf('=');
                if (idx <= 0) {
                    System.err.println("Incorrect arguments for JAXPDriver");
                    printUsage();
                    return;
                }
                String param = argv[i].substring(0, idx);
                String value = argv[i].substring(idx + 1);
                xslparms.put(param, value);
            }
        }
        // Only the first missing item is reported, and the usage text follows below.
        if (insrcxml == null) {
            System.err.println("Source location not specified");
        } else if (insrcxsl == null) {
            System.err.println("Stylesheet location not specified");
        } else if (outstream == null) {
            System.err.println("Output destination not specified");
        } else {
            try {
                JAXPDriver driver = new JAXPDriver(insrcxsl);
                if (format != null) {
                    driver.setOutputFormat(format);
                }
                for (Enumeration e = xslparms.keys(); e.hasMoreElements(); ) {
                    String key = (String)e.nextElement();
                    String val = (String)xslparms.get(key);
                    driver.setParameter(key, val);
                }
                driver.transform(insrcxml, outstream);
            } catch (LicenseException e) {
                System.err.println("Exiting: " + e.getMessage());
            } catch (SAXException e) {
                System.err.println("Incorrect structure of XML data: " + e.toString());
            } catch (IOException e) {
                System.err.println("I/O problems: " + e.toString());
            } catch (Exception e) {
                System.err.println(e.toString());
                e.printStackTrace();
            }
            return;
        }

        printUsage();
        } finally {
            closeOutput(outstream);
        }
    }

    /**
     * A null transformer means there is no stylesheet. The input is then rendered as XSL FO
     * directly, and parameters and the resolver are kept in the stored fields below.
     */
    private Transformer transformer = null;
    private Class producerClass = null;

    private URIResolver storedResolver = null;
    private Hashtable   storedParameters = new Hashtable();

    /**
     * This constructor initializes the transformation process, XML source
     * is *NOT YET DEFINED*; use transform methods to set the source.
     * @param xslsource provides the XSLT stylesheet to be used for
     * transformation.
     * @throws TransformerConfigurationException
     */
    public JAXPDriver(InputSource xslsource) throws TransformerConfigurationException, ConfigurationException {
        this(new SAXSource(xslsource));
    }

    /**
     * This constructor initializes the transformation process, XML source
     * is *NOT YET DEFINED*; use transform methods to set the source.
     * @param stylesheet provides the XSLT stylesheet to be used for
     * transformation.
     * @throws TransformerConfigurationException
     */
    public JAXPDriver(Document stylesheet) throws TransformerConfigurationException, ConfigurationException {
        this(new DOMSource(stylesheet));
    }

    /**
     * This Constructor initializes the transformation process, XML source
     * is *NOT YET DEFINED*; use transform methods to set the source.
     * @param xslsource provides the XSLT stylesheet to be used for
     * transformation.
     * @throws TransformerConfigurationException
     */
    public JAXPDriver(Source xslsource) throws TransformerConfigurationException, ConfigurationException {
        // Driver.init() runs only after the stylesheet has compiled; if compiling throws,
        // initialization is not done.
        transformer = createTransformerFactory().newTransformer(xslsource);
        createProducerClass();
        Driver.init();
    }

    /**
     * This constructor initializes the process without a stylesheet; the
     * source passed to the transform methods is rendered as XSL FO directly.
     * @throws TransformerConfigurationException
     */
    public JAXPDriver() throws TransformerConfigurationException, ConfigurationException {
        transformer = null;
        createProducerClass();
        Driver.init();
    }

    /**
     * A factory without SAXSource and SAXResult support is rejected. The factory configuration
     * Error is turned into a checked TransformerConfigurationException, so callers handle one
     * exception type.
     */
    private TransformerFactory createTransformerFactory() throws TransformerConfigurationException {
        Object xerces = null;
        try {
        	TransformerFactory tf = TransformerFactory.newInstance();
        	if (!tf.getFeature(javax.xml.transform.sax.SAXSource.FEATURE)) {
                throw new TransformerConfigurationException("TransformerFactory does not support SAX source");
        	}
        	if (!tf.getFeature(javax.xml.transform.sax.SAXResult.FEATURE)) {
        		throw new TransformerConfigurationException("TransformerFactory does not support SAX result");
        	}
        	return tf;
        } catch (TransformerFactoryConfigurationError e) {
            throw new TransformerConfigurationException(e.toString());
        }
    }

    /**
     * A missing or unusable default producer only prints a warning and leaves producerClass null.
     * transform with an OutputStream then fails with "Output format not specified" unless
     * setOutputFormat has succeeded.
     */
    private void createProducerClass() {
        producerClass = null;
        try {
            producerClass = Driver.getProducerClass(Driver.getOutputProducer());
        } catch (ClassNotFoundException e) {
            System.err.println("Warning: default producer class " + Driver.getOutputProducer() + " not found in the classpath");
        } catch (Exception e) {
            System.err.println("Warning: default producer class " + Driver.getOutputProducer() + " is unusable: " + e.toString());
        }
    }

    private static void printUsage() {
        System.err.println("Usage: com.ixrivia.xep.JAXPDriver ");
        System.err.println("        -xml <XML source>");
        System.err.println("        -xsl <XSL stylesheet>");
        System.err.println("        -out <output file>");
        System.err.println("        [-format <format name>]");
        System.err.println("        [param1=value1 [param2=value2 [...]]]");
        enumerateFormats();
    }

    private static void closeOutput(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                System.err.println("I/O problems: " + e.toString());
            }
        }
    }

    private static void enumerateFormats() {
        System.err.print("Available formats:");
        for (Enumeration e = availableProducers.keys(); e.hasMoreElements(); ) {
            System.err.print(" " + (String)e.nextElement());
        }
        System.err.println();
    }

    /**
     * A class that is not found is skipped without a message, so a missing back end simply drops
     * its format. A class that loads but does not extend H4base is reported and not registered.
     */
    private static synchronized void addProducer(final String format, final String classname) {
        try {
            Class cls = Class.forName(classname);
            if (H4base.class.isAssignableFrom(cls)) {
                availableProducers.put(format, cls);
            } else {
                System.err.println("Warning: registered producer class " + cls.getName() + " is not a descendant of com.ixrivia.xep.gen.H4base");
            }
        } catch (ClassNotFoundException e) {
            // producer not available; skip it silently
        } catch (Exception e) {
            System.err.println(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * A new producer for each call, bound to the given stream; the formatter makes it for the
     * format of the producer class.
     */
    private ContentHandler instantiateProducer(OutputStream outstream)
        throws TransformerConfigurationException, IOException
    {
        if (producerClass == null) {
            throw new TransformerConfigurationException("Output format not specified");
        }
        H4base producer;
        try {
            producer = Driver.createGenerator(outstream, Driver.getOutputFormat(producerClass.getName()));
        } catch (Exception e) {
            throw new TransformerConfigurationException("Failed to instantiate output producer: " + e.toString());
        }
        return producer;
    }

    /**
     * Set output format. The name must be one of the registered formats:
     * <code>PDF</code>, <code>PostScript</code> or <code>XML</code>.
     * @param outputFormat format name.
     * @throws TransformerConfigurationException if the format is not
     * supported.
     */
    public void setOutputFormat(String outputFormat) throws TransformerConfigurationException {
        // An unknown format leaves the previous producer in use.
        Class producer = (Class)availableProducers.get(outputFormat);
        if (producer == null) {
            throw new TransformerConfigurationException("Unsupported format: " + outputFormat);
        }
        producerClass = producer;
    }

    /**
     * This method actually carries out the transformation according to the given
     * XML source and output stream.
     * @param source XML source given to SAX parser.
     * @param outstream output stream that receives the transformation result.
     * @throws TransformerConfigurationException
     * @throws SAXException on parsing or rendering errors.
     * @throws IOException on I/O errors.
     */
    public void transform(InputSource source, OutputStream outstream)
        throws TransformerConfigurationException, SAXException, IOException
    {
        transform(source, instantiateProducer(outstream));
    }

    /**
     * This method actually carries out the transformation according to the given
     * XML source and SAX content handler.
     * @param source source given to SAX parser.
     * @param outstream content handler that receives the rendered output.
     * @throws SAXException on parsing or rendering errors.
     * @throws IOException on I/O errors.
     */
    public void transform(InputSource source, ContentHandler outstream) throws SAXException, IOException {
        // Without a stylesheet the source is parsed as XSL FO. Otherwise the adapter is used as
        // the reader, so the events that Driver.render receives are the transformation result.
        if (transformer == null) {
            Driver.render(source, outstream);
        } else {
            Driver.render(new JAXPTransformerAdapter(transformer), source, outstream);
        }
    }

    /**
     * Clears all XSLT transformation parameters set with
     * <code>setParameter()</code> method call.
     */
    public void clearParameters() {
        if (transformer == null) {
            storedParameters.clear();
        } else {
            transformer.clearParameters();
        }
    }

    /**
     * Obtain XSLT transformation parameter.
     * @param name name of the parameter.
     * @return value of the parameter or <code>null</code> if the parameter is
     * not set.
     */
    public Object getParameter(String name) {
        // When a transformer exists, the stored fields are not consulted.
        return  transformer == null ? storedParameters.get(name) : transformer.getParameter(name);
    }

    /**
     * Set XSLT transformation parameter.
     * @param name name of the parameter
     * @param value value of the parameter (may be any object)
     */
    public void setParameter(String name, Object value) {
         // Without a stylesheet the value is only kept in storedParameters, where getParameter and
         // clearParameters find it.
         if (transformer == null) {
            storedParameters.put(name, value);
        } else {
            transformer.setParameter(name, value);
        }
    }

    /**
     * Get URI resolver used for XSLT transformation.
     * @return the resolver or null if none is set.
     */
    public URIResolver getURIResolver() {
         return transformer == null ? storedResolver : transformer.getURIResolver();
    }

    /**
     * Set URI resolver to be used for XSLT transformation.
     * @param resolver the resolver to set.
     */
    public void setURIResolver(URIResolver resolver) {
        if (transformer == null) {
            storedResolver = resolver;
        } else {
            transformer.setURIResolver(resolver);
        }
    }
}
