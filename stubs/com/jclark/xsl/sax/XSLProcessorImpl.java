// Stand-in for the XSLT processor XT, which no package registry serves: only the members that
// com.ixrivia.sax.XPP and com.ixrivia.xep.ValidatorCore call. The transformation is done by the
// JDK's javax.xml.transform; the result goes to the document handler as SAX1 events.
package com.jclark.xsl.sax;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.ParserAdapter;
import org.xml.sax.helpers.XMLReaderAdapter;

/**
 * Applies a stylesheet to the documents it parses, acting as a SAX1 parser whose events are the
 * result of the transformation. Stylesheet messages and errors go to the error handler as
 * SAXParseExceptions carrying the message text.
 */
public class XSLProcessorImpl implements XSLProcessor, Parser {
    private Parser parser;
    private DocumentHandler documentHandler;
    private ErrorHandler errorHandler;
    private EntityResolver entityResolver;
    private DTDHandler dtdHandler;
    private Templates templates;
    /** The system id of the document being transformed, for messages that carry no location. */
    private String systemId;
    /** The parser's error that ended the document being read; the transformer only echoes it. */
    private SAXParseException parseError;
    private final Hashtable parameters = new Hashtable();

    public void setParser(Parser parser) {
        this.parser = parser;
    }

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public void loadStylesheet(InputSource stylesheet) throws SAXException, IOException {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setErrorListener(new Listener());
        parseError = null;
        try {
            templates = factory.newTemplates(new SAXSource(reader(), stylesheet));
        } catch (TransformerException e) {
            throw failure(e);
        }
    }

    public void parse(InputSource source) throws SAXException, IOException {
        if (templates == null)
            throw new SAXException("no stylesheet loaded");
        try {
            Transformer transformer = templates.newTransformer();
            transformer.setErrorListener(new Listener());
            for (Enumeration e = parameters.keys(); e.hasMoreElements(); ) {
                String name = (String)e.nextElement();
                transformer.setParameter(name, parameters.get(name));
            }
            // The JDK's SAX2-to-SAX1 adapter, used only as a content handler, passes the result to
            // the document handler, attributes (namespace declarations among them) by qualified
            // name.
            ParserAdapter reader = reader();
            systemId = source.getSystemId();
            parseError = null;
            XMLReaderAdapter result = new XMLReaderAdapter(reader);
            result.setDocumentHandler(documentHandler);
            transformer.transform(new SAXSource(reader, source), new SAXResult(result));
        } catch (TransformerException e) {
            throw failure(e);
        }
    }

    public void parse(String systemId) throws SAXException, IOException {
        parse(new InputSource(systemId));
    }

    public void setDocumentHandler(DocumentHandler handler) {
        documentHandler = handler;
    }

    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    public void setEntityResolver(EntityResolver resolver) {
        entityResolver = resolver;
    }

    public void setDTDHandler(DTDHandler handler) {
        dtdHandler = handler;
    }

    public void setLocale(Locale locale) throws SAXException {
        parser.setLocale(locale);
    }

    /** The parser as a SAX2 reader, with the handlers set on this processor. */
    private ParserAdapter reader() throws SAXException {
        if (parser == null)
            throw new SAXException("no parser set");
        ParserAdapter reader = new ParserAdapter(parser) {
            // The JDK transformer offers its processing limits as properties, which a SAX1 parser
            // has no place for.
            public void setProperty(String name, Object value) {
            }

            public void parse(InputSource input) throws IOException, SAXException {
                try {
                    super.parse(input);
                } catch (SAXParseException e) {
                    parseError = e;
                    throw e;
                }
            }
        };
        if (errorHandler != null)
            reader.setErrorHandler(errorHandler);
        if (entityResolver != null)
            reader.setEntityResolver(entityResolver);
        if (dtdHandler != null)
            reader.setDTDHandler(dtdHandler);
        return reader;
    }

    private static SAXParseException toParseException(TransformerException e) {
        // A parse error of the input comes back wrapped; its own message is the one to give.
        Throwable cause = e;
        while (cause.getCause() != null)
            cause = cause.getCause();
        SourceLocator loc = e.getLocator();
        return loc == null
            ? new SAXParseException(cause.getMessage(), null, null, -1, -1)
            : new SAXParseException(cause.getMessage(), loc.getPublicId(), loc.getSystemId(),
                                    loc.getLineNumber(), loc.getColumnNumber());
    }

    /** The parser's error is reported once, with its position, and thrown; else as toSAXException. */
    private SAXException failure(TransformerException e) throws SAXException {
        if (parseError == null)
            return toSAXException(e);
        if (errorHandler != null)
            errorHandler.fatalError(parseError);
        return parseError;
    }

    /** An exception thrown by the handlers comes back as it was thrown. */
    private static SAXException toSAXException(TransformerException e) {
        for (Throwable cause = e; cause != null; cause = cause.getCause())
            if (cause instanceof SAXException)
                return (SAXException)cause;
        return toParseException(e);
    }

    /** Passes the transformer's warnings and errors (xsl:message among them) to the error handler. */
    private class Listener implements ErrorListener {
        public void warning(TransformerException e) throws TransformerException {
            report(0, e);
        }

        public void error(TransformerException e) throws TransformerException {
            report(1, e);
        }

        public void fatalError(TransformerException e) throws TransformerException {
            report(2, e);
            throw e;
        }

        private void report(int severity, TransformerException e) throws TransformerException {
            if (errorHandler == null || parseError != null)
                return;
            SAXParseException spe = toParseException(e);
            if (spe.getSystemId() == null)
                spe = new SAXParseException(spe.getMessage(), null, systemId, -1, -1);
            try {
                if (severity == 0)
                    errorHandler.warning(spe);
                else if (severity == 1)
                    errorHandler.error(spe);
                else
                    errorHandler.fatalError(spe);
            } catch (SAXException se) {
                throw new TransformerException(se);
            }
        }
    }
}
