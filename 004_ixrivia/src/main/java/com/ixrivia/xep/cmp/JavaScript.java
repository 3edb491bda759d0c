package com.ixrivia.xep.cmp;

/**
 * The text of a document-level script, collected piece by piece by JavaScriptHandler.
 */
class JavaScript {
    String script = "";
}
