package com.ixrivia.xep;

import com.ixrivia.sax.JAXPSourceConverter;
import com.ixrivia.util.URLSpec;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class <code>Validator</code> allows XEP client applications to ensure that XEP can parse, optimize,
 * and typeset this FO source without failing.
 * When validating many documents, it may be a good idea to create a <code>Validator</code> object, register an event handler
 * using <code>setValidationEventHandler()</code>, and process all FO documents with the same
 * <code>Validator</code>. Map the errors reported by the event handler to whatever UI components
 * your client implements.
 */

public class Validator {
    private final static String VALIDATOR_STYLESHEET = "resource:/com/ixrivia/xep/folint.xsl";
    private final static int DEFAULT_STRICTNESS = 1;

    private final ValidatorCore core;

    /**
     * Creates a new <code>Validator</code> object.
     *
     * @exception SAXException if problems occur in connection to SAX
     * @exception IOException if problems occur loading a stylesheet or other auxiliary file
     */
    
    public Validator() throws SAXException, IOException {
	this(VALIDATOR_STYLESHEET, DEFAULT_STRICTNESS);
    }


    /**
     * Creates a new <code>Validator</code> object with a given
     * stylesheet file.
     *
     * @param stylesheet system id of the alternative XSL stylesheet to be used by this object
     *
     * @exception SAXException if problems occur in connection to SAX
     * @exception IOException if problems occur loading a stylesheet or other auxiliary file
     */
    
    public Validator(String stylesheet) throws SAXException, IOException {
	this(stylesheet, DEFAULT_STRICTNESS);
    }

    /**
     * Creates a new <code>Validator</code> object with a custom strictness.
     *
     * @param strictness the "strictness level" of validation
     *
     * @exception SAXException if problems occur in connection to SAX
     * @exception IOException if problems occur loading a stylesheet or other auxiliary file
     */
    
    public Validator(int strictness) throws SAXException, IOException {
	this(VALIDATOR_STYLESHEET, strictness);
    }

    /**
     * Creates a new <code>Validator</code> object with an alternative
     * stylesheet file and a custom strictness.
     *
     * @param stylesheet system id of the alternative XSL stylesheet to be used by this object
     * @param strictness the "strictness level" of validation
     *
     * @exception SAXException if problems occur in connection to SAX
     * @exception IOException if problems occur loading a stylesheet or other auxiliary file
     */
    
    public Validator(String stylesheet, int strictness) throws SAXException, IOException {
	// The stylesheet id is turned into a URLSpec here, so a malformed id fails at construction
	// with an IOException.
	core = new ValidatorCore(new URLSpec(stylesheet), strictness);
    }

    /**
     * Validates an FO document. If the document cannot be parsed due to structural errors in
     * the XML source, a SAXException or an IOException is thrown. Otherwise, the method
     * generates events that can be captured by the validation event handler, and returns
     * the number of <em>errors</em> encountered.
     *
     * @param source the FO source to be validated
     * @return the number of errors encountered
     * @exception SAXException if the document cannot be parsed
     * @exception IOException if the document cannot be read
     */
    
    public int validate(Source source) throws SAXException, IOException {
	// The converter supplies the SAX input, the parser to read it with, and any stream it opened
	// for that input.
	JAXPSourceConverter jaxp = new JAXPSourceConverter(source);
	try {
	    core.validate(jaxp.source, jaxp.parser);
	} finally {
	    // The opened stream is closed even when validation throws; a null stream means there is
	    // nothing to close.
	    if (jaxp.stream != null)
		jaxp.stream.close();
	}
	// The count covers only this document, because the core resets its counters at the start of
	// each run.
	return getErrorCount();
    }

    /**
     * Returns the number of errors.
     *
     * @return the number of errors encountered since the last call to <code>validate()</code>
     * @see #validate
     */

    public int getErrorCount() {
	return core.getErrorCount();
    }

    /**
     * Returns the number of warnings.
     *
     * @return the number of warnings generated since the last call to <code>validate()</code>
     * @see #validate
     */

    public int getWarningCount() {
	return core.getWarningCount();
    }

    /**
     * Sets a handler for validation events. Replaces the built-in handler. It can be as easy
     * as a dump into <code>System.err</code> - or a sophisticated callback to the GUI.
     *
     * @param eventHandler the new event handler
     */
    
    public void setValidationEventHandler(ValidationEventHandler eventHandler) {
	core.setValidationEventHandler(eventHandler);
    }

    /**
     * Simple incarnation of the validator in action.
     *
     * @param args one or several FO files to validate ("-" for standard input); if no parameters are specified, the usage message is displayed, otherwise for each file the file name and validation result is displayed on the standard error stream
     */
    
    public static void main(String args[]) {
	if (args.length == 0) {
	    System.err.println("Usage: com.ixrivia.xep.Validator <list of file names>");
	    return;
	}
	// One validator serves every file, so the stylesheet is loaded once rather than once per file.
	Validator validator = null;
	try {
	    validator = new Validator();
	} catch (Exception e) {
	    System.err.println("Cannot create Validator: "+e.toString());
	    return;
	}
	for (int i = 0; i < args.length; i++) {
	    InputSource src = null;
	    try {
		// "-" means standard input. It gets the system id "stdin" so that messages still name a
		// location.
		if ("-".equals(args[i])) {
		    src = new InputSource(System.in);
		    src.setSystemId("stdin");
		} else {
		    src = new InputSource(new URLSpec(args[i]).toString());
		}
	    } catch (Exception e) {
		// A bad file name skips only that file; the remaining arguments are still processed.
		System.err.println("Cannot create input source for file "+args[i]+": "+e.toString());
		continue;
	    }
	    try {
		validator.validate(new SAXSource(src));
		// Counts are read back through the getters rather than taken from the return value of
		// validate; both hold the same figure.
		int ec = validator.getErrorCount();
		int wc = validator.getWarningCount();
		System.err.print(("-".equals(args[i]) ? "<stdin>" : args[i])+": ");
		// Prints a summary such as "validation successful!", "3 warnings" or "2 errors, 1
		// warning", choosing the singular only for a count of 1.
		if (ec == 0) {
		    if (wc == 0)
			System.err.println("validation successful!");
		    else
			System.err.println(""+wc+" warning"+(wc == 1 ? "" : "s"));
		} else {
		    System.err.print(""+ec+" error"+(ec == 1 ? "" : "s"));
		    if (wc > 0)
			System.err.print(", "+wc+" warning"+(wc == 1 ? "" : "s"));
		    System.err.println();
		}
	    } catch (SAXException se) {
		System.err.println(args[i]+" could not be parsed due to structure errors");
		System.err.println(se.toString());
	    } catch (IOException ioe) {
		System.err.println(args[i]+" could not be parsed due to input problems");
		System.err.println(ioe.toString());
	    } catch (Exception e) {
		System.err.println(args[i]+" could not be parsed");
		System.err.println(e.toString());
	    }
	}
    }
}
