/*
 * Parses one CSS rule from a shared Lexer: a comma-separated selector list, stored in this array,
 * and then a braced declaration block held as a Style. The lexer must already sit on the first
 * selector token, and it ends on the first significant token after the closing brace.
 */
package com.ixrivia.svg.css;

import com.ixrivia.util.Array;
import com.ixrivia.util.ErrorHandler;

public class RuleSet extends Array {
    private Lexer lexer;
    private int current;
    private Style style;

    public RuleSet(Lexer lex, ErrorHandler eh) throws CSSParseException {
        lexer = lex;
        current = lexer.getType();
        parse(eh);
    }

    public Style getStyleDeclaration() {
        return style;
    }

    private void parse(ErrorHandler eh) throws CSSParseException {
        parseSelectorList();

        if (current != 1) {
            throw new CSSParseException("Expected symbol {");
        }
        current = lexer.nextIgnoreSpaces();
        style = new Style(lexer, eh);
      
        // Style stops on the closing token without consuming it, so its type is read back from the
        // lexer here.
        if ((current = lexer.getType()) != 2) {
            throw new CSSParseException("Unexpected end of style declaration");
        }
        current = lexer.nextIgnoreSpaces();
    }

    private void parseSelectorList() throws CSSParseException {
        /*
         * selector [ ',' S* selector ]*   
         */
        put(length(), new Selector(lexer));
        while ((current = lexer.getType()) == 6) {
            current = lexer.nextIgnoreSpaces();
            put(length(), new Selector(lexer));
        }
    }
}
