package com.ixrivia.xep;

import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.Args;
import com.ixrivia.util.Compat;
import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.gen.backends.EmbeddedImageFilter;
import com.ixrivia.xep.lib.ConfigurationException;
import com.ixrivia.xep.lib.EventLogger;
import com.ixrivia.xep.lib.LicenseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.xml.sax.XMLReader;

/**
 * The class <tt>com.ixrivia.xep.Printer</tt> is used to render 
 * formatting object documents into ready-for-print files. 
 * The command-line interface (multiple input file names for a 
 * single output file type) is emulated here, a document source 
 * can be only a file of <i>formatting objects</i>.
 *
 */
public class Printer {

	/**
	 * Set only after the formatter is built, so after a failure the next call tries again.
	 */
	private static boolean initialized = false;

	/** The formatter that makes the output producers. */
	private static FormatterImpl formatter = null;

	/** Normal termination. */
	public static final short EC_OK = 0; 

	/** Initialization failed. */
	public static final short EC_INIT_ERROR = 1; 

	/** Could not create an output producer. */
	public static final short EC_PRODUCER_CREATION_ERROR = 2; 

	/** Could not instantiate an output producer. */
	public static final short EC_PRODUCER_INSTANTIATION_ERROR = 3; 

	/** License problem encountered. */
	public static final short EC_LICENSE_ERROR = 127;

	/**
	 * Initialize libraries required for XSL processing and rendering.
	 */
	private static synchronized void init() throws ConfigurationException
	{
		if (! initialized) 
		{
		    try {
			formatter = new FormatterImpl(Driver.options);
		    } catch (LicenseException le) {
		        System.err.println("Exiting: "+Printer.getMessage(le));
		        // A license failure exits here with code 127; other exceptions propagate to the
		        // caller.
		        java.lang.System.exit(EC_LICENSE_ERROR);
		    }
		    initialized = true;
		}
	}

	/**
	 * Log an exception in an implementation-defined format. Here,
	 * its message string is printed to the configured error stream.
	 */
	private static void log(Exception err) {
		System.err.println("error: " + Printer.getMessage(err));
	}

        /**
         * Return the exception message.
         *
         * @param ex Exception encountered.
         * @return Message string.
         */
	private static String getMessage(Exception ex) {
	        return ex.getMessage();
	}
	
	/** 
	 * The main XEP application, invoked from the command line.
	 * 
         * @param argv The command-line arguments.
         * @see com.ixrivia.util.Args
         */
	public static void main(String[] argv)
		throws Exception
	{
        Args args = new Args(argv);
        Properties p = System.getProperties();
        // Option names without the prefix get it, so "foo" becomes "com.ixrivia.xep.foo"; names
        // that already carry it are kept as given.
        for (Enumeration en = args.options.keys(); en.hasMoreElements(); ) {
            String key = (String)en.nextElement(); 
            String value = (String)args.options.get(key);
            if (!key.startsWith("com.ixrivia.xep.")) {
                key = "com.ixrivia.xep." + key;
            }
			p.put(key, value);
			Driver.setOption(key, value);
		}
        // Set before init, so anything initialization reads from system properties sees the
        // command-line values.
        System.setProperties(p);

		/* initialize common properties */
		try {
			Printer.init();
		} catch (Exception err) {
			Printer.log(err);
			java.lang.System.exit(EC_INIT_ERROR);
		}

		/* Use the output producer specified in the configuration
		   properties. Replace the generic producer class
		   name with a class instance that implements
		   output generation. */
		Class opc = null;
		String producer = Driver.getOutputProducer();
		String format = Driver.getOutputFormat(producer);
		try {
		    // The configuration's backend table gives the class of the producer's format.
		    opc = Driver.getProducerClass(producer);
		    // The subclass check is needed because each instance is cast to H4base below.
		    if (!H4base.class.isAssignableFrom(opc)) 
			{
			    System.err.println("error: output producer " 
					     + opc.getName()
					     + " cannot be used in"
					     + " com.ixrivia.xep.Driver.main()"
					     + " because it is not a subclass"
					     + " of com.ixrivia.xep.gen.H4base");
			    java.lang.System.exit(EC_PRODUCER_CREATION_ERROR);
			}
		} catch (ClassNotFoundException err) {
		    // Report the error and exit.
		    System.err.println("error: output producer class "
			+ producer
			+ " not found in the classpath"
			+"; please check the configuration");
		    java.lang.System.exit(EC_PRODUCER_CREATION_ERROR);
		} catch (Exception err) {
		    Printer.log(err);
		    java.lang.System.exit(EC_PRODUCER_CREATION_ERROR);
		}

		// the single input type: a source consisting of FO files;
		// no wild-cards and file lists are allowed here

		for (Enumeration e = args.arguments.elements();
		     e.hasMoreElements(); ) {
			// Each file gets its own reader and producer instance. opc is non-null here because
			// every failure above exits.
			String infile = (String)e.nextElement();
			int l = infile.lastIndexOf(".");
			if (l < Math.max(infile.lastIndexOf('/'), infile.lastIndexOf(File.separatorChar)))
				l = -1;
			String namePrefix; // common prefix of in- and out- names
			if(l==-1) 
				namePrefix = infile;
			else
				namePrefix = infile.substring(0,l);
			System.err.println("xep: " + infile);
			XMLReader xr = XMLReaderFactory.createXMLReader();
			H4base out = null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			String outname = null;
			try {
				out = (H4base)formatter.createGenerator(new FOTarget(bos, format));
				// For "report.fo" and an outFormat() of "pdf", the output is "report.pdf", written
				// next to the input. Images in the area tree carry their own base.
				outname = namePrefix + "." + out.outFormat();
				System.err.println(out.outFormat() + ": " + outname);
			} catch (ConfigurationException err) {
				System.err.println("error: cannot create a new instance of the output producer class: " + getMessage(err));
				java.lang.System.exit(EC_PRODUCER_INSTANTIATION_ERROR);
			} catch (Exception err) {
				Printer.log(err);
				java.lang.System.exit(EC_PRODUCER_INSTANTIATION_ERROR);
			}
			try {
				// Images embedded once in the area tree and referred to by id reach the producer whole.
				xr.setContentHandler(new EmbeddedImageFilter(out, EventLogger.logger()));
				xr.parse(Compat.toURL(new File(infile)).toString());
				FileOutputStream fos = new FileOutputStream(outname);
				try {
					bos.writeTo(fos);
				} finally {
					fos.close();
				}
			} catch (Exception err) {
				// A parse failure is logged and the next file is processed, whereas a producer
				// failure above ends the whole run.
				Printer.log(err);
			}
		}
		System.err.println("----\ndone");
    }
}
