/*
 * Checks an FO document by running it through an XSL processor loaded with a validation
 * stylesheet. The document handler is a no-op HandlerBase, so only the error events the transform
 * raises matter. The constructor installs a default reader, the MessageHandler as error handler
 * and a console event handler, then loads the stylesheet and sets its strictness parameter. Each
 * validate call resets the counters, swaps in the caller's reader and parses. MessageHandler sorts
 * each message by its prefix into warnings or errors and forwards it to the current
 * ValidationEventHandler, and the counts stay readable until the next validate.
 */
package com.ixrivia.xep;

import com.jclark.xsl.sax.XSLProcessor;
import com.jclark.xsl.sax.XSLProcessorImpl;
import com.ixrivia.sax.InputSource;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.URLSpec;

import java.io.IOException;
import java.util.StringTokenizer;

import org.xml.sax.ErrorHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderAdapter;

class ValidatorCore {

  private XSLProcessor processor = new XSLProcessorImpl();
  private MessageHandler handler = new MessageHandler();

  public ValidatorCore(URLSpec stylesource, int strictness)  throws SAXException, IOException {
    setXMLReader(XMLReaderFactory.createXMLReader());
    ((Parser) processor).setDocumentHandler(new HandlerBase());
    ((Parser) processor).setErrorHandler(handler);
    // Console printing is the default until setValidationEventHandler replaces it; MessageHandler
    // needs a handler set before any message arrives.
    handler.setValidationEventHandler(new DefaultValidationEventHandler());
      
    processor.loadStylesheet(new InputSource(stylesource));
      
    // Stylesheet parameters are strings, so a strictness of 1 is passed as "1".
    processor.setParameter("strictness", ""+strictness);
  }

  public int validate(org.xml.sax.InputSource src, XMLReader parser) throws SAXException, IOException {
    // Counters are cleared first so the returned count and later getters cover this document only.
    handler.reset();
    setXMLReader(parser);
    ((Parser) processor).parse(src);
    return handler.getErrorCount();
  }

  public int getErrorCount() {
    return handler.getErrorCount();
  }

  public int getWarningCount() {
    return handler.getWarningCount();
  }

  /**
   * The standard SAX adapter is used when the reader accepts the namespace-prefixes feature; if
   * setFeature throws a SAXException, the reader is wrapped in the project's own adapter instead.
   */
  private void setXMLReader(XMLReader reader) throws SAXException {
    try {
      reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
      processor.setParser(new XMLReaderAdapter(reader));
    } catch (SAXException se) {
      processor.setParser(new com.ixrivia.sax.XMLReaderAdapter(reader));
    }
  }

  public void setValidationEventHandler(ValidationEventHandler eventHandler) {
    handler.setValidationEventHandler(eventHandler);
  }

  protected static class MessageHandler implements ErrorHandler {

    private int warningCount = 0;
    private int errorCount = 0;

    public void reset() {
      warningCount = 0;
      errorCount = 0;
    }

    public int getErrorCount() {
      return errorCount;
    }

    public int getWarningCount() {
      return warningCount;
    }

    private ValidationEventHandler handler = null;
      
    protected void dispatchMessage(SAXParseException spe) throws SAXParseException {
      String message = spe.getMessage();
      // A message "[warning] bad value" counts as a warning and reaches the handler as "bad
      // value", with the prefix removed and the rest trimmed; "[error]" messages are treated the
      // same way as errors.
      if (message != null && message.startsWith("[warning]")) {

	warningCount++;
	handler.warning(message.substring("[warning]".length()).trim(),
			spe.getPublicId(),
			spe.getSystemId(),
			spe.getLineNumber(),
			spe.getColumnNumber());
      } else if (message != null && message.startsWith("[error]")) {
	
	errorCount++;
	handler.error(message.substring("[error]".length()).trim(),
		      spe.getPublicId(),
		      spe.getSystemId(),
		      spe.getLineNumber(),
		      spe.getColumnNumber());
      } else {
	// Any other message, including a null one or a plain parser error, counts as an error and is
	// passed on unchanged.
	errorCount++;
	handler.error(message,
		      spe.getPublicId(),
		      spe.getSystemId(),
		      spe.getLineNumber(),
		      spe.getColumnNumber());
      }
    }
      
    public void warning(SAXParseException spe) throws SAXParseException {
      dispatchMessage(spe);
    }

    public void error(SAXParseException spe) throws SAXParseException {
      dispatchMessage(spe);
    }
      
    public void fatalError(SAXParseException spe) throws SAXParseException {
      dispatchMessage(spe);
    }

    public void setValidationEventHandler(ValidationEventHandler eventHandler) {
      handler = eventHandler;
    }
  }

  protected static class DefaultValidationEventHandler implements ValidationEventHandler {
    public void warning(String message, String publicId, String systemId, int lineNumber, int columnNumber) {
      formatMessage("warning", message, publicId, systemId, lineNumber, columnNumber);
    }

    public void error(String message, String publicId, String systemId, int lineNumber, int columnNumber) {
      formatMessage("error", message, publicId, systemId, lineNumber, columnNumber);
    }

    private void formatMessage(String caption, String message, String publicId, String systemId, int lineNumber, int columnNumber) {
      System.err.print(systemId);
      // -1 marks an unknown position, so the column is printed only when the line is known.
      if (lineNumber != -1) {
	System.err.print(": line "+lineNumber);
	if (columnNumber != -1)
	  System.err.print(", column "+columnNumber);
      }
      System.err.println();

      // word-wrap the message at 71 columns
      int column = 0;
      // Tokens are split on whitespace, and one that would pass column 71 starts a new line: at
      // column 68 a 4-letter word gives 72, so it wraps and leaves column at 4. A single token
      // longer than 71 is never broken.
      StringTokenizer st = new StringTokenizer(message == null ? "" : message);
      while (st.hasMoreTokens()) {
	String token = st.nextToken();
	if (column + token.length() > 71) {
	  System.err.println();
	  System.err.print(token);
	  column = token.length();
	} else {
	  if (column > 0) {
	    System.err.print(" ");
	    column++;
	  }
	  System.err.print(token);
	  column += token.length();
	}
      }
      // The first newline ends the last wrapped line, and the second leaves a blank line between
      // messages.
      System.err.println();
      System.err.println();
    }
  }
}
