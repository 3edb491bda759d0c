/*
 * Turns attribute and property value strings into trees of Attr objects with a shift-reduce
 * parser. makeStack pushes each token from AttributeLexer and, after every push, tries the
 * productions in registration order against the top of the stack, using the next token as
 * lookahead. A matching Production builds its Expr subclass by reflection and collapses the
 * matched tokens into one expression token of type 8192. init must run first, because it fills the
 * shared production list that makeStack scans. parse and parseShorthand keep results in two static
 * tables keyed by the raw string, with synchronized writes and unsynchronized reads.
 */
package com.ixrivia.xep.pre;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.lib.InternalException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * Parses attribute values in the source document and produces preprocessor's
 *  internal representations of these attributes (wrapped by subclasses of Attr).
 *
 * <p>This class implements parser based on "shift-reduce" mechanism.
 * The parser does not know if it is parsing an attribute value or a property
 *  value: function names are matched as Attr.Word tokens, and it is left to the
 *  parser to figure out how to reduce them.
 *
 * <p>This parser comprises a pushdown stack of "tokens", and a set of "productions".
 *  Each "production" describes how to replace a sequence of "tokens" that appear in
 *  the stack by the given "token". In addition, every production points to the
 *  custom expression that performs the computations needed to derive value of the
 *  token.
 *
 * <p>The parser uses a hashtable of parsed attribute values for better performance
 *  when parsing the same expression repeatedly. Writes to this table are
 *  synchronized.
 * @exclude
 */
public class AttributeParser {
  /**
   * Maps a raw attribute string to the Attr that parse built for it, so callers passing equal
   * strings receive the same Attr instance.
   */
  private static Hashtable parserCache = new Hashtable ();
  /**
   * Maps a raw shorthand string to the token stack that makeStack built; the same Stack object is
   * handed back on every later call, so a caller that changes it also changes the cached entry.
   */
  private static Hashtable shorthandCache = new Hashtable ();

  /**
   * The read is not synchronized, only the write is; parse treats a null result as a miss.
   */
  private static Attr getCached (String value) { return (Attr) parserCache.get ((Object) value); }
  /** @synchronized */
  private static synchronized void cache (String value, Attr attribute)
    { parserCache.put ((Object) value, (Object) attribute); }
  /**
   * Same lookup as getCached, but for shorthand stacks; parseShorthand treats null as a miss.
   */
  private static Stack getCachedStack (String value) { return (Stack) shorthandCache.get ((Object) value); }
  /** @synchronized */
  private static synchronized void cacheStack (String value, Stack stack)
    { shorthandCache.put ((Object) value, (Object) stack); }

  // ---------- Parsing via Shift-Reduce Parser ----------

  private static Stack makeStack (String value, boolean shorthand) throws ParserException {
    // Holds shifted tokens and reduced expression tokens, with the leftmost input at the bottom.
    Stack stack = new Stack ();

    // Grammar terminals:
    AttributeLexer lexer = new AttributeLexer (value, shorthand);
    // One token of lookahead is kept outside the stack, so a production can refuse to reduce
    // because of what comes next.
    Token lookahead = lexer.nextToken();
    for (;;) {
      // Type 1 marks end of input; that token is never pushed, so the final reductions run with it
      // as lookahead.
      if (lookahead.type == 1) break; // end of input
      stack.push (lookahead);
      lookahead = lexer.nextToken();
      // A successful reduction restarts the scan from the first production, so a chain of
      // reductions finishes before the next shift; the loop ends after a full pass with no
      // reduction.
      for (Enumeration prods = productions.elements (); prods.hasMoreElements (); ) {
        Production prod = (Production) prods.nextElement ();
        if (prod.reduce (stack, lookahead)) prods = productions.elements();
      }
    } // end of for (;;)
    // This guarantees that parse and parseShorthand never return or cache an empty stack.
    if (stack.empty()) throw new ParserException ("No meaningful characters in attribute value");
    return stack;
  } // end of makeStack

  // ============================================================

  /** 
   * Parses an attribute value.
   * @param value <em>valid</em> attribute value
   * @return object that contains the tree of subexpressions appropriate for the utility functions
   *  used with the attribute
   */
  public static Attr parse (String value) throws ParserException {
    // On a cache hit the earlier Attr is returned without lexing again.
    Attr cached = getCached (value);  if (cached != null) return cached;
    // The word inherit, even with surrounding whitespace, is parsed as the zero-argument call
    // from-parent(); the cache key is still the original value.
    Stack stack = makeStack (value.trim().equals("inherit")? "from-parent()" : value, false);
    // More than one token left means the input did not collapse into a single expression, for
    // example two values side by side or an operator missing an operand.
    if (stack.size() > 1) 
      throw new ParserException ("Could not parse attribute value \"" + value + "\"");
    Token result = (Token) stack.pop ();
    // A lone token that is not an expression, such as a single comma or parenthesis, is rejected
    // here.
    if (result.type != 8192) 
      throw new ParserException ("Attribute reduced to an unexpected token: " + result.getTypeName());
    // Only successful parses are cached; a failing value is lexed and parsed again on every call.
    cache (value, result.value);
    return result.value;
  } // end of parse

  /**
   * Unlike parse, this returns the whole stack without requiring a single expression, so it may
   * hold several tokens of any type; the lexer runs in shorthand mode and inherit is not
   * substituted.
   */
  public static Stack parseShorthand (String value) throws ParserException {
    Stack stack = getCachedStack (value);  if (stack != null) return stack;
    stack = makeStack (value, true);
    cacheStack (value, stack);
    return stack;
  } // end of parseShorthand

  // ============================================================

  /** @exclude */
  private static class Production {
    /**
     * An Expr subclass with a no-argument constructor; each successful reduce creates a fresh
     * instance.
     */
    public Class generator;
    /**
     * The right-hand side, compared with the top match.length stack entries from bottom to top.
     */
    protected Token [] match;
    /**
     * Marks the pattern positions whose stack values become arguments to the expression.
     */
    protected boolean[] mask;
    /**
     * Number of true entries in mask, which is the length of the argument array.
     */
    protected int arity = 0;
    /**
     * Bit set of lookahead token types that block this reduction.
     */
    protected int inhibitors = 0;

    public Production (Class generator, Token [] tokens, int inhibitContext) throws InternalException {
      this.generator = generator;
      match = tokens;  inhibitors = inhibitContext;
      // For example, rgb with three arguments has a 7-token pattern with mask true at positions 1,
      // 3 and 5, giving arity 3.
      mask = new boolean [tokens.length];  // not same as "arity" due to punctuation in functions
      for (int n = 0;  n < tokens.length;  n ++) {
        // A position counts as an argument only if its pattern type is exactly the expression
        // type.
        if (tokens[n].type == 8192) { mask[n] = true;  arity += 1; }
        else mask[n] = false;
      } 
    } // end of constructor

    public boolean reduce (Stack stack, Token lookahead) throws ParserException {
      // Types are single bits, so any shared bit between the lookahead and the inhibitors stops
      // the reduction and leaves the operator waiting for more input.
      if ((inhibitors & lookahead.type) > 0) return false;
      // Too few tokens for the pattern means no match, which also covers an empty stack.
      if (stack.size() < match.length) return false;
      int offset = stack.size() - match.length;
      for (int n = 0;  n < match.length;  n ++) {
        Token tokenOnStack = (Token) stack.elementAt (offset + n);
        Token tokenMatch = match[n];
        // Matching is a bitwise AND, so a pattern type made of several bits would accept any of
        // those token types.
        if ((tokenOnStack.type & tokenMatch.type) == 0) return false;
        // Pattern tokens that carry a value, such as function names, also require the stack
        // token's value to be the same object, compared by identity rather than equals.
        if (tokenMatch.value != null) 
          if (tokenOnStack.value != tokenMatch.value) return false;
      } // end of for
      // Arguments are gathered left to right; a zero-arity expression receives null rather than an
      // empty array.
      Attr[] args = null;
      if (arity > 0) {
        args = new Attr [arity];
        int ai = 0;
        for (int n = 0;  n < mask.length;  n ++) {
          if (mask[n]) args[(ai ++)] = ((Token) stack.elementAt (offset + n)).value;
        } // end of for
      } // end of if
      Expr exp = null;
      // Reflection failures are rethrown as ParserException, so a bad production surfaces as a
      // parse error for that value.
      try { exp = (Expr) generator.newInstance (); }
      catch (InstantiationException ie) {
        throw new ParserException ("Cannot instantiate expression: " + ie.toString ());
      } catch (IllegalAccessException iae) {
        throw new ParserException ("Cannot access constructor for an expression: " + iae.toString ());
      }
      Attr result = exp.initialize (args);
      // Keeps offset + 1 entries and overwrites the last one with the new expression; for example,
      // a stack of 5 with a 3-token match has offset 2 and shrinks to 3.
      stack.setSize (offset + 1);
      stack.setElementAt ((Object) (new Token (8192, result)), offset);
      return true;
    } // end of reduce
  } // end of class Production

  // ===============================================================

  private static Vector productions = new Vector ();

  // Token types that participate in grammar productions:
  private final static Token T_LeftPar = new Token (2);
  /**
   * Each type is a distinct power of two so that reduce can match and inhibit with bitwise AND;
   * elsewhere in this class 1 marks end of input and 4096 marks a function name.
   */
  private final static Token T_RightPar = new Token (4);
  private final static Token T_Comma = new Token (8);
  private final static Token T_Plus = new Token (16);
  private final static Token T_Minus = new Token (32);
  private final static Token T_Asterisk = new Token (64);
  private final static Token T_Slash = new Token (128);
  private final static Token T_Divide = new Token (256);
  private final static Token T_Modulo = new Token (512);
  private final static Token T_UnaryPlus = new Token (1024);
  private final static Token T_UnaryMinus = new Token (2048);
  /**
   * Reductions push tokens of this same type, so a reduced result can feed further productions.
   */
  private final static Token T_Expr = new Token (8192);

  /**
   * No inhibitors: this production reduces as soon as its pattern is on top, whatever the
   * lookahead.
   */
  private static void createProduction (Class generator, Token [] match) throws InternalException {
    createProduction (generator, match, 0);
  } // end of createProduction

  private static void createProduction (Class generator, Token [] match, int inhibit) throws InternalException {
    // Insertion order is match priority, because makeStack tries productions in this order.
    productions.addElement (new Production (generator, match, inhibit));
  } // end of createProduction

  private static void createFunction (Class generator, String funcName, int arity) throws InternalException {
    // The functor token carries the function name as its value, so reduce also compares the name,
    // not just the type.
    Token functor = new Token (4096, Attr.Word.create (funcName));
    Token [] fmatch;
    if (arity != 0) {
      // Arity n needs n expressions, n - 1 commas and a closing parenthesis, for example [name, E,
      // ',', E, ')'] of length 5 for two arguments.
      fmatch = new Token [2 * arity + 1];
      fmatch[0] = functor;
      // Expressions go at the odd positions 1, 3, 5 and so on.
      for (int n = 0;  n < arity;  n ++) fmatch [2 * n + 1] = T_Expr;
      // Commas fill the even positions between expressions; for one argument this loop does
      // nothing.
      for (int n = 1;  n < arity;  n ++) fmatch [2 * n] = T_Comma;
      fmatch [2 * arity] = T_RightPar; // closing paren for function call
    } else {
      // A zero-argument call is just the name followed by the closing parenthesis.
      fmatch = new Token [] { functor, T_RightPar };
    }
    createProduction (generator, fmatch);
  } // end of createFunction

  // -----------------------------------------------------------------

  private static boolean initialized = false;

  /** @synchronized */
  public static synchronized void init () throws InternalException {
    // After one complete run, further calls return at once.
    if (initialized) return;

    // Each class field is loaded on first use through classForName and reused afterwards; a
    // missing class ends with NoClassDefFoundError.
    createProduction (bracketedClass == null
                      ? (bracketedClass = classForName ("com.ixrivia.xep.pre.exp.Bracketed"))
                      : bracketedClass, new Token [] { T_LeftPar, T_Expr, T_RightPar });
    createProduction (unaryPlusClass == null
                      ? (unaryPlusClass = classForName ("com.ixrivia.xep.pre.exp.UnaryPlus"))
                      : unaryPlusClass, new Token [] { T_UnaryPlus, T_Expr });
    createProduction (unaryMinusClass == null
                      ? (unaryMinusClass = classForName ("com.ixrivia.xep.pre.exp.UnaryMinus"))
                      : unaryMinusClass, new Token [] { T_UnaryMinus, T_Expr });
    // additive operators are not reduced while a '*', '/' or 'mod' follows
    createProduction (plusClass == null
                      ? (plusClass = classForName ("com.ixrivia.xep.pre.exp.Plus"))
                      : plusClass, new Token [] { T_Expr, T_Plus, T_Expr }, 
                      832);
    // The inhibitor 832 is 64 + 256 + 512 (asterisk, divide, modulo). With E + E on the stack and
    // * as lookahead nothing reduces; * and E are shifted, E * E reduces at end of input, then the
    // addition reduces. A following + does not block, so additions group to the left.
    createProduction (minusClass == null
                      ? (minusClass = classForName ("com.ixrivia.xep.pre.exp.Minus"))
                      : minusClass, new Token [] { T_Expr, T_Minus, T_Expr }, 
                      832);
    // Multiplicative productions have no inhibitors, so E * E * E reduces the first pair before
    // the third operand is shifted.
    createProduction (divideClass == null
                      ? (divideClass = classForName ("com.ixrivia.xep.pre.exp.Divide"))
                      : divideClass, new Token [] { T_Expr, T_Divide, T_Expr });
    createProduction (multiplyClass == null
                      ? (multiplyClass = classForName ("com.ixrivia.xep.pre.exp.Multiply"))
                      : multiplyClass, new Token [] { T_Expr, T_Asterisk, T_Expr });
    createProduction (moduloClass == null
                      ? (moduloClass = classForName ("com.ixrivia.xep.pre.exp.Modulo"))
                      : moduloClass, new Token [] { T_Expr, T_Modulo, T_Expr });

    // One-argument rounding and absolute-value calls follow; each function arity is its own
    // production.
    createFunction (floorClass == null 
                    ? (floorClass = classForName ("com.ixrivia.xep.pre.exp.Floor"))
                    : floorClass, "floor", 1);
    createFunction (ceilingClass == null
                    ? (ceilingClass = classForName ("com.ixrivia.xep.pre.exp.Ceiling"))
                    : ceilingClass, "ceiling", 1);
    createFunction (roundClass == null
                    ? (roundClass = classForName ("com.ixrivia.xep.pre.exp.Round"))
                    : roundClass, "round", 1);
    createFunction (absoluteClass == null
                    ? (absoluteClass = classForName ("com.ixrivia.xep.pre.exp.Absolute"))
                    : absoluteClass, "abs", 1);

    createFunction (minimumClass == null
                    ? (minimumClass = classForName ("com.ixrivia.xep.pre.exp.Minimum"))
                    : minimumClass, "min", 2);
    createFunction (maximumClass == null
                    ? (maximumClass = classForName ("com.ixrivia.xep.pre.exp.Maximum"))
                    : maximumClass, "max", 2);

    createFunction (rgbColorClass == null
                    ? (rgbColorClass = classForName ("com.ixrivia.xep.pre.exp.RGB_Color"))
                    : rgbColorClass, "rgb", 3);
    // Patterns have a fixed length, so rgb-icc gets one production for each argument count from 5
    // to 11, all sharing one class.
    createFunction (rgbIccColorClass == null
                    ? (rgbIccColorClass = classForName ("com.ixrivia.xep.pre.exp.RGB_ICC_Color"))
                    : rgbIccColorClass, "rgb-icc", 5);
    createFunction (rgbIccColorClass == null
                    ? (rgbIccColorClass = classForName ("com.ixrivia.xep.pre.exp.RGB_ICC_Color"))
                    : rgbIccColorClass, "rgb-icc", 6);
    createFunction (rgbIccColorClass == null
                    ? (rgbIccColorClass = classForName ("com.ixrivia.xep.pre.exp.RGB_ICC_Color"))
                    : rgbIccColorClass, "rgb-icc", 7);
    createFunction (rgbIccColorClass == null
                    ? (rgbIccColorClass = classForName ("com.ixrivia.xep.pre.exp.RGB_ICC_Color"))
                    : rgbIccColorClass, "rgb-icc", 8);
    createFunction (rgbIccColorClass == null
                    ? (rgbIccColorClass = classForName ("com.ixrivia.xep.pre.exp.RGB_ICC_Color"))
                    : rgbIccColorClass, "rgb-icc", 9);
    createFunction (rgbIccColorClass == null
                    ? (rgbIccColorClass = classForName ("com.ixrivia.xep.pre.exp.RGB_ICC_Color"))
                    : rgbIccColorClass, "rgb-icc", 10);
    createFunction (rgbIccColorClass == null
                    ? (rgbIccColorClass = classForName ("com.ixrivia.xep.pre.exp.RGB_ICC_Color"))
                    : rgbIccColorClass, "rgb-icc", 11);

    createFunction (systemColorClass == null
                    ? (systemColorClass = classForName ("com.ixrivia.xep.pre.exp.SystemColor"))
                    : systemColorClass, "system-color", 1);
    createFunction (systemFontClass == null
                    ? (systemFontClass = classForName ("com.ixrivia.xep.pre.exp.SystemFont"))
                    : systemFontClass, "system-font", 1);
    // system-font accepts one or two arguments through two separate productions.
    createFunction (systemFontClass == null
                    ? (systemFontClass = classForName ("com.ixrivia.xep.pre.exp.SystemFont"))
                    : systemFontClass, "system-font", 2);

    // Zero- and one-argument forms are registered separately for each of these inherited-value
    // functions.
    createFunction (inheritedPropertyValueClass == null
                    ? (inheritedPropertyValueClass = classForName ("com.ixrivia.xep.pre.exp.InheritedPropertyValue"))
                    : inheritedPropertyValueClass, "inherited-property-value", 0);
    createFunction (inheritedPropertyValueClass == null
                    ? (inheritedPropertyValueClass = classForName ("com.ixrivia.xep.pre.exp.InheritedPropertyValue"))
                    : inheritedPropertyValueClass, "inherited-property-value", 1);
    createFunction (fromParentClass == null
                    ? (fromParentClass = classForName ("com.ixrivia.xep.pre.exp.FromParent"))
                    : fromParentClass, "from-parent", 0);
    createFunction (fromParentClass == null
                    ? (fromParentClass = classForName ("com.ixrivia.xep.pre.exp.FromParent"))
                    : fromParentClass, "from-parent", 1);
    createFunction (fromNearestSpecifiedValueClass == null
                    ? (fromNearestSpecifiedValueClass = classForName ("com.ixrivia.xep.pre.exp.FromNearestSpecifiedValue"))
                    : fromNearestSpecifiedValueClass, "from-nearest-specified-value", 0);
    createFunction (fromNearestSpecifiedValueClass == null
                    ? (fromNearestSpecifiedValueClass = classForName ("com.ixrivia.xep.pre.exp.FromNearestSpecifiedValue"))
                    : fromNearestSpecifiedValueClass, "from-nearest-specified-value", 1);
    createFunction (bodyStartClass == null
                    ? (bodyStartClass = classForName ("com.ixrivia.xep.pre.exp.BodyStart"))
                    : bodyStartClass, "body-start", 0);
    createFunction (labelEndClass == null
                    ? (labelEndClass = classForName ("com.ixrivia.xep.pre.exp.LabelEnd"))
                    : labelEndClass, "label-end", 0);
    createFunction (fromTableColumnClass == null
                    ? (fromTableColumnClass = classForName ("com.ixrivia.xep.pre.exp.FromTableColumn"))
                    : fromTableColumnClass, "from-table-column", 0);
    createFunction (fromTableColumnClass == null
                    ? (fromTableColumnClass = classForName ("com.ixrivia.xep.pre.exp.FromTableColumn"))
                    : fromTableColumnClass, "from-table-column", 1);
    createFunction (mergePropertyValuesClass == null
                    ? (mergePropertyValuesClass = classForName ("com.ixrivia.xep.pre.exp.MergePropertyValues"))
                    : mergePropertyValuesClass, "merge-property-values", 0);
    createFunction (mergePropertyValuesClass == null
                    ? (mergePropertyValuesClass = classForName ("com.ixrivia.xep.pre.exp.MergePropertyValues"))
                    : mergePropertyValuesClass, "merge-property-values", 1);
    createFunction (proportionalColumnWidthClass == null
                    ? (proportionalColumnWidthClass = classForName ("com.ixrivia.xep.pre.exp.ProportionalColumnWidth"))
                    : proportionalColumnWidthClass, "proportional-column-width", 1);
    createFunction (defaultPageWidthClass == null
                    ? (defaultPageWidthClass = classForName ("com.ixrivia.xep.pre.exp.DefaultPageWidth"))
                    : defaultPageWidthClass, "default-page-width", 0);
    createFunction (defaultPageHeightClass == null
                    ? (defaultPageHeightClass = classForName ("com.ixrivia.xep.pre.exp.DefaultPageHeight"))
                    : defaultPageHeightClass, "default-page-height", 0);

    // Attn initialization is part of the same one-time setup, after all productions are
    // registered.
    Attn.init ();

    // The flag is set only at the end, after every registration step has finished.
    initialized = true;
  } // end of init

  // =======================================

  static Class bracketedClass;
  /**
   * These fields cache the classes loaded by init so that a class shared by several productions is
   * loaded once.
   */
  static Class unaryPlusClass;
  static Class unaryMinusClass;
  static Class plusClass;
  static Class minusClass;
  static Class divideClass;
  static Class multiplyClass;
  static Class moduloClass;
  static Class floorClass;
  static Class ceilingClass;
  static Class roundClass;
  static Class absoluteClass;
  static Class minimumClass;
  static Class maximumClass;
  static Class rgbColorClass;
  static Class rgbIccColorClass;
  static Class systemColorClass;
  static Class systemFontClass;
  static Class inheritedPropertyValueClass;
  static Class fromParentClass;
  static Class fromNearestSpecifiedValueClass;
  static Class bodyStartClass;
  static Class labelEndClass;
  static Class fromTableColumnClass;
  static Class mergePropertyValuesClass;
  static Class proportionalColumnWidthClass;
  static Class defaultPageWidthClass;
  static Class defaultPageHeightClass;

  // =======================================

  /** @exclude */
  public static void main (String[] args) {
    // Command-line harness: each chunk read from standard input is parsed as one whole value.
    init ();
    // A single read returns at most 8192 characters, so longer input is split into separate
    // values.
    char[] buf = new char[8192];
    int len = 0;
    while (true) {
      // A new reader is wrapped around System.in on every pass.
      try { InputStreamReader in = new InputStreamReader (System.in);  len = in.read (buf); }
      catch (IOException ioe) { System.err.println (ioe); System.exit (1); }
      // A read of -1 means end of input, and the program exits with status 0.
      if (len < 0) System.exit(0);
      try {
        // Parse failures are printed and the loop goes on to the next chunk.
        Attr result = parse (new String (buf, 0, len));
        System.out.println (result.toString());
      } catch (ParserException pe) { System.err.println (pe.toString()); }
        catch (InternalException ie) { System.err.println (ie.toString()); }
    } // end of while
  } // end of main

  /** @exclude */
  public static void PrintStackState (PrintStream ps, Stack s) {
    // Prints the stack from bottom to top, one token per line.
    ps.println ("-------------------------");
    for (Enumeration e = s.elements ();  e.hasMoreElements ();  ) {
      Token t = (Token) e.nextElement ();
      // The value is appended only for tokens that carry one.
      ps.println ("  " + t.getTypeName()
                  + (t.value==null ? "" : (": " + t.value)));
    } // end of for
  } // end of PrintStackState

  /**
   * Turns the checked ClassNotFoundException into an Error, so init does not need to declare it.
   */
  static Class classForName (String name) {
    try {
      return Class.forName (name);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError (cnfe.getMessage());
    }
  } // end of classForName
} // end of class AttributeParser
