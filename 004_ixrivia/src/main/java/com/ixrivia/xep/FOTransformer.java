/*
 * Runs a source through an optional XSLT stage into a Formatter, or hands the source straight to
 * the Formatter when there is no Transformer. The parameter, URI resolver and error listener
 * accessors all check whether a Transformer is present: with one, calls pass through to it;
 * without one, values are only kept in local fields. The stylesheet constructors build the
 * Transformer through a factory that must support SAXResult, with an optional resolver class named
 * by a user property. transform creates the Formatter's content handler and feeds the XSLT output
 * into it as SAX events.
 */
package com.ixrivia.xep;

import com.ixrivia.sax.JAXPTransformerAdapter;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.User;
import com.ixrivia.xep.lib.DefaultLogger;
import com.ixrivia.xep.lib.Logger;

import java.io.IOException;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FOTransformer {

    /**
     * Sentinel meaning no custom resolver: an absent property, or one equal to this value, leaves
     * the factory's resolver unchanged.
     */
    private static final String DEFAULT_RESOLVER_CLASS_NAME = "none";

    // null if there is no transformer
    private final Transformer transformer;

    /**
     * Receives either the raw source through render or the transformer's SAX output through a
     * content handler.
     */
    private final Formatter engine;

    /**
     * Read by the inline listener in transform when it reports errors; setLogger replaces it.
     */
    private /*nonfinal*/ Logger storedLogger = null;

    private /*nonfinal*/ URIResolver storedResolver = null;

    /**
     * Set only by setErrorListener; while it is null, transform installs its own logging listener.
     */
    private /*nonfinal*/ ErrorListener storedListener = null;

    /**
     * Parameter store used only when there is no transformer.
     */
    private final Hashtable storedParameters = new Hashtable();

    public FOTransformer(Formatter formatter) {
        this(formatter, new DefaultLogger());
    }

    public FOTransformer(Formatter formatter, Logger logger) {
        this((Transformer)null, formatter, logger);
    }

    public FOTransformer(Source stylesource, Formatter formatter)
            throws TransformerConfigurationException {
        this(stylesource, formatter, new DefaultLogger());
    }

    public FOTransformer(Source stylesource, Formatter formatter, Logger logger)
            throws TransformerConfigurationException {
        // The same LoggerListener is attached to the factory, for stylesheet compilation errors,
        // and to the resulting transformer.
        this(createTransformer(stylesource, new LoggerListener(logger)),
                formatter, logger);
    }

    public FOTransformer(Transformer parent, Formatter formatter) {
        this(parent, formatter, new DefaultLogger());
    }

    public FOTransformer(Transformer parent, Formatter formatter,
            Logger logger) {
        transformer = parent;
        engine = formatter;
        this.storedLogger = logger;
    }

    private static Transformer createTransformer(Source stylesource,
            ErrorListener listener) throws TransformerConfigurationException {
        final TransformerFactory factory = createTransformerFactory(listener);
        final Transformer trans = factory.newTransformer(stylesource);
        trans.setErrorListener(listener);
        // Copies the factory's resolver, which may come from the user property, so URI lookups
        // during the transform use the same resolver.
        final URIResolver res = factory.getURIResolver();
        if (res != null) {
            trans.setURIResolver(res);
        }
        return trans;
    }

    private static TransformerFactory createTransformerFactory(
            ErrorListener listener) throws TransformerConfigurationException {
        TransformerFactory factory = null;
        try {
            // Wraps the configuration Error in a checked exception, so callers handle a single
            // exception type.
            factory = TransformerFactory.newInstance();
        } catch (TransformerFactoryConfigurationError e) {
            throw new TransformerConfigurationException(e.toString());
        }
        // transform always writes through a SAXResult, so a factory without this feature cannot be
        // used.
        if (!factory.getFeature(SAXResult.FEATURE)) {
            throw new TransformerConfigurationException("TransformerFactory"
                    + " does not support SAX result: cannot create FOTransformer");
        }
        factory.setErrorListener(listener);
        // Names a URIResolver class to instantiate by reflection; that class needs an accessible
        // no-argument constructor.
        String resolverClassName = User
                .getProperty("com.ixrivia.jaxp.uriresolver");
        if (resolverClassName == null) {
            resolverClassName = DEFAULT_RESOLVER_CLASS_NAME;
        }
        if (!(DEFAULT_RESOLVER_CLASS_NAME.equals(resolverClassName))) {
            try {
                final Class clazz = Class.forName(resolverClassName);
                factory.setURIResolver((URIResolver)clazz.newInstance());
            } catch (Exception e) {
                throw new TransformerConfigurationException(
                        "Cannot create URI resolver " + resolverClassName
                                + ": " + e.toString());
            }
        }
        return factory;
    }

    private XMLReader getReader() throws SAXException {
        if (transformer == null) {
            return null;
        }
        return new JAXPTransformerAdapter(transformer);
    }

    public void transform(Source source, FOTarget target)
            throws TransformerException, SAXException, IOException {
        // Without a stylesheet the formatter reads the source itself.
        if (transformer == null) {
            engine.render(source, target, storedLogger);
        } else {
            final ContentHandler handler = engine.createContentHandler(
                    source.getSystemId(), target, storedLogger);

            // On each call with no user listener, this replaces the transformer's current
            // listener, including the LoggerListener set at construction or by setLogger, with one
            // reporting to the current storedLogger; unlike LoggerListener it does not skip
            // Logger.NULL_LOGGER.
            if (storedListener == null) {
                transformer.setErrorListener(new ErrorListener() {
                    public void warning(TransformerException e)
                            throws TransformerException {
                        storedLogger.warning(e.getMessageAndLocation());
                    }

                    public void error(TransformerException e)
                            throws TransformerException {
                        storedLogger.error(e.getMessageAndLocation());
                    }

                    public void fatalError(TransformerException e)
                            throws TransformerException {
                        // Fatal errors are only logged here, not rethrown.
                        storedLogger.exception(e.getMessageAndLocation(), e);
                    }
                });
            }
            transformer.transform(source, new SAXResult(handler));
        }
    }

    /**
     * This and the accessors below share one split: local storage without a transformer,
     * delegation with one.
     */
    public void clearParameters() {
        if (transformer == null) {
            storedParameters.clear();
        } else {
            transformer.clearParameters();
        }
    }

    public Object getParameter(String name) {
        if (transformer == null) {
            return storedParameters.get(name);
        }
        return transformer.getParameter(name);
    }

    public void setParameter(String name, Object value) {
        if (transformer == null) {
            storedParameters.put(name, value);
        } else {
            transformer.setParameter(name, value);
        }
    }

    public URIResolver getURIResolver() {
        if (transformer == null) {
            return storedResolver;
        }
        return transformer.getURIResolver();
    }

    public ErrorListener getErrorListener() {
        if (transformer == null) {
            return storedListener;
        }
        return transformer.getErrorListener();
    }

    public void setURIResolver(URIResolver resolver) {
        if (transformer == null) {
            storedResolver = resolver;
        } else {
            transformer.setURIResolver(resolver);
        }
    }

    public void setErrorListener(ErrorListener listener) {
        if (transformer == null) {
            storedListener = listener;
        } else {
            // Recorded in both branches, so transform knows not to install its own listener.
            storedListener = listener;
            transformer.setErrorListener(listener);
        }
    }

    public Logger getLogger() {
        return storedLogger;
    }

    public void setLogger(Logger logger) {
        storedLogger = logger;
        if (transformer != null) {
            // Overrides any listener the user set on the transformer, while storedListener still
            // holds that listener, so transform does not install its inline logging listener
            // either.
            transformer.setErrorListener(new LoggerListener(logger));
        }
    }

    /**
     * Forwards XSLT warnings, errors and fatal errors to a Logger, and stays silent when given
     * Logger.NULL_LOGGER.
     */
    private static class LoggerListener implements ErrorListener {

        private final Logger logger;

        LoggerListener(Logger l) {
            logger = l;
        }

        public void warning(TransformerException e)
                throws TransformerException {
            // Identity comparison, so only the shared NULL_LOGGER instance is skipped.
            if (logger != Logger.NULL_LOGGER) {
                logger.warning(e.getMessageAndLocation());
            }
        }

        public void error(TransformerException e)
                throws TransformerException {
            if (logger != Logger.NULL_LOGGER) {
                logger.error(e.getMessageAndLocation());
            }
        }

        public void fatalError(TransformerException e)
                throws TransformerException {
            if (logger != Logger.NULL_LOGGER) {
                logger.exception(e.getMessageAndLocation(), e);
            }
        }
    }
}
