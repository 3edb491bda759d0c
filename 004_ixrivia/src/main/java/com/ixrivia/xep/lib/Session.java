/*
 * Holds per-session state: the configuration, a logger, an expression cache, a font lookup cache,
 * a stack and a number counter. findAllFonts stores each catalog result in fontCache, keyed by its
 * query arguments, so a repeated query skips the catalog. cleanup empties both caches. Logger
 * calls are passed to the wrapped logger while holding a lock on it, and are dropped without
 * effect when the logger is null.
 */
package com.ixrivia.xep.lib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.Stack;

public class Session implements Logger {

    public Session() throws ConfigurationException { this(new Conf()); }

    /**
     * Takes the logger from the configuration, so a configuration without one yields a session
     * whose logging methods do nothing.
     */
    public Session(Conf conf) { this(conf, conf.logger); }

    public Session(Conf conf, Logger l) {
        config=conf;
        logger=l;
    }

    public final Conf config;
    protected final Logger logger;

    // Session-level cache (for expression evaluation)

    public final Hashtable exprCache=new Hashtable();

    /**
     * Only the two caches are cleared; cbStack and counter keep their contents.
     */
    public void cleanup() { exprCache.clear(); fontCache.clear(); }

    // Font catalog

    protected final Hashtable fontCache=new Hashtable();

    public List findAllFonts(String families, int weight_value, String style_name,
        String variant_name, String language) {
	// The key joins all five arguments with ':', for example families "serif", weight 700, style
	// "italic", variant "normal", language "en" gives "serif:700:italic:normal:en".
	String key=new StringBuffer().append(families).
            append(":").append(weight_value).append(":").append(style_name).
            append(":").append(variant_name).append(":").
            append(language).toString();
	// A hit returns the very List stored earlier, so all callers asking the same query share one
	// object.
	List tag=(List)fontCache.get(key);
	if(tag!=null) return tag;
        tag=config.fontCatalog.findAll(families, weight_value, 
            style_name, variant_name, language, logger);
        fontCache.put(key, tag);
        return tag;
    }

    public final Stack cbStack=new Stack();

    // For generation of unique (within a session instance) numbers
    public int counter=0;
    /**
     * Pre-increment, so the first call returns 1 and each later call returns one more.
     */
    public int nextno() { return ++counter; }

    // logger interface
    public void openDocument() { if(logger==null) return; synchronized(logger) { logger.openDocument(); } }
    public void closeDocument() { if(logger==null) return; synchronized(logger) { logger.closeDocument(); } }
    public void event(String tag, String descr) { if(logger==null) return; synchronized(logger) { logger.event(tag, descr); } }
    public void openState(String tag) { if(logger==null) return; synchronized(logger) { logger.openState(tag); } }
    public void closeState(String tag) { if(logger==null) return; synchronized(logger) { logger.closeState(tag); } }
    public void info(String msg) { if(logger==null) return; synchronized(logger) { logger.info(msg); } }
    public void warning(String msg) { if(logger==null) return; synchronized(logger) { logger.warning(msg); } }
    public void error(String msg) { if(logger==null) return; synchronized(logger) { logger.error(msg); } }
    public void exception(String msg, Exception e) { if(logger==null) return; synchronized(logger) { logger.exception(msg, e); } }

}
