/*
 * Routes SAX warnings and errors to a logger with a line and column prefix, counting each kind,
 * and ends the parse on a fatal error by rethrowing it.
 */
package com.ixrivia.xep.pre;

import com.ixrivia.xep.lib.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SAXErrorHandler implements ErrorHandler 
{
	/**
	 * Counts of the problems reported since construction or the last reset.
	 */
	int errorCount = 0;
	int warningCount = 0;
	private final com.ixrivia.util.ErrorHandler logger;

	SAXErrorHandler (Logger logger) {
        this.logger = logger;
        reset();
    }

	public void reset() {
		errorCount = 0;
		warningCount = 0;
	}

	private static String formatMessage(SAXParseException e) {
		int lineno = e.getLineNumber();
		int colno = e.getColumnNumber();
		if (lineno <= 0) {
			return e.getMessage();
		}
		if (colno <= 0) {
			return "line "+lineno+": "+e.getMessage();
		}
		return "line "+lineno+", column "+colno+": "+e.getMessage();
	}
	
	public void warning (SAXParseException e) throws SAXException
	{
		logger.warning (formatMessage(e));
		warningCount++;
	}
	public void error (SAXParseException e) throws SAXException
	{
		logger.error (formatMessage(e));
        errorCount++;
	}
	public void fatalError (SAXParseException e) throws SAXException
	{
        // don't try to recover from XML errors
		throw e;
	}
}
