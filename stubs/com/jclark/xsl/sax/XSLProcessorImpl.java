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

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributeListImpl;
import org.xml.sax.helpers.ParserAdapter;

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
        try {
            templates = factory.newTemplates(new SAXSource(reader(), stylesheet));
        } catch (TransformerException e) {
            throw toSAXException(e);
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
            transformer.transform(new SAXSource(reader(), source),
                                  new SAXResult(new DocumentHandlerBridge(documentHandler)));
        } catch (TransformerException e) {
            throw toSAXException(e);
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
        SourceLocator loc = e.getLocator();
        return loc == null
            ? new SAXParseException(e.getMessage(), null, null, -1, -1)
            : new SAXParseException(e.getMessage(), loc.getPublicId(), loc.getSystemId(),
                                    loc.getLineNumber(), loc.getColumnNumber());
    }

    private static SAXException toSAXException(TransformerException e) {
        Throwable cause = e.getException();
        if (cause instanceof SAXException)
            return (SAXException)cause;
        return toParseException(e);
    }

    /** Passes the transformer's warnings and errors (xsl:message among them) to the error handler. */
    private class Listener implements ErrorListener {
        public void warning(TransformerException e) throws TransformerException {
            try {
                if (errorHandler != null)
                    errorHandler.warning(toParseException(e));
            } catch (SAXException se) {
                throw new TransformerException(se);
            }
        }

        public void error(TransformerException e) throws TransformerException {
            try {
                if (errorHandler != null)
                    errorHandler.error(toParseException(e));
            } catch (SAXException se) {
                throw new TransformerException(se);
            }
        }

        public void fatalError(TransformerException e) throws TransformerException {
            try {
                if (errorHandler != null)
                    errorHandler.fatalError(toParseException(e));
            } catch (SAXException se) {
                throw new TransformerException(se);
            }
            throw e;
        }
    }

    /** Passes SAX2 content events on to a SAX1 document handler, attributes by qualified name. */
    private static class DocumentHandlerBridge implements ContentHandler {
        private final DocumentHandler handler;

        DocumentHandlerBridge(DocumentHandler handler) {
            this.handler = handler;
        }

        public void setDocumentLocator(Locator locator) {
            handler.setDocumentLocator(locator);
        }

        public void startDocument() throws SAXException {
            handler.startDocument();
        }

        public void endDocument() throws SAXException {
            handler.endDocument();
        }

        public void startPrefixMapping(String prefix, String uri) {
        }

        public void endPrefixMapping(String prefix) {
        }

        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException {
            AttributeListImpl list = new AttributeListImpl();
            for (int i = 0; i < atts.getLength(); i++)
                list.addAttribute(atts.getQName(i), atts.getType(i), atts.getValue(i));
            handler.startElement(qName, list);
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            handler.endElement(qName);
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            handler.characters(ch, start, length);
        }

        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            handler.ignorableWhitespace(ch, start, length);
        }

        public void processingInstruction(String target, String data) throws SAXException {
            handler.processingInstruction(target, data);
        }

        public void skippedEntity(String name) {
        }
    }
}
