/*
 * Parses a CSS declaration list into this Hashtable, mapping each property name to an Expression
 * that holds its value text and an important flag. parse drives parseExpression, parseTerm and
 * parseFunction. All of them share the current field and leave it on the first significant token
 * after what they consumed. A malformed declaration is dropped through errorForward, which skips
 * to its end so parsing goes on with the next one. merge combines two styles, and an important
 * entry is kept against a non-important one.
 */
package com.ixrivia.svg.css;

import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;

import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

public class Style extends Hashtable {
    public static final String IMPORTANT = "important";
    private int current;
    private final Lexer lexer;

    /**
     * Value of one declaration: the text built by parseExpression and whether it was marked
     * important.
     */
    final static class Expression {
        String value = null;
        boolean important = false;

        /**
         * Appends " !important" when flagged; getValue returns this form, getCleanValue the bare
         * text.
         */
        public String toString() {
            return value.toString() + ((important) ? (" !" + IMPORTANT) : "");
        }
    }

    public Style() {
        lexer = null;
    }

    /**
     * The lexer must be on the first token inside the block; parsing stops on the closing token
     * without consuming it, which RuleSet checks afterwards.
     */
    public Style(Lexer lex, ErrorHandler eh) {
        lexer = lex;
        current = lexer.getType();
        parse(eh);
    }

    public Style(String text, ErrorHandler eh) {
        lexer = new Lexer(text);
        current = lexer.nextIgnoreSpaces();
        parse(eh);
    }

    public Enumeration properties() {
        return keys();
    }

    public String getValue(String prop) {
        Expression exp = (Expression) get(prop);
        return (exp == null) ? null : exp.toString();
    }

    public String getCleanValue(String prop) {
        Expression exp = (Expression) get(prop);
        return (exp == null) ? null : exp.value;
    }

    public boolean isImportant(String prop) {
        Expression exp = (Expression) get(prop);
        return (exp == null) ? false : exp.important;
    }

    /**
     * Loops over declarations of the form name, type 16, expression, optional important marker,
     * until a type 2 or type 0 token. An entry is stored only if it parses completely and ends at
     * a type 8, 2 or 0 token; for a repeated name the later put replaces the earlier one.
     */
    private void parse(ErrorHandler eh) {
        String name;
        Expression exp;

        while (true) {
            switch (current) {
            case 2:
            case 0: 
                return;

            case 20:         
                name = lexer.getStringValue();
                exp = new Expression();
                try {
                    if ((current = lexer.nextIgnoreSpaces()) != 16) {
                        throw new CSSParseException("Expected symbol ':'");
                    }
                    if ((current = lexer.nextIgnoreSpaces()) == -1) {
                        throw new CSSParseException("Expected expression");
                    }

                    exp.value = parseExpression();

                    // After the marker token (23), the next token's text must equal important,
                    // ignoring case; its type is not checked.
                    if (current == 23) {
                        if ((current = lexer.nextIgnoreSpaces()) == -1) {
                            throw new CSSParseException("Expected expression");
                        }
                        if (!Style.IMPORTANT.equalsIgnoreCase(lexer.getStringValue())) {
                            throw new CSSParseException("Expected important symbol");
                        }
                        exp.important = true;
                        current = lexer.nextIgnoreSpaces();
                    }

                    if ((current != 8)
                        && (current != 2)
                        && (current != 0)) {
                        throw new CSSParseException("Expected end of expression");
                    }
                    // The terminating type 8 token is left for the case 8 branch on the next pass.
                    put(name, exp);
                }
                catch (CSSParseException e) {
                    // E.g. "color: ; x: y" fails in parseTerm on the type 8 token, errorForward
                    // returns at once on that token, and the loop then goes on to parse x.
                    errorForward(e, eh);
                }
                break;

            case 8:
                current = lexer.nextIgnoreSpaces();
                break;

            default:
                // Any other token starts error recovery from the current position.
                errorForward(new CSSParseException("Expected identifier"), eh);
            }
        }
    }

    /**
     * Joins terms into one string. Terms separated only by whitespace get a single space, so "1px
     * solid red" becomes "1px solid red". Operator tokens of types 6 and 10 are copied without
     * spaces, so "Arial , serif" becomes "Arial,serif". It stops at a type 0, 2, 8 or 23 token,
     * and an operator right before one of them is an error.
     */
    private String parseExpression() throws CSSParseException {
        boolean op;
        StringBuffer result = new StringBuffer(parseTerm());

        while (true) {
            op = false;
            if ((current == 6) || (current == 10)) {
                op = true;
                result.append(lexer.getStringValue());
                current = lexer.nextIgnoreSpaces();
            }

            switch (current) {
            case 0:
            case 2:
            case 8:
            case 23:
                if (op) {
                    throw new CSSParseException("Unexpected end of expression");
                }
                else {
                    return result.toString();
                }
            }

            if (!op) {
                result.append(' ');
            }
            result.append(parseTerm());
        }
    }

    /**
     * Reads one operand: an optional sign token (4 or 5) joined to a string, identifier or number,
     * a type 27 token joined to what follows it, or a function call. Strings keep their quotes
     * because the lexer's string text includes them.
     */
    private String parseTerm() throws CSSParseException {
        String result = "";

        switch (current) {
        case 4:
        case 5:
            result = lexer.getStringValue();
            current = lexer.nextIgnoreSpaces();
            break;
        }

        switch (current) {
        case 19:
        case 20:
        case 51:
            result += lexer.getStringValue();
            current = lexer.nextIgnoreSpaces();
            break;

        case 27:
            result += lexer.getStringValue();
            // nextToken rather than nextIgnoreSpaces, so a space after the marker is an error
            // instead of being skipped.
            current = lexer.nextToken();      
            if ((current != 51) && (current != 20)) {
                throw new CSSParseException("Error in a hexcolor operand");
            }
            result += lexer.getStringValue();            
            current = lexer.nextIgnoreSpaces();
            break;

        case 52:
            result += parseFunction();
            break;

        default:
            throw new CSSParseException("Error in an operand");
        }
        return result;
    }

    /**
     * Copies the raw tokens of a call up to its closing parenthesis, dropping whitespace and
     * comments, so "rgb( 1 , 2 )" becomes "rgb(1,2)". cnt starts at 1 for the parenthesis already
     * inside the name token; type 14 raises it, type 15 lowers it, and a malformed token or end of
     * input throws.
     */
    private String parseFunction() throws CSSParseException {
        int cnt = 1;
        String result = lexer.getStringValue();
      
        do {
            switch (lexer.nextToken()) {
            case -1:
            case 0:
                throw new CSSParseException("Error in a function");
            case 14:
                cnt++;
                break;
            case 15:
                cnt--;
                result += lexer.getStringValue();
                // continue jumps to the loop test, so the loop ends right after the token that
                // brings cnt to 0.
                continue;
            case 17:
            case 18:
                continue;
            }
            result += lexer.getStringValue();
        } while (cnt > 0);
        current = lexer.nextIgnoreSpaces();
        return result;
    }

    /**
     * Skips tokens to the end of the broken declaration and returns at end of input, or at a type
     * 8 or type 2 token on the outer level, leaving that token current for parse. Type 1 tokens
     * open nested blocks, which are skipped whole, including any separators inside them.
     */
    private void errorForward(CSSParseException e, ErrorHandler eh) {
        int cnt = 1;

        while (true) {
            switch (current) {
            case 0:
                return;
            case 1:
                cnt++;
                break;
            case 8:
                if (cnt > 1) {
                    break;
                }
            case 2:
                if (--cnt == 0) {
                    return;
                }
                break;
            default:
                break;
            }
            current = lexer.nextIgnoreSpaces();
        }
    }

    /**
     * Copies each property of st into this style, but an important value here is not replaced by a
     * non-important one; a null st changes nothing. E.g. an important color here survives a plain
     * color from st, while a plain one is overwritten.
     */
    public void merge(Style st) {
        if (st == null) {
            return;
        }
        Enumeration es = st.properties();
        while (es.hasMoreElements()) {
            String prop = (String) es.nextElement();
            Expression val = (Expression) st.get(prop);
            Expression oldval = (Expression) get(prop);
            if ((oldval != null) && (oldval.important) && (!val.important)) {
                continue;
            }
            put(prop, val);
        }
    }

    /**
     * Parses each chunk read from standard input as a declaration list and prints every property
     * with its value, including any " !important", to standard error.
     */
    public static void main(String[] args) throws Exception {
        char[] buf = new char[8192];
        int len = 0;
        InputStreamReader in = new InputStreamReader(System.in);

        while (true) {
            if ((len = in.read(buf)) < 0) {
                System.exit(0);
            }

            Style style = new Style(new String(buf, 0, len), new DefaultErrorHandler());
            Enumeration e = style.properties();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = style.getValue(key);
                System.err.println(key + "=\"" + value + "\"");
            }
        }
    }
}
