package com.ixrivia.xep.lib;

import com.ixrivia.util.ErrorHandler;

/**
 * Receiver of the formatter's progress: the document, the states it passes
 * through, events within them, and the messages of util.ErrorHandler.
 */
public interface Logger extends ErrorHandler {

    /**
     * A logger that drops everything; callers compare against it to skip
     * building messages.
     */
    Logger NULL_LOGGER = new Logger() {
        public void openDocument() {}
        public void closeDocument() {}
        public void event(String cls, String msg) {}
        public void openState(String state) {}
        public void closeState(String state) {}
        public void info(String msg) {}
        public void warning(String msg) {}
        public void error(String msg) {}
        public void exception(String msg, Exception e) {}
    };

    void openDocument();

    void closeDocument();

    void event(String cls, String msg);

    void openState(String state);

    void closeState(String state);
}
