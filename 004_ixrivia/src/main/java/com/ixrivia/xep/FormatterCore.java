/*
 * Turns an XSL-FO document arriving as SAX events into output written by a generator
 * ContentHandler. render and createContentHandler both hand the events to a per-document
 * ContentHandlerDriver. The driver either feeds events straight to the compiling Parser or buffers
 * them in a SAXStorage. Buffered events are replayed through the optional XSLT stages (XSL-FO 1.1
 * conversion, footnote reordering) and validation, then compiled, turned into a book by BkMaker
 * and traversed into the generator. createGenerator loads the backend class that the configuration
 * names for a format and builds it with merged options; every piece shares the one Conf held here.
 */
package com.ixrivia.xep;

import com.ixrivia.sax.NullSource;
import com.ixrivia.sax.SAXStorage;
import com.ixrivia.util.List;
import com.ixrivia.xep.cmp.FO;
import com.ixrivia.xep.fmt.BkMaker;
import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.gen.SAX;
import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.ConfigurationException;
import com.ixrivia.xep.lib.DebugLogger;
import com.ixrivia.xep.lib.FormatterException;
import com.ixrivia.xep.lib.Logger;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.Parser;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class FormatterCore {
    
    /**
     * Shared by every driver and generator this core creates; each driver builds its own Session
     * over it, and cleanup delegates to it.
     */
    protected final Conf config;

    public
    FormatterCore(Conf conf) {
	config = conf;
    }

    /**
     * Synchronized on this core, so two cleanup calls never overlap; the method only delegates to
     * the shared configuration.
     */
    public synchronized
    void
    cleanup() {
	config.cleanup();
    }

    public
    void
    render(InputSource source, XMLReader parser, 
	   ContentHandler generator,
	   Logger logger)
	throws SAXException, IOException {
  	// Records which XMLReader implementation is in use, under the debug key
  	// FormatterCore.XMLReader.
  	DebugLogger.
    logger().
	    debug("FormatterCore.XMLReader",
		"XML parser class: "+parser.getClass().getName());
	// A new driver is built per call because a driver refuses a second document; the source's
	// system id is passed so the session and compiler can name the document.
	ContentHandlerDriver handler = 
	    new ContentHandlerDriver(this, 
		source.getSystemId(), generator, logger);
	parser.setContentHandler(handler);
	// The same driver receives parser diagnostics: warnings and errors are logged to its session,
	// while a fatal error tears down the partial pipeline and is rethrown.
	parser.setErrorHandler(handler);
	// All formatting happens inside this call, when the parser delivers endDocument to the driver,
	// so output has reached the generator before parse returns.
	parser.parse(source);
    }

    public
    ContentHandler
    createContentHandler(String sysId,
		         ContentHandler generator,
		         Logger logger)
	throws ConfigurationException {
	// Lets callers push SAX events themselves instead of parsing; they must send one
	// startDocument..endDocument sequence, since the driver throws on a startDocument after its
	// endDocument.
	return new ContentHandlerDriver(this, sysId, generator, logger);
    }
    
    /**
     * Adapts the validator's event callbacks to a Logger, formatting each event with the same
     * location prefix used for parse messages; a null logger silently drops events.
     */
    private static
    final
    class ValidationLogger implements ValidationEventHandler {
	public
	ValidationLogger(Logger l) {
	    logger = l;
	}

	private final Logger logger;
	
	public
	void
	warning(String message, String pubId, 
		String sysId, int line, int col) {
	    if (logger != null) {
		logger.warning(formatSAXParserMessage(message, pubId, sysId, line, col));
	    }
	}

	public
	void
	error(String message, String pubId, 
	      String sysId, int line, int col) {
	    if (logger != null) {
		logger.error(formatSAXParserMessage(message, pubId, sysId, line, col));
	    }
	}
    }

    /**
     * Builds the summary recorded as the validation event: "OK" when both counts are zero,
     * otherwise pluralised counts, e.g. errCount 2 and warnCount 1 give "total: 2 errors, 1
     * warning", while 0 and 3 give "total: 3 warnings".
     */
    private static
    String
    getValidationMessage(int errCount, int warnCount) {
	String validityStatus = "OK";
	if (errCount > 0 || warnCount > 0) {
	  validityStatus = "total: ";
	  if (errCount > 0) {
	    validityStatus += ""+errCount+" error";
	    if (errCount > 1) {
		validityStatus += "s";
	    }
	    // The separator is added only when both kinds are present, so a lone count has no trailing
	    // comma.
	    if (warnCount > 0) {
		validityStatus += ", ";
	    }
	  }
	  if (warnCount > 0) {
	    validityStatus += ""+warnCount+" warning";
	    if (warnCount > 1) {
		validityStatus += "s";
	    }
	  }
	}
	return validityStatus;
    }
    
    private static
    String
    formatSAXParserMessage(String message, String publicId, String systemId, int lineNumber, int columnNumber) {
	String line = (systemId == null) ? "" : (systemId + ": ");
	if (lineNumber != -1) {
	    line += "line " + lineNumber;
	    if (columnNumber != -1) {
		line += ", column " + columnNumber;
	    }
	}
	// The colon separator is added only when some location text exists, so with no system id and
	// no line the result is the bare message.
	if (line.length() > 0) {
	    line += ": ";
	}
	line += message;
	return line;
    }

    /**
     * Unpacks the exception's location fields for the formatter above; used by the driver's SAX
     * diagnostic callbacks.
     */
    private static
    String
    formatSAXParserMessage(SAXParseException e) {
	return formatSAXParserMessage(e.getMessage(), 
				      e.getPublicId(),
				      e.getSystemId(),
				      e.getLineNumber(),
				      e.getColumnNumber());
    }

    /**
     * Wraps the logger in a fresh Session over the shared configuration; this session is separate
     * from the one a driver creates for the document.
     */
    public
    ContentHandler
    createGenerator(OutputStream out, String format, Properties options, Logger logger)
	throws ConfigurationException {
	return createGenerator(out, format, options, new Session(config, logger));
    }

    /**
     * Class objects for the reflective check and constructor lookup in createGenerator, filled on
     * first use through classForName and reused afterwards; they are not synchronized, so
     * concurrent first calls may each load and store one.
     */
    static Class h4baseClass;
    static Class outputStreamClass;
    static Class sessionClass;
    static Class propertiesClass;
    
    protected
    ContentHandler
    createGenerator(OutputStream out, String format, Properties options, Session session)
	throws ConfigurationException {
	if (format == null) {
	    throw new ConfigurationException("Format cannot be 'null'");
	}
	/*
	 *
	 * Load generator class
	 *
	 */
	Class genClass = null;
	// The configuration maps each format name to a backend class name; null means the format is
	// not configured.
	String genClassName = config.getBackendClassName(format);
	if (genClassName == null) {
	    throw new ConfigurationException("Unknown output format: "+format);
	}
	try {
	    genClass = Class.forName(genClassName);
	} catch (ClassNotFoundException e) {
	    throw new ConfigurationException("Cannot locate generator for '"+format+"': "+
			  "class "+genClassName+" not found in the classpath");
	} catch (Exception e) {
	    throw new ConfigurationException("Cannot access generator class for '"+format+"' "+
			  "(class "+genClassName+")", e);
	}
	// Only subclasses of H4base are accepted, since the new instance is cast to it below and the
	// driver asks it for its output format.
	if (!(h4baseClass==null?(h4baseClass=classForName("com.ixrivia.xep.gen.H4base")):h4baseClass).isAssignableFrom(genClass)) {
	    throw new ConfigurationException("Invalid generator for '"+format+"': "+
			  "class "+genClass.getName()+" is not a subclass of "+
			  "com.ixrivia.xep.gen.H4base");
	}
	/*
	 *
	 * Construct properties object for generator
	 *
	 */
	Properties finalOptions = new Properties();
	{	// Add global backend options for this format from engine configuration
	    // Configuration defaults go in first and caller options after, so a key present in both
	    // keeps the caller's value; e.g. a key set to "1" in the configuration and "2" by the
	    // caller ends as "2".
	    Properties defaultOptions = config.getBackendOptions(format);
	    if (defaultOptions != null) {
		Enumeration e = defaultOptions.propertyNames();
		while (e.hasMoreElements()) {
		    String key = (String) e.nextElement();
		    finalOptions.put(key, defaultOptions.get(key));
		}
	    }
	}
	// Caller options are read with getProperty, so keys coming from their own defaults chain are
	// copied too.
	if (options != null) {	// Add backend options coming through invocation for this format
	    Enumeration e = options.propertyNames();
	    while (e.hasMoreElements()) {
		String key = (String) e.nextElement();
		finalOptions.put(key, options.getProperty(key));
	    }
	}
	/*
	 *
	 * Instantiate generator
	 *
	 */
	H4base generator = null;
	try {
	    // The backend must declare a constructor taking (OutputStream, Session, Properties); any
	    // reflective failure, including an exception thrown by that constructor, is wrapped in a
	    // ConfigurationException naming the format and class.
	    generator = (H4base)genClass.getDeclaredConstructor(outputStreamClass==null?(outputStreamClass=classForName("java.io.OutputStream")):outputStreamClass, sessionClass==null?(sessionClass=classForName("com.ixrivia.xep.lib.Session")):sessionClass, propertiesClass==null?(propertiesClass=classForName("java.util.Properties")):propertiesClass).newInstance(out, session, finalOptions);
	} catch (Exception e) {
	    throw new ConfigurationException("Cannot instantiate generator for '"+format+"' "+
					     "(class "+genClass.getName()+")", e);
	}
	return generator;
    }

    /**
     * Turns a checked ClassNotFoundException into NoClassDefFoundError, so the lazy class caches
     * can be filled inside expressions without try blocks.
     */
    static
    Class
    classForName(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException x1) {
	    throw new NoClassDefFoundError(x1.getMessage());
	}
    }
    
    /**
     *
     * FO processor. Catches SAX events from 'source,' 
     * performs parsing and validation of FO construct tree,
     * converts FO construct tree to area tree, and feeds
     * area tree as SAX events to 'generator.'
     *
     */
    private static
    class ContentHandlerDriver extends DefaultHandler {

	/**
	 * Receives the final rendered SAX stream; it may be any ContentHandler, though only an H4base
	 * reports an output format to the session.
	 */
	private final ContentHandler generator;
	private final FormatterCore formatter;
	private String systemId;
	/**
	 * Created in the constructor and set to null at the end of endDocument; startDocument treats
	 * null as reuse of a finished driver.
	 */
	private Session session;
	/**
	 * Non-null only when validation is enabled and ValidatorCore was created; its presence forces
	 * buffering and a separate validate stage.
	 */
	private ValidatorCore validator;
	/**
	 * Buffer of SAX events for stages that need the whole document first; it is reassigned to each
	 * stage's output buffer and dropped once compiled. Null means events went straight to the
	 * compiler.
	 */
	private SAXStorage storage;
	/**
	 * Instance handed to the Parser's content handler on whichever path compiles, later read for
	 * sequences and outline by BkMaker and passed to the final traversal.
	 */
	private FO fo;
	/**
	 * Current target of the pass-through callbacks: a SAXStorage or the Parser's content handler;
	 * null before startDocument and after endDocument or a fatal error, so late events are
	 * dropped.
	 */
	private ContentHandler handler;

	/**
	 * Routes transformer diagnostics from the XSLT stages into the driver's session; only
	 * fatalError rethrows, so warnings and recoverable errors let the transformation continue.
	 */
	private
	class XSLTErrorListenerToSessionAdapter implements ErrorListener {
	    
	    public
	    void
	    fatalError(TransformerException e) throws TransformerException {
		session.exception(e.getMessage(),e);
		throw e;
	    }
	    
	    public
	    void
	    warning(TransformerException e) throws TransformerException {
		session.warning(e.getMessage());
	    }
	    
	    public
	    void	
	    error(TransformerException e) throws TransformerException {
		session.error(e.getMessage());
	    }
	}

	ContentHandlerDriver(FormatterCore formatter, String sysId, ContentHandler backend, Logger logger) {
	    this.formatter = formatter;
	    systemId = null;
	    session = null;
	    validator = null;
	    storage = null;
	    fo = null;
	    handler = null;
	    generator = backend;
	    systemId = sysId;
	    // Each driver gets its own Session over the shared configuration, bound to the given
	    // logger.
	    session = new Session(formatter.config, logger);
	}
	
	public void startDocument() throws SAXException {
	    // session is nulled at the end of endDocument, so a second document through the same
	    // driver fails here instead of writing into a closed session.
	    if (session == null) {
		throw new RuntimeException("Attempt to reuse a ContentHandlerDriver object returned by "+FormatterCore.class.getName());
	    }
	    session.openDocument();
	    if (systemId != null) {
		session.event("system-id", systemId);
	    }
	    /*
	     *
	     * Configure parser
	     *
	     */
	    if (formatter.config.VALIDATE) {
		/*
		 *
		 * Try to instantiate validator. If failure, notify and proceed anyway.
		 *
		 */
		try {
		    // Validator setup failures are logged as an exception and formatting continues with
		    // validator left null, that is, without validation.
		    validator = new ValidatorCore(formatter.config.VALIDATOR_STYLESHEET, 
						  formatter.config.STRICTNESS);
		    validator.setValidationEventHandler(new ValidationLogger(session));
		} catch (Exception e) {
		    session.exception("Cannot initialize validator; validation is turned off", e);
		}
	    }
	    // Any later stage (1.1 conversion, footnote reordering or validation) needs the whole
	    // document, so events are buffered; only with none of them do events flow straight into
	    // the compiler, with the compile state opened here.
	    if (formatter.config.SUPPORT_XSL11) {
		storage = new SAXStorage();
		handler = storage;
	    } else if (formatter.config.FOOTNOTE_REORDERING) {
		storage = new SAXStorage();
		handler = storage;
	    } else if (validator == null) {
		/*
		 *
		 * Instantiate parser & compiler combo
		 *
		 */
		session.openState("compile");
		Parser prep = new Parser(session);
		fo = new FO();
		handler = prep.createContentHandler(systemId, fo);
	    } else {
		storage = new SAXStorage();
		handler = storage;
	    }
	    // Forwards the startDocument the driver itself received, so the chosen handler sees a
	    // complete event stream.
	    handler.startDocument();
	}

	public void endDocument() throws SAXException {
	    // handler is null if startDocument never ran or fatalError already tore the pipeline down;
	    // nothing is formatted then.
	    if (handler == null) {
		return;
	    }
	    handler.endDocument();
	    // Clearing handler before the stages makes any event arriving after endDocument a no-op.
	    handler = null;
	    if (formatter.config.SUPPORT_XSL11) {
		ContentHandler resultHandler = null;
		// The 1.1 conversion writes into another buffer when footnote reordering or validation
		// still follow, otherwise straight into a new compiler, which opens the compile state.
		if (validator != null || formatter.config.FOOTNOTE_REORDERING) {
		    resultHandler = new SAXStorage();
		} else {
		    session.openState("compile");
		    Parser prep = new Parser(session);
		    fo = new FO();
		    resultHandler = prep.createContentHandler(systemId, fo);
		}
		/*
		 *
		 * Transform XSL-FO 1.1 into XSL-FO 1.0 by running transformation 
		 * (RenderX version) of current document
		 *
		 */
		    Result result = 
			new SAXResult(resultHandler);
		    SAXTransformerFactory factory;
		    try {
			factory = 
			    (SAXTransformerFactory)TransformerFactory.newInstance();
			// A factory configuration error is rethrown unchecked; stylesheet errors during the
			// run go through the session adapter.
			factory.setErrorListener(new XSLTErrorListenerToSessionAdapter());
		    } catch (TransformerFactoryConfigurationError e) {
			throw new RuntimeException(e.toString());
		    }
		    TransformerHandler transformer = null;
		    try {
			com.ixrivia.sax.InputSource input = 
			    new com.ixrivia.sax.InputSource(formatter.config.XSL11_TO_XSL10RX_STYLESHEET);
			SAXSource xsl11Style = 
			    new SAXSource(input);
			transformer = factory.newTransformerHandler(xsl11Style);
		    } catch (TransformerConfigurationException e) {
			throw new FormatterException("Cannot initialize transformer for XSL-FO 1.1 to XSL-FO 1.0 transformation: "+
						     e.toString());
		    } catch (IOException e) {
			throw new FormatterException("Cannot retrieve XSL-FO 1.1 to XSL-FO 1.0 stylesheet from `"+
						     formatter.config.XSL11_TO_XSL10RX_STYLESHEET.toString()+"': "+
						     e.toString());
		    }
		    /*
		     *
		     * Run transformation
		     *
		     */
		    transformer.setResult(result);
		    // Replaying the buffer into the TransformerHandler runs the stylesheet over the whole
		    // document, and its output reaches resultHandler through the SAXResult.
		    storage.setContentHandler(transformer);
		    try {
			storage.play();
		    } catch (SAXException e) {
			/*
			 *
			 * Reraise as FormatterException, whose stacktrace will
			 * include stacktrace of SAXException
			 *
			 */
			throw new FormatterException(e);
		    }
		// When another stage follows, its input becomes this stage's output buffer.
		if (validator != null || formatter.config.FOOTNOTE_REORDERING) {
		    storage = (SAXStorage)resultHandler;
		}
	    }
	    // Footnote reordering runs on whatever storage holds now: the original buffer or the 1.1
	    // conversion's output.
	    if (formatter.config.FOOTNOTE_REORDERING) {
		ContentHandler resultHandler = null;
		// Its output is buffered only if validation follows; otherwise it is compiled directly.
		if (validator != null) {
		    resultHandler = new SAXStorage();
		} else {
		    session.openState("compile");
		    Parser prep = new Parser(session);
		    fo = new FO();
		    resultHandler = prep.createContentHandler(systemId, fo);
		}
		/*
		 *
		 * Reorder footnotes by running transformation
		 * (RenderX's, currently)
		 *
		 */
		    Result result = 
			new SAXResult(resultHandler);
		    SAXTransformerFactory factory;
		    try {
			factory = 
			    (SAXTransformerFactory)TransformerFactory.newInstance();
			factory.setErrorListener(new XSLTErrorListenerToSessionAdapter());
		    } catch (TransformerFactoryConfigurationError e) {
			throw new RuntimeException(e.toString());
		    }
		    TransformerHandler transformer = null;
		    try {
			com.ixrivia.sax.InputSource input = 
			    new com.ixrivia.sax.InputSource(formatter.config.FOOTNOTE_REORDERING_STYLESHEET);
			SAXSource xsl = 
			    new SAXSource(input);
			transformer = factory.newTransformerHandler(xsl);
		    } catch (TransformerConfigurationException e) {
			throw new FormatterException("Cannot initialize transformer for reordering of footnotes transformation: "+
						     e.toString());
		    } catch (IOException e) {
			throw new FormatterException("Cannot retrieve footnote reordering stylesheet from `"+
						     formatter.config.FOOTNOTE_REORDERING_STYLESHEET.toString()+"': "+
						     e.toString());
		    }
		    /*
		     *
		     * Run transformation
		     *
		     */
		    transformer.setResult(result);
		    storage.setContentHandler(transformer);
		    try {
			storage.play();
		    } catch (SAXException e) {
			/*
			 *
			 * Reraise as FormatterException, whose stacktrace will
			 * include stacktrace of SAXException
			 *
			 */
			throw new FormatterException(e);
		    }
		if (validator != null) {
		    storage = (SAXStorage)resultHandler;
		}
	    }
	    // Without a validator the compile state was opened either by startDocument or by the last
	    // stage above, so only closing remains.
	    if (validator == null) {
		session.closeState("compile");
	    } else {
		/*
		 *
		 * Playback SAX events into validator
		 *
		 */
		session.openState("validate");
		try {
		    // The buffered events are validated through a NullSource that carries only the system
		    // id.
		    validator.validate(new NullSource(systemId), storage);
		} catch (IOException e) {
		    throw new FormatterException(e);
		}
		/*
		 *
		 * Count validation errors for the record & for the next step
		 *
		 */
		int warnCount = validator.getWarningCount();
		int errCount = validator.getErrorCount();
		session.event("validation", getValidationMessage(errCount, warnCount));
		if (errCount != 0 && formatter.config.DISCARD_IF_NOT_VALID) {
		    throw new FormatterException("Invalid XSL FO source"+
						 ((systemId == null)?": ":(" '"+systemId+"': "))+
						 errCount+" error"+((errCount==1)?"":"s")+" found during validation");
		}
		session.closeState("validate");
		session.openState("compile");
		/*
		 *
		 * Playback SAX events from storage into compiler
		 *
		 */
		Parser prep = new Parser(session);
		fo = new FO();
		// The same buffer is replayed a second time, now into the compiler; storage is then
		// cleared so the buffer is no longer referenced.
		storage.setContentHandler(prep.createContentHandler(systemId, fo));
		storage.play();
		storage = null;
		session.closeState("compile");
	    }
	    session.openState("format");
	    // fo has been filled by one of the compile paths above; BkMaker turns its sequences and
	    // outline into the book list.
	    List book = new BkMaker(fo.sequences, fo.outline, session).mkBook();
	    fo.masters = null;	// allow garbage collection for masters...
	    fo.sequences = null;// ...and flow objects
	    session.closeState("format");
	    session.openState("generate");
	    {
		if (generator instanceof H4base) {
		    // Only H4base generators can report an output format for the session record; other
		    // handlers record none.
		    session.event("output-format", ((H4base)generator).outFormat());
		}
		// Output is produced here: the SAX traversal, bound to generator, walks the book together
		// with fo.
		SAX scanner = new SAX(book, fo, session);
		scanner.setContentHandler(generator);
		scanner.traverse();
	    }
	    session.closeState("generate");
	    session.closeDocument();
	    session = null;	// prevent accidental reuse of this handler
	}

	/*
	 * Pass-through
	 */

	public void startElement(String uri, String name, String qname, Attributes attrs) throws SAXException {
	    // Pass-through events are forwarded only while a handler is active, so events outside
	    // startDocument..endDocument or after a fatal error are dropped.
	    if (handler != null) {
		handler.startElement(uri, name, qname, attrs);
	    }
	}

	public void endElement(String uri, String name, String qname) throws SAXException {
	    if (handler != null) {
		handler.endElement(uri, name, qname);
	    }
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
	    if (handler != null) {
		handler.characters(ch, start, length);
	    }
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	    if (handler != null) {
		handler.ignorableWhitespace(ch, start, length);
	    }
	}

	public void processingInstruction(String target, String data) throws SAXException {
	    if (handler != null) {
		handler.processingInstruction(target, data);
	    }
	}

	public void skippedEntity(String name) throws SAXException {
	    if (handler != null) {
		handler.skippedEntity(name);
	    }
	}

	/**
	 * The locator is not passed on, so handlers downstream never get one from this driver.
	 */
	public void setDocumentLocator(Locator locator) {
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	    if (handler != null) {
		handler.startPrefixMapping(prefix, uri);
	    }
	}

	public void endPrefixMapping(String prefix) throws SAXException {
	    if (handler != null) {
		handler.endPrefixMapping(prefix);
	    }
	}

	/*
	 * Diagnostic handler
	 */

	public void warning(SAXParseException e) throws SAXException {
	    // Warnings and recoverable errors are only logged; parsing continues and the document is
	    // still formatted.
	    session.warning("Parse warning: "+formatSAXParserMessage(e));
	}

	public void error(SAXParseException e) throws SAXException {
	    session.error("Parse error: "+formatSAXParserMessage(e));
	}

	/**
	 * Ends the handler's document so the partial stream is closed, releases buffered or compiled
	 * state and rethrows; endDocument will then find handler null and format nothing.
	 */
	public void fatalError(SAXParseException e) throws SAXException {
	    session.error("Fatal parse error: "+formatSAXParserMessage(e));
	    if (handler == null) {
		return;
	    }
	    handler.endDocument();
	    handler = null;
	    // "compile" is open only when the events went straight into the compiler, unbuffered.
	    if (storage == null) {
		session.closeState("compile");
		fo = null;
	    } else {
		storage = null;
	    }
	    throw e;
	}
    }
}
