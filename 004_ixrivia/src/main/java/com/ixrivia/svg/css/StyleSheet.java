package com.ixrivia.svg.css;

import com.ixrivia.util.Array;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.URLSpec;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class StyleSheet {
    private Vector ruleTable = new Vector();
    private Vector styleTable = new Vector();
    private Vector importChain = new Vector();

    class Rule extends Array {
        Selector _selector;
        Rule(Selector sel) { _selector = sel; }
    }

    /*
     * Standard constructor
     */
    public StyleSheet(String styleSheet, ErrorHandler eh) {
        if (eh != null)
            setErrorHandler(eh);
        parse(new Lexer(styleSheet));
    }

    /*
     * Replaces the default DefaultErrorHandler
     */
    public void setErrorHandler(ErrorHandler eh) {
        errorHandler = eh;
    }

    ErrorHandler errorHandler = new DefaultErrorHandler();

    /*
     * Parses styleSheet in input into an internal format.
     * Failed imports are reported to the errorHandler as warnings;
     * malformed rules are skipped.
     * Token types are the numeric codes returned by Lexer.getType().
     */
    private void parse(Lexer lexer) {
        lexer.nextIgnoreSpaces();

        while (lexer.getType()==28) {
            try {
                String url = parseImport(lexer);
                if (url.length() != 0 && !importChain.contains(url)) {
                    importChain.addElement(url);
                    try {
                        InputStream in = new URLSpec(url).openStream();
                        String text;
                        try {
                            text = load(in);
                        } finally {
                            in.close();
                        }
                        parse(new Lexer(text));
                    } finally {
                        importChain.removeElement(url);
                    }
                }
            } catch (CSSParseException e1) {
                errorForward(lexer,e1);
            } catch (Exception e2) {
                errorHandler.warning("CSS parser: "+e2.getMessage());
            }
        }

        for (;lexer.getType()!=0;) {
            try {
                RuleSet _ruleSet = new RuleSet(lexer,errorHandler);
                styleTable.addElement(_ruleSet.getStyleDeclaration());
                for (int i=0;i<_ruleSet.length();i++ )
                    addRule( (Selector)_ruleSet.get(i));
            } catch (CSSParseException e) {
                errorForward(lexer,e);
            }
        }
    }

    /*
     * Parses an @import directive and returns the URL
     * in the parenthesis.
     */
    private String parseImport(Lexer lexer) throws CSSParseException {

        StringBuffer buf = new StringBuffer();
        lexer.nextIgnoreSpaces();
        for (;;) {
            if (lexer.getType() == 8) {
                lexer.nextIgnoreSpaces();
                return parseURL(buf.toString());
            }
            switch (lexer.getType()) {
            case -1:
                throw new CSSParseException("Expected @import directive");
            case 0:
                throw new CSSParseException("Unexpected end of style declaration");
            default:
                buf.append(lexer.getStringValue());
                lexer.nextIgnoreSpaces();
            }
        }
    }

    /*
     * Parses the URL wrapped in the parentices, as described in the CSS specifications.
     * Returns just the URL without the parenthesis and the string markup.
     */
    protected static String parseURL(String s) {
        String s1 = s.trim();
    	if ((s1.startsWith("url(") || s1.startsWith("URL(")) &&
            s1.charAt(s1.length()-1) == ')') {
            s1 = s1.substring(4,s1.length()-1).trim();
    	}
    	if (s1.length()>2 &&
            ((s1.charAt(0)=='\'' && s1.charAt(s1.length()-1)=='\'') ||
    		(s1.charAt(0)=='"' && s1.charAt(s1.length()-1)=='"'))) {
            s1 = s1.substring(1,s1.length()-1);
    	}
    	return s1;
    }

    /*
     * Finds a rule in the table using the equals() method in the
     * Selector class.
     */
    public int indexOfRule(Selector sel) {
        for (int i=0;i<ruleTable.size();i++ ) {
            if (((Rule)ruleTable.elementAt(i))._selector.equals(sel))
                return i;
        }
        return -1;
    }

    /*
     * Adds a new rule to the table.
     */
    private void addRule(Selector sel) {
        Rule _rule;
        for (int i = 0;i<ruleTable.size();i++) {
            Selector sl = ((Rule)ruleTable.elementAt(i))._selector;
            if (sel.equals(sl)) {
                _rule = (Rule)ruleTable.elementAt(i);
                _rule.put(_rule.length(),new Integer(styleTable.size()-1));
                ruleTable.setElementAt(_rule,i);
                return;
            }
            if (sel.getSpecificity() < sl.getSpecificity()) {
                _rule = new Rule(sel);
                _rule.put(_rule.length(),new Integer(styleTable.size()-1));
                ruleTable.insertElementAt(_rule,i);
                return;
            }
        }
        _rule = new Rule(sel);
        _rule.put(_rule.length(),new Integer(styleTable.size()-1));
        ruleTable.addElement(_rule);
    }

    /*
     * Adds a new rule to the table.
     * If a rule with an equal selector is already in the table,
     * the new style is added to the existing rule.
     */
    public void addRule(Selector sel,Style _style) {
        styleTable.addElement(_style);
        addRule(sel);
    }

    /*
     * Extracts a selector from the table.
     */
    public Selector getSelector(int i) {
        return ((Rule)ruleTable.elementAt(i))._selector;
    }

    /*
     * Extracts a style from the table
     */
    public Style getStyle(int i) {
        Style _style = new Style();
        Rule _rule = (Rule)ruleTable.elementAt(i);
        for (int j=0;j<_rule.length();j++ ) {
            Style tmp = (Style)styleTable.elementAt(((Integer)_rule.get(j)).intValue());
            for (Enumeration e = tmp.keys(); e.hasMoreElements() ;) {
                Object key = e.nextElement();
                _style.put(key,tmp.get(key));
            }
        }
        return _style;
    }

    /*
     * The table size
     */
    public int size() {
        return ruleTable.size();
    }

    /*
     * Skips tokens after a parse error until the end of the
     * broken construct or the end of input.
     */
    private void errorForward(Lexer lexer, CSSParseException e) {
        int cnt = 0;
        while (true) {
            switch (lexer.getType()) {
            case 0 :
                return;
            case 1 :
                cnt++;
                break;
            case 2 :
                cnt--;
            case 8 :
                if (cnt==0) {
                    lexer.nextIgnoreSpaces();
                    return;
                }
            }
            lexer.nextIgnoreSpaces();
        }
    }

    public static String load(InputStream in) throws IOException {
        StringBuffer result = new StringBuffer();
        for (;;) {
            int ch = in.read();
            if (ch == -1)
                return result.toString();

            if(ch == '\r' || ch == '\n')
            	result.append(' ');
            else
    	        result.append((char)ch);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("call: java com.ixrivia.svg.css.StyleSheet file_CSS1_style\n");
            System.exit(1);
        }

        StyleSheet css_table = new StyleSheet(load(new FileInputStream(args[0])),null);
        for (int i =0;i<css_table.size() ;i++ ) {
            System.out.println(css_table.getSelector(i).nodelist.toString() + " --> "+css_table.getStyle(i)
            				   + " spec=" + css_table.getSelector(i).getSpecificity());
        }
    }
}
