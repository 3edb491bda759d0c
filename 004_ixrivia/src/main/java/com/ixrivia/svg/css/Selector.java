/*
 * Parses one CSS selector, a whitespace-separated chain of simple selectors, into Node objects
 * passed to nodelist.cons. It counts IDs, classes plus pseudo-classes, and element names plus
 * pseudo-elements for getSpecificity. parse is a state machine over lexer tokens. Inside a simple
 * selector it uses nextToken rather than nextIgnoreSpaces, because whitespace there separates
 * nodes. It stops on a type 0, 1 or 6 token without consuming it, so a caller sharing the lexer,
 * such as RuleSet, reads that token next.
 */
package com.ixrivia.svg.css;

import com.ixrivia.util.List;

import java.util.Enumeration;

public class Selector {
	
    private static final String FIRST_LETTER = "first-letter";
    private static final String FIRST_LINE = "first-line";
    private static final String LINK = "link";
    private static final String VISITED = "visited";
    private static final String ACTIVE = "active";

    private final Lexer lexer;
    private int current;
    /**
     * Counters read by getSpecificity, incremented as parse fills each Node.
     */
    private short cntId = 0;
    private short cntCl = 0;
    private short cntEl = 0;
    public List nodelist = new List();

    /**
     * One simple selector such as p#x.c:link; a field stays null when that part is absent.
     */
    public class Node {
        public String elementName = null;
        public String className = null;
        public String pseudoClassName = null;
        public String pseudoElementName = null;
        public String elementID = null;

        /**
         * Overloads rather than overrides Object.equals: nodes match when all five parts are
         * equal, with null matching only null.
         */
        public boolean equals(Node otherNode) {
            return (otherNode != null) &&
                ((elementName == null) ? (elementName == otherNode.elementName) : elementName.equals(otherNode.elementName)) &&
                ((elementID == null) ? (elementID == otherNode.elementID) : elementID.equals(otherNode.elementID)) &&
                ((className == null) ? (className == otherNode.className) : className.equals(otherNode.className)) &&
                ((pseudoClassName == null) ? (pseudoClassName == otherNode.pseudoClassName) : pseudoClassName.equals(otherNode.pseudoClassName)) &&
                ((pseudoElementName == null) ? (pseudoElementName == otherNode.pseudoElementName) : pseudoElementName.equals(otherNode.pseudoElementName));	 
        }

        /**
         * Renders the parts in parse order with '#', '.' and ':' prefixes, e.g. "p#x.c:link".
         */
        public String toString() {
            return (elementName == null ? "" : elementName) +
                (elementID == null ? "" : ("#" + elementID)) +
                (className == null ? "" : ("." + className)) +
                (pseudoClassName == null ? "" : (":" + pseudoClassName)) +
                (pseudoElementName == null ? "" : (":" + pseudoElementName));
        }
    }

    /**
     * The lexer must already be on the selector's first token.
     */
    public Selector(Lexer lex) throws CSSParseException {
        lexer = lex;
        current = lexer.getType();
        parse();
    }

    public Selector(String text) throws CSSParseException {
        lexer = new Lexer(text);
        // Skips leading whitespace and comments before the first part.
        current = lexer.nextIgnoreSpaces();
        parse();
    }

    /**
     * Scales the counters by a power of ten as wide as the longest of them: 1 ID, 2 classes and 3
     * elements give width 1 and 100 + 20 + 3 = 123; 12 classes and 1 element give width 2 and 1200
     * + 1 = 1201.
     */
    public int getSpecificity() {
        int pow = Math.max(Integer.toString(cntId).length(), Math.max(Integer.toString(cntCl).length(), Integer.toString(cntEl).length()));

        return (cntId * (int) Math.pow(10, 2 * pow)) + (cntCl * (int) Math.pow(10, pow)) + cntEl;
    }

    private void parse() throws CSSParseException {
        // State 60 starts a node; 58, 57 and 56 follow an element name, an ID and a class; 7, 27
        // and 16 expect the identifier of a class, an ID and a pseudo part; 59 follows whitespace;
        // 54 follows a pseudo-element; 53 ends the loop.
        int state = 60;
        Node node = null;

        do {
            switch (state) {
            case 60:
                // On later passes the node finished before the whitespace is stored here; on the
                // first pass node is still null.
                if (node != null)
                    nodelist.cons(node);
                node = new Node();

                switch (current) {
                case 20:
                    state = 58;
                    node.elementName = lexer.getStringValue();
                    cntEl++;
                    break;
                case 7:
                    state = 7;
                    break;
                case 27:
                    state = 27;
                    break;
                case 16:
                    state = 16;
                    break;
                default:
                    throw new CSSParseException("Expected selector");
                }
                // nextToken rather than nextIgnoreSpaces, so a space right after the first part
                // ends this node.
                current = lexer.nextToken();
                break;

            // Cases 58, 57 and 56 fall through in turn. After an element an ID, class or pseudo
            // part may follow; after an ID, a class or pseudo part; after a class, only a pseudo
            // part. So "p.c#x" fails with "Invalid selector name".
            case 58:
                if (current == 27) {
                    state = 27;
                    current = lexer.nextToken();
                    break;
                }

            case 57:
                if (current == 7) {
                    state = 7;
                    current = lexer.nextToken();
                    break;
                }

            case 56:
                switch (current) {
                case 16:
                    state = 16;
                    current = lexer.nextToken();
                    break;
                case 17:
                case 18:
                    state = 59;
                    current = lexer.nextToken();
                    break;
                case 0:
                case 1:
                case 6:
                    // The terminating token is left unconsumed for the caller.
                    state = 53;
                    break;
                default:
                    throw new CSSParseException("Invalid selector name");
                }
                break;

            // After whitespace, a terminator ends the selector; anything else starts a descendant
            // node, with skipSpaces stepping over a comment that followed the whitespace.
            case 59:
                switch (current) {
                case 0:
                case 1:
                case 6:
                    state = 53;
                    break;
                default:
                    state = 60;
                    current = lexer.skipSpaces();
                }
                break;

            case 7:
                if (current == 20) {
                    state = 56;
                    node.className = lexer.getStringValue();
                    current = lexer.nextToken();
                    cntCl++;
                    break;
                }
                throw new CSSParseException("Invalid CLASS ident");

            case 27:
                if (current == 20) {
                    state = 57;
                    node.elementID = lexer.getStringValue();
                    current = lexer.nextToken();
                    cntId++;
                    break;
                }
                throw new CSSParseException("Invalid HASH ident");

            // Only link, visited and active, or first-letter and first-line, are accepted, in any
            // case; a pseudo-class counts as a class and a pseudo-element as an element. Spaces
            // after it are skipped, so the next state sees the following significant token.
            case 16:
                if (current == 20 && isPseudoClass(lexer.getStringValue())) {
                    state = 59;
                    node.pseudoClassName = lexer.getStringValue();
                    cntCl++;
                }
                else if (current == 20 && isPseudoElement(lexer.getStringValue())) {
                    state = 54;
                    node.pseudoElementName = lexer.getStringValue();
                    cntEl++;
                }
                else {
                    throw new CSSParseException("Invalid pseudo-class/pseudo-element ident");
                }
                current = lexer.nextIgnoreSpaces();
                break;

            // A pseudo-element may be followed only by a terminator.
            case 54:
                current = lexer.skipSpaces();

                switch (current) {
                case 0:
                case 1:
                case 6:
                    state = 53;
                    break;
                default:
                    throw new CSSParseException("Expected end of selector");
                }
	    
            default:
            }
        } while (state != 53);
        // State 53 is never followed by state 60, so the last node is stored after the loop.
        nodelist.cons(node);
    }

    /**
     * Equal when both lists have the same length and the nodes match pairwise in enumeration
     * order.
     */
    public boolean equals(Selector otherSelector) {
        if (otherSelector.nodelist.length() != nodelist.length()) {
            return false;
        }
        Enumeration list1 = nodelist.elements();
        Enumeration list2 = otherSelector.nodelist.elements();
        boolean fl = true;
        while (list1.hasMoreElements()) {
            if (!((Node) list1.nextElement()).equals((Node) list2.nextElement())) {
                return false;
            }
        }
        return true;
    }

    public String toString() {
        return nodelist.reverse().toString();
    }

    private boolean isPseudoElement(String base) {
        return base.equalsIgnoreCase(Selector.FIRST_LETTER) ||
            base.equalsIgnoreCase(Selector.FIRST_LINE);
    }

    private boolean isPseudoClass(String base) {
        return base.equalsIgnoreCase(Selector.LINK) ||
            base.equalsIgnoreCase(Selector.VISITED) ||
            base.equalsIgnoreCase(Selector.ACTIVE);
    }
}
