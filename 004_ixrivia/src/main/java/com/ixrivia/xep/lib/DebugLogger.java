/*
 * Writes diagnostic text to standard error, gated per context by whether a property named
 * "com.ixrivia.xep.debug." plus the context name is set. Static logger() obtains the instance from
 * the tls holder and release() hands it back. message() always prints, while debug() prints only
 * after isDebugged agrees.
 */
package com.ixrivia.xep.lib;

import com.ixrivia.util.DebugEventHandler;
import com.ixrivia.util.TLS;
import com.ixrivia.util.TLSInstance;
import com.ixrivia.util.User;

public class DebugLogger extends TLSInstance implements DebugEventHandler {
    /**
     * debugLoggerClass is still null when this initializer runs, so the class is loaded by name
     * and cached in it before the TLS holder is built.
     */
    private final static TLS tls = new TLS( DebugLogger.debugLoggerClass == null
                                          ? debugLoggerClass = classForName("com.ixrivia.xep.lib.DebugLogger")
                                          : DebugLogger.debugLoggerClass
                                          );
    public static synchronized DebugLogger logger() {
        try {
            return (DebugLogger)tls.instance();
        }
        catch (InstantiationException ie) {
            throw new RuntimeException("should not happen: " + ie.toString());
        }
        catch (IllegalAccessException iae) {
            throw new RuntimeException("should not happen: " + iae.toString());
        }
    }

    public static synchronized void release() {
        tls.release();
    }

    public synchronized void message(String msg) {
        // The newline comes before the text, so each message starts a fresh line and the last one
        // stays unterminated.
        System.err.print("\n"+msg);
    }
    public synchronized void debug(String context, String msg) {
        if (isDebugged(context)) {
            message(msg);
        }
    }
    public boolean isDebugged(String context) {
        return User.getProperty("com.ixrivia.xep.debug."+context) != null;
    }


    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class debugLoggerClass;
}
