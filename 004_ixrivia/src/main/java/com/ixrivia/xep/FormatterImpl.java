/*
 * Public entry point over one FormatterCore. Its constructors build a Conf from properties or from
 * a configuration Source. The methods supply the configuration's logger when none is given and
 * turn an FOTarget into a generator. They also convert a JAXP Source into the input source and
 * XMLReader that the core parses.
 */
package com.ixrivia.xep;

import com.ixrivia.sax.JAXPSourceConverter;
import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.ConfigurationException;
import com.ixrivia.xep.lib.DefaultLogger;
import com.ixrivia.xep.lib.Logger;

import java.io.IOException;
import java.util.Properties;

import javax.xml.transform.Source;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public
class FormatterImpl implements Formatter {

    public
    FormatterImpl() 
	throws ConfigurationException {
	// Forms without options use empty Properties; forms without a logger get a DefaultLogger.
	this(new Properties());
    }

    public
    FormatterImpl(Logger logger) 
	throws ConfigurationException {
	this(new Properties(), logger);
    }
    
    public
    FormatterImpl(Properties options) 
	throws ConfigurationException {
	this(options, new DefaultLogger());
    }
    
    public
    FormatterImpl(Properties options, Logger logger) 
	throws ConfigurationException {
	this(new Conf(options, logger));
    }

    public
    FormatterImpl(Source config) 
	throws ConfigurationException {
	this(config, new Properties());
    }
    
    public
    FormatterImpl(Source config, Logger logger) 
	throws ConfigurationException {
	this(config, new Properties(), logger);
    }
    
    public
    FormatterImpl(Source config, Properties options) 
	throws ConfigurationException {
	this(config, options, new DefaultLogger());
    }
    
    public
    FormatterImpl(Source config, Properties options, Logger logger) 
	throws ConfigurationException {
	this(createConfig(config, options, logger));
    }
    
    /**
     * Converts the configuration Source into an input source and reader for Conf, closing any
     * stream the converter opened whether or not Conf succeeds; I/O and SAX failures both become
     * ConfigurationException.
     */
    private
    static
    final
    Conf createConfig(Source config, Properties options, Logger logger)
	throws ConfigurationException {
	try {
	    JAXPSourceConverter converter = new JAXPSourceConverter(config);
	    try {
		return new Conf(converter.source, converter.parser, options, logger);
	    } finally {
		if (converter.stream != null) { 
		    converter.stream.close(); 
		}
	    }
	} catch (IOException ioe) {
	    throw new ConfigurationException(ioe);
	} catch (SAXException se) {
	    throw new ConfigurationException(se);
	}
    }

    protected
    FormatterImpl(Conf conf)
	throws ConfigurationException {
	// Every overload below reaches this core.
	core = new FormatterCore(conf);
    }
    
    private final FormatterCore core;

    public
    void
    cleanup() {
	core.cleanup();
    }

    public
    void
    render(Source source, FOTarget target) 
	throws SAXException, IOException {
	// Overloads without a logger use the configuration's logger.
	render(source, target, core.config.logger);
    }

    public
    void
    render(Source source, FOTarget target, Logger logger) 
	throws SAXException, IOException {
	// The generator is created first, so an unknown format fails with ConfigurationException
	// before the source is converted or opened.
	render(source, createGenerator(target, logger), logger);
    }

    public
    ContentHandler
    createContentHandler(String systemId,
		         FOTarget target)
	throws ConfigurationException {
	return createContentHandler(systemId, target, core.config.logger);
    }

    public
    ContentHandler
    createContentHandler(String systemId,
		         FOTarget target,
		         Logger logger)
	throws ConfigurationException {
	return createContentHandler(systemId, createGenerator(target, logger), logger);
    }

    public
    void
    render(Source source, ContentHandler generator) 
	throws SAXException, IOException {
	render(source, generator, core.config.logger);
    }

    public
    void
    render(Source source, ContentHandler generator, Logger logger) 
	throws SAXException, IOException {
	// The converter yields an InputSource and an XMLReader for the core; a stream it opened is
	// closed in finally, even when parsing or formatting fails.
	JAXPSourceConverter converter = 
	    new JAXPSourceConverter(source);
	try {
	    core.render(converter.source, converter.parser, generator, logger);
	} finally {
	    if (converter.stream != null) { 
		converter.stream.close(); 
	    }
	}
    }

    public
    ContentHandler
    createContentHandler(String systemId,
		         ContentHandler generator)
	throws ConfigurationException {
	return createContentHandler(systemId, generator, core.config.logger);
    }

    public
    ContentHandler
    createContentHandler(String systemId,
		         ContentHandler generator,
		         Logger logger)
	throws ConfigurationException {
	return core.createContentHandler(systemId, generator, logger);
    }

    public
    ContentHandler
    createGenerator(FOTarget target)
	throws ConfigurationException {
	return createGenerator(target, core.config.logger);
    }

    public
    ContentHandler
    createGenerator(FOTarget target, Logger logger)
	throws ConfigurationException {
	// The FOTarget supplies output stream, format name and options; the core checks the format and
	// merges the options with configuration defaults.
	return core.createGenerator(target.stream, target.format, target.options, logger);
    }
    
}
