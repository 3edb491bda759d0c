package com.ixrivia.xep;

import com.ixrivia.util.Compat;
import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.lib.EventLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The class <tt>com.ixrivia.xep.JNIDriver</tt> is used to access 
 * the XEP rendering engine from a non-Java language using 
 * the Java Native Interface (JNI). Its functionality duplicates 
 * the combined functionality of the classes {@link Driver} and 
 * {@link JAXPDriver} in a single class.
 * Using this class, you can perform an XSL transformation
 * with an XSL file specified by {@link #setStylesheet(String)}
 * for an XML document specified by {@link #transform(String)}.
 * <p>
 * After that, or independently, you can render an XSL formatting
 * object file specified by {@link #render(String)}.
 * The format of the output produced from the formatting object file
 * is set by {@link #setOutputFormat}.
 * To find out if there were any errors during the conversion or rendering,
 * call {@link #getDiagnostic()}.
 */
public class JNIDriver {

	/** 
         * The XEP JAXP driver instance that will be used for transformations.
         */
	public JAXPDriver jaxp = null;

	/**
	 * The output format that will be used by the next transform
         * or render operation. 
	 * Default value is "PDF".
         *
         * @see #setOutputFormat(String)
	 */
	public String format = "PDF";

	/** 
         * The diagnostic string received while processing messages from XEP. 
	 */
	public String diagnostic="";

	/** 
         * The format name to the XEP producer class association.
         */
	private static Hashtable availableProducers = new Hashtable();
	static {
		// Producer classes missing from the classpath are skipped without a message, so their
		// format name is then rejected by setOutputFormat and render.
		addProducer("PDF", "com.ixrivia.xep.gen.backends.H4PDF");
		addProducer("PostScript", "com.ixrivia.xep.gen.backends.H4PS");
		addProducer("XML", "com.ixrivia.xep.gen.backends.H4XEP");
	};

	/** 
         * Test entry point: renders the file named by the first argument
         * and prints the diagnostic.
         *
         * @param argv Runtime arguments.
         */
	public static void main(String[] argv){
		// A missing argument or an unreadable file ends in the exception being printed, not
		// thrown.
		try {
			JNIDriver driver = new JNIDriver();
			File f = new File(argv[0]);
			byte[] buffer = new byte[(int)f.length()];
			FileInputStream in = new FileInputStream(f);
			try {
				in.read(buffer);
			} finally {
				in.close();
			}
			driver.render(buffer);
		  	String m = driver.getDiagnostic();
		  	System.out.println(m);
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	/** 
         * Default constructor.
         *
         * @exception java.lang.Exception Initialization failed.
         */
	public JNIDriver() throws Exception {
		// Every new driver runs engine initialization, and a failure there propagates out of the
		// constructor.
		Driver.init();
	}

	/**
         * Add an XEP producer to the format/class association store.
         *
         * @param format Output format name (e.g. "PDF").
         * @param producer Output producer corresponding to that format, e.g. "com.ixrivia.xep.gen.backends.H4PDF").
         */
	static synchronized private void addProducer(String format, String producer) {
		// Only subclasses of H4base are registered, because instantiateProducer casts each new
		// instance to H4base.
		try {
			Class pc = Class.forName(producer);
			if (H4base.class.isAssignableFrom(pc))
				availableProducers.put(format, pc);
			else
				System.err.println("Warning: registered producer class " + pc.getName() + " is not a descendant of com.ixrivia.xep.gen.H4base");
		} catch (ClassNotFoundException e) {
		} catch (Exception e) {
			System.err.println(e.toString());
			e.printStackTrace();
		}		
	}
  
	/** 
         * Instantiate an output producer corresponding to a given class.
         *
         * @param opc The producer class to instantiate.
         * @param outFile OutputStream to use for output.
         * @return Output producer instance.
         * @exception java.lang.Exception The opc parameter was null or instantiation failure.
         */
	static private ContentHandler instantiateProducer(Class opc, OutputStream outFile) throws Exception {
		H4base out;
		Throwable err;
		if(opc == null)
			throw new Exception("Output format not specified");
		else {
			err = null;
			try {
				// The formatter makes the producer of the class's format, writing into the
				// caller's stream, which render later turns into the returned bytes; any failure
				// is rethrown with the cause's text.
				out = Driver.createGenerator(outFile, Driver.getOutputFormat(opc.getName()));
			} catch (Exception e) {
				 throw new Exception("Failed to instantiate output producer: "+e.toString());
			}
		}
		return out;
	}

	/**
	 * Set the output format to be used in generation.
         * The default format is "PDF".
         * The supported formats are pre-registered in this class. They are:
	 * <dl>
	 * 	   <dt>PDF</dt>
	 * 	   <dd>Adobe Acrobat PDF, <tt>com.ixrivia.xep.gen.backends.H4PDF</tt></dd>
	 * 	   <dt>PostScript</dt>
	 * 	   <dd>PostScript, <tt>com.ixrivia.xep.gen.backends.H4PS</tt></dd>
	 * 	   <dt>XML</dt>
	 * 	   <dd>Formatting Objects XML, <tt>com.ixrivia.xep.gen.backends.H4XEP</tt></dd>
	 * </dl>
 	 * <b>Please note:</b> the <tt>com.ixrivia.xep.gen.backends</tt> subpackage
	 * should be added into the classpath to use the pre-registered formats.
	 * 
	 * @param of a string that contains the name of the output format, one of:
	 *		"PDF", "PostScript", "XML"  
	 * @exception java.lang.Exception Unsupported output format.
         * @see #addProducer(String,String)
	 */
	public void setOutputFormat(String of) throws Exception {
		// Cleared first so a message from an earlier call is not left behind. If the name is
		// unknown, the current format stays unchanged.
		diagnostic="";
		Class opc = (Class)availableProducers.get(of);
		if(opc == null) {
		    	diagnostic="EXCEPTION in method setOutputFormat(String format): "
				+" Unsupported format: "+of+"\n";
		    	throw new Exception("Unsupported format: "+of);
		}
		format = of;
	}

	/**
	 * Set the XSL transform file to be used for XSL transforms.
         *
	 * @param xslfile A string that contains the name of the XSL file.
	 * @exception java.lang.Exception A problem with creating a JAXP driver for this XSL file.
	 */
	public void setStylesheet(String xslfile) throws Exception {
		diagnostic="";
		try {
			// The field is assigned only after the constructor returns, so a failed call keeps the
			// previous stylesheet.
			jaxp = new JAXPDriver(makeSource(xslfile));			
		} catch (Exception e) {
			diagnostic="EXCEPTION in method setStylesheet(String xslfile):  "+e.getMessage()+"\n";
			throw new Exception("Cannot create JAXPDriver: "+e.toString());
		}
	}

	/**
	 * Set the XSL transform file to be used for XSL transforms.
         *
	 * @param xsl A byte array containing the XSL file to be used.
	 * @exception java.lang.Exception A problem with creating a JAXP driver for this XSL file.
	 */
	public void setStylesheet(byte[] xsl) throws Exception {
		diagnostic="";
		try {
			jaxp = new JAXPDriver(makeSource(xsl));			
		} catch (Exception e) {
			diagnostic="EXCEPTION in method setStylesheet(byte[] xsl):  "+e.getMessage()+"\n";
			throw new Exception("Cannot create JAXPDriver: "+e.toString());
		}
	}

	/**
         * Get the diagnostic string. Only the output messages, at 
         * <em>warning</em> or <em>error</em> logging level are reported.
         *
         * @return The diagnostic string.
         */
	public String getDiagnostic(){
		// Every public operation first resets this, so it describes only the most recent call.
		return diagnostic;	
	}

	/** 
	 * Process and render the specified file into the format most 
         * recently specified with {@link #setOutputFormat}.
         *
         * @param filename The name of the file to render.
         * @return A byte array with the output document bytes.
         * @exception java.lang.Exception Transformation errors caused render failure.
         */
	public byte[] render(String filename) throws Exception {
		return render(makeSource(filename));
	}

	/** 
	 * Process and render the specified byte array into the format most 
         * recently specified with {@link #setOutputFormat}.
         *
         * @param buffer The bytes to render.
         * @return A byte array with the output document bytes.
         * @exception java.lang.Exception Transformation errors.
         */
	public byte[] render(byte[] buffer) throws Exception {
		return render(makeSource(buffer));
	}

	/** 
	 * Process and render the specified source into the format most 
         * recently specified with {@link #setOutputFormat}.
         *
         * @param source The InputSource to render.
         * @return A byte array with the output document bytes.
         * @exception java.lang.Exception Transformation errors.
         */
	public byte[] render(InputSource source) throws Exception {
		diagnostic="";
		ContentHandler out = null;
		ByteArrayOutputStream outFile = new ByteArrayOutputStream();
		Class opc = null;
		try{
			// The lookup yields null if the format's class was never registered; instantiation
			// then fails, and the failure is reported as "Failed to create output producer".
			opc = (Class)availableProducers.get(format);
			out = instantiateProducer(opc, outFile);
		}catch(Exception e){
			diagnostic="EXCEPTION in method render(org.xml.sax.InputSource source):  "+e.getMessage()+"\n";
			throw new Exception("Failed to create output producer: "+e.toString());
		}
		// The handler is installed before rendering, so it collects only the events of this run.
		JNIQuietLogger handler = new JNIQuietLogger();
		EventLogger.logger().setContentHandler(handler);
		// Exceptions from rendering are not caught here, and in that case diagnostic keeps the
		// empty value set above.
		Driver.render(source, out);
		diagnostic = handler.diagnostic;
		return outFile.toByteArray();
	}

	/** 
	 * Transform the specified file according to the XSL file most 
         * recently specified with {@link #setStylesheet(String)}. 
         * The format is specified by {@link #setOutputFormat}.
         * 
         * @param filename The name of the file to transform.
         * @return A byte array with the output document bytes.
         * @exception java.lang.Exception Transformation errors caused transformation failure.
         */
	public byte[] transform(String filename) throws Exception {
		diagnostic="";
		// Checked before the source is built, so no source is created without a stylesheet.
		if(jaxp == null) {
			diagnostic="EXCEPTION in method transform(String xmlfile): "
				+" Could not proceed to transformation - call setStylesheet first"+"\n";
			throw new Exception("Could not proceed to transformation - call setStylesheet first");
		}
		InputSource source = makeSource(filename);
		return transform(source);
	}

	/** 
	 * Transform the specified byte array according to the XSL file most 
         * recently specified with {@link #setStylesheet(String)}. 
         * The format is specified by {@link #setOutputFormat}.
         * 
         * @param buffer The bytes to transform.
         * @return A byte array with the output document bytes.
         * @exception java.lang.Exception Transformation errors.
         */
	public byte[] transform(byte[] buffer) throws Exception {
		diagnostic="";
		if(jaxp == null) {
			diagnostic="EXCEPTION in method transform(byte[] xml): "
				+" Could not proceed to transformation - call setStylesheet first"+"\n";
			throw new Exception("Could not proceed to transformation - call setStylesheet first");
		}
		InputSource source = makeSource(buffer);
		return transform(source);
	}

	/** 
	 * Transform the specified source according to the XSL file most 
         * recently specified with {@link #setStylesheet(String)}. 
         * The format is specified by {@link #setOutputFormat}.
         *
         * @param source The InputSource to transform.
         * @return A byte array with the output document bytes.
         * @exception java.lang.Exception Transformation errors.
         */
	public byte[] transform(InputSource source) throws Exception {
		diagnostic="";
		ByteArrayOutputStream outFile = new ByteArrayOutputStream();
		try {
			JNIQuietLogger handler = new JNIQuietLogger();
			EventLogger.logger().setContentHandler(handler);
			// The format is passed on every call, so a setOutputFormat made after setStylesheet
			// still takes effect.
			jaxp.setOutputFormat(format);
			jaxp.transform(source, outFile);
			// Assigned only on success; on failure the catch block replaces it with the exception
			// text.
			diagnostic = handler.diagnostic;
		} catch (Exception e) {
			diagnostic="EXCEPTION in method transform(org.xml.sax.InputSource xml):  "+e.getMessage()+"\n";
			throw new Exception("Transfromation failed: "+e.toString());
		}
		return outFile.toByteArray();
	}

	/** 
	 * Return an InputSource for a specified filename.
         *
         * @param filename The name of the file to create a source for.
         * @return An appropriate InputSource.
         * @exception java.lang.Exception Creation errors.
         */
	private InputSource makeSource(String filename) throws Exception {
		diagnostic="";
		try {
			// A URL system ID lets the parser resolve relative references in the document against
			// the file's location.
			URL url = Compat.toURL(new File(filename));
			return new InputSource(url.toString());
		} catch (Exception e) {
			diagnostic="EXCEPTION in method makeSource(String filename):  "+e.getMessage()+"\n";
			throw new Exception("Failed to create InputSource: "+e.toString());
		}
	}

	/** 
	 * Return an InputSource for a specified byte array.
         *
         * @param data The byte array to create a source for.
         * @return An appropriate InputSource.
         * @exception java.lang.Exception Creation errors.
         */
	private InputSource makeSource(byte[] data) throws Exception {
		diagnostic="";
		ByteOrderAppender bia = null;
		try {
			InputSource source;
			// These four bytes are "<?" in UTF-16 with no byte order mark. The matching mark is
			// prepended so the parser can detect the byte order. Input shorter than four bytes
			// raises an index exception, which is reported as a creation failure.
			if (data[0] == 0x00 && data[1] == 0x3C && data[2] == 0x00 && data[3] == 0x3F)
				// UTF-16, 
				// BigEndian
				source = new InputSource(new ByteOrderAppender(new byte[]{(byte)0xFE,(byte)0xFF} , new ByteArrayInputStream(data)));
			else if (data[0] == 0x3C && data[1] == 0x00 && data[2] == 0x3F && data[3] == 0x00)
				// UTF-16, 
				// LittleEndian
				source = new InputSource(new ByteOrderAppender(new byte[]{(byte)0xFF,(byte)0xFE} , new ByteArrayInputStream(data)));
			else
				source = new InputSource(new ByteArrayInputStream(data));	
			return source;
		} catch (Exception e) {
			diagnostic="EXCEPTION in method makeSource(byte[] data):  "+e.getMessage()+"\n";
			throw new Exception("Failed to create InputSource: "+e.toString());
		}
	}

	/**
	 * Input stream that yields a byte order mark before the wrapped stream's bytes.
	 */
	public static class ByteOrderAppender extends FilterInputStream {
		/**
		 * counter is the number of mark bytes already delivered. Once it reaches the mark's
		 * length, reads pass through to the wrapped stream.
		 */
		byte[] ordermark = null;
		int counter = 0;
		int markedcounter = 0;
		ByteOrderAppender(byte[] order, InputStream in) {
			super(in);
			ordermark = order;
			counter = 0;
			markedcounter = 0;
		}
		@Override
		public int read() throws IOException {
			if (counter<ordermark.length) {
				// Masking makes 0xFE read as 254 rather than -2, since -1 must stay reserved for
				// end of stream.
				return 0xFF & ordermark[counter++];
			}
			else {
				return super.read();
			}
		}
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = 0;
			// Any remaining mark bytes go first, and the rest of the request is filled from the
			// wrapped stream.
			while (counter<ordermark.length && len>0) {
				b[off++] = ordermark[counter++];
				n++;
				len--;
			}
			return n + super.read(b, off, len);
		}
		@Override
		public void mark(int limit) {
			// The mark position inside the byte order mark is saved too, so a reset made before
			// the mark is finished replays it.
			markedcounter = counter;
			super.mark(limit);
		}
		@Override
		public void reset() throws IOException {
			counter = markedcounter;
			super.reset();
		}
	}

	/**
	 * Collects warning and error texts from the event log into lines such as "ERROR on page 3:
	 * text". Each message is tagged with the last page-number event seen.
	 */
	static class JNIQuietLogger extends DefaultHandler {
		public String diagnostic="";
		boolean inside_message=false;
		boolean inside_page=false;
		String page=null;
		String message=null;
		String currentPage=null;

		public JNIQuietLogger() {
			super();
		}

		public void startElement(String uri, String name, String qname, Attributes attrs) {
			// Recomputed on every start tag, so a child element inside a message stops text
			// capture.
			inside_message = "warning".equals(name) || "error".equals(name);
			// page is cleared at each page-number event so the new number replaces the old one
			// instead of being appended to it.
			inside_page = "event".equals(name)  &&  attrs.getValue("class").equals("page-number");
			if(inside_page){
				page = null;
			}
		}

		public void endElement(String uri, String name, String qname) {
			if("warning".equals(name)) {
				if (message!=null) {
					// Before any page-number event has arrived, page is null and prints as "null".
					diagnostic += "WARNING on page " + page + ": " + message + "\n";
				}
				message = null;
			}
			else if("error".equals(name)){
				if (message!=null)
					diagnostic += "ERROR on page " + page + ": " + message +"\n";
				message = null;
			}
			// Any end tag ends message capture.
			inside_message = false;
		}

		public void characters(char ch[], int start, int length) {
			if (inside_message) {
				// A parser may deliver one text node in several calls, so the pieces are
				// concatenated.
				String s = new String(ch, start, length);
				if (message == null) {
					message = s;
				}
				else
					message += s;
			}
			if (inside_page) {
				String s = new String(ch, start, length);
				if (page == null) {
					page = s;
				}
				else
					page += s;
			}
		}
	}
}
