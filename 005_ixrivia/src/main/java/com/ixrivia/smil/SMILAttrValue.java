package com.ixrivia.smil;

import java.io.PrintStream;

/**
 * Subclasses of this class represent the various semantic types of the SMIL attributes, such
 * as an attribute containing SMIL document's Length etc. The class contains a <em>lexer</em>
 * used to split the corresponding serialized value into tokens.
 * The class is abstract because some of the operations are unimplemented for the generic
 * attribute value.
 */
public abstract class SMILAttrValue
 {
  public static final double PIXEL_SIZE  = 0.6; // 72pt/120px

  public abstract String toString ();

  public abstract String getTypeName ();

  public abstract void parse (String s) throws SMILParseException;

  /**
   * This class contains a <em>lexical analyzer/scanner</em> splitting a
   * SMIL attribute value into tokens.
   *
   * @see SMILAttrValue
   */
  public class Lexer
   {
    /**
     * Lexer is an inner class, so it needs an enclosing SMILAttrValue instance, as in
     * Length.parse.
     */
    public static final String blanks      = " \t\r\n\f";
    /**
     * Any blanks, quotes, '+' or single characters
     */
    public static final String token_delimiters = blanks + "\'\"+()[]{},/:;";
    /**
     * Each of these characters is a token on its own; they are also all listed in
     * token_delimiters.
     */
    public static final String single_chars = "()[]{},/:;";
    public static final String quotes       = "\'\"";
    public static final String digits       = "0123456789";
    public static final String hexdigits    = "0123456789ABCDEFabcdef";
    private char []            data       = null;
    private int                length     = 0;
    /**
     * Index of the next unread character. length is an end index into data, not a count.
     */
    private int                cursor     = 0;

    public Lexer ()
     {}

    public Lexer (String theData)
     {
      this ();
      setSource (theData);
     }

    public Lexer (char [] theData)
     {
      this ();
      setSource (theData);
     }

    public void setSource (String s)
     {
      setSource (s.toCharArray ());
     }

    public void setSource (char [] s)
     {
      setSource (s, 0, s.length);
     }

    /**
     * start is an offset and l is a count. For example, start 4 with l 3 scans data[4..7).
     */
    public void setSource (char [] s, int start, int l)
     {
      data   = s;
      cursor = start;
      length = start + l;
     }

    private void skip_whitespace ()
     {
      while (cursor < length && blanks.indexOf (data [cursor]) != -1)
        cursor ++;
     }

    /**
     * Lexical analyzer (scanner) retrieving next Token from the current data
     */
    public int nextToken (Token t) throws SMILParseException
     {
      int tdata_start;

      // Clears the values left by the previous token. type is not cleared, but every normal return
      // sets it.
      t.reset ();
      skip_whitespace ();
      // Once the end is reached, each further call again returns END_OF_DATA.
      if (cursor >= length)
       {
        t.type = Token.END_OF_DATA;
        return Token.END_OF_DATA;
       }

      // The switch consumes the character. Its default case cannot be reached while the cases
      // cover single_chars.
      if (single_chars.indexOf (data [cursor]) != -1)
        switch (data [cursor++])
         {
          case '(' : t.type = Token.LEFT_PARENTHESIS;  return Token.LEFT_PARENTHESIS;
          case ')' : t.type = Token.RIGHT_PARENTHESIS; return Token.RIGHT_PARENTHESIS;
          case '[' : t.type = Token.LEFT_BRACKET;      return Token.LEFT_BRACKET;
          case ']' : t.type = Token.RIGHT_BRACKET;     return Token.RIGHT_BRACKET ;
          case '{' : t.type = Token.LEFT_BRACE;        return Token.LEFT_BRACE    ;
          case '}' : t.type = Token.RIGHT_BRACE;       return Token.RIGHT_BRACE   ;
          case ',' : t.type = Token.COMMA;             return Token.COMMA         ;
          case '/' : t.type = Token.SLASH;             return Token.SLASH         ;
          case ':' : t.type = Token.COLON;             return Token.COLON         ;
          case ';' : t.type = Token.SEMICOLON;         return Token.SEMICOLON     ;
          default  : throw new SMILParseException ("Internal error: unrecognized separator character");
         }

      // Quotes have no escapes: the string ends at the first matching quote, and the other kind of
      // quote may appear inside. The value excludes both quotes.
      if (quotes.indexOf (data [cursor]) != -1)
       {
        char q = data [cursor];

        tdata_start = ++cursor;
        while (true)
         {
          if (cursor == length)
            throw new SMILParseException ("Unterminated quoted string");
          if (data [cursor++] == q)
            break;
         }
        t.stringValue = new String (data, tdata_start, cursor - tdata_start - 1);
        t.type = Token.QUOTED_STRING;
        return Token.QUOTED_STRING;
       }

      // The first character is taken whatever it is, and the word then runs to the next delimiter.
      // Units stay attached, so "12.5px" and "50%" are each one word.
      tdata_start = cursor++;
      while (cursor < length && token_delimiters.indexOf (data [cursor]) == -1)
        cursor ++;

      if (data [tdata_start] == '#') // Hexadecimal color value
       {
        // For example, "#FF8000" gives 255<<16 + 128<<8 + 0 = 16744448.
        if (cursor - tdata_start == 7 &&
            hexdigits.indexOf (data [tdata_start + 1]) != -1 &&
            hexdigits.indexOf (data [tdata_start + 2]) != -1 &&
            hexdigits.indexOf (data [tdata_start + 3]) != -1 &&
            hexdigits.indexOf (data [tdata_start + 4]) != -1 &&
            hexdigits.indexOf (data [tdata_start + 5]) != -1 &&
            hexdigits.indexOf (data [tdata_start + 6]) != -1
           )
         {
          t.numValue = (Integer.parseInt (new String (data, tdata_start + 1, 2), 16) << 16) +
                       (Integer.parseInt (new String (data, tdata_start + 3, 2), 16) << 8)  +
                       (Integer.parseInt (new String (data, tdata_start + 5, 2), 16));
          t.type = Token.COLOR;
          return Token.COLOR;
         }
        // Multiplying a digit by 17 repeats it, so "#F80" means "#FF8800". A '#' word that fits
        // neither form falls through and ends up as a STRING.
        if (cursor - tdata_start == 4 &&
            hexdigits.indexOf (data [tdata_start + 1]) != -1 &&
            hexdigits.indexOf (data [tdata_start + 2]) != -1 &&
            hexdigits.indexOf (data [tdata_start + 3]) != -1
           )
         {
          t.numValue = ((17 * Integer.parseInt (new String (data, tdata_start + 1, 1), 16)) << 16) +
                       ((17 * Integer.parseInt (new String (data, tdata_start + 2, 1), 16)) << 8)  +
                       ((17 * Integer.parseInt (new String (data, tdata_start + 3, 1), 16)));
          t.type = Token.COLOR;
          return Token.COLOR;
         }
       }

      int it, sign = 1;

      it = tdata_start;
      if (data [it] == '-')
       {
        it ++;
        sign = -1;
       }
      else
      if (data [it] == '+')
        it ++;

      // A number starts with a digit, or with '.' followed by a digit, after an optional sign. A
      // lone "-" or "." becomes a STRING.
      if (it < cursor && digits.indexOf (data [it]) != -1 ||
          it < cursor-1 && data [it] == '.' && digits.indexOf (data [it+1]) != -1
         )
       {
        boolean fracsep = false;
        // Full-fledged parsing starts here...
        double  base = 1;

        // Only the first '.' counts. A second one ends the number and starts the unit, so "1.2.3"
        // gives 1.2 with unit ".3". "2.25" adds up as 2 + 0.2 + 0.05.
        for (t.numValue = 0;
             it < cursor;
             it++
            )
          if (digits.indexOf (data [it]) != -1)
           {
            int d = data [it] - '0';

            if (fracsep)
             {
              base /= 10;
              t.numValue += base * d;
             }
            else
             {
              t.numValue *= 10;
              t.numValue += d;
             }
           }
          else
          if (data [it] == '.' && !fracsep)
            fracsep = true;
          else
            break;

        t.numValue *= sign;

        // '+' is a delimiter, so a word such as "1e+3px" stops before it; take the rest in here.
        if (it+1 == cursor && (data [it] == 'E' || data [it] == 'e') &&
            cursor+1 < length && data [cursor] == '+' && digits.indexOf (data [cursor+1]) != -1)
         {
          cursor += 2;
          while (cursor < length && token_delimiters.indexOf (data [cursor]) == -1)
            cursor ++;
         }

        // 'e' or 'E' starts an exponent only when a digit, or a sign and a digit, follows. "2em"
        // keeps 2 with unit "em", while "1e3px" gives 1000 with unit "px".
        if (it   < cursor &&
            (data [it] == 'E' || data [it] == 'e') &&
            (it+1 < cursor && digits.indexOf (data [it+1]) != -1 ||
             it+2 < cursor &&
             (data [it+1] == '+' || data [it+1] == '-') && digits.indexOf (data [it+2]) != -1
            )
           )
         {
          int mantissa;

          sign = 1;
          it ++;
          if (data [it] == '-')
           {
            it ++;
            sign = -1;
           }
          else
          if (data [it] == '+')
            it ++;

          // mantissa collects the exponent digits; their sign is applied in Math.pow.
          for (mantissa = 0; it < cursor && digits.indexOf (data [it]) != -1; it++)
            mantissa = (int) (mantissa * 10.0) + (data [it] - '0');

          t.numValue *= Math.pow (10, sign * mantissa);
         }

        // Whatever follows the number is kept as its unit
        if (it != cursor)
          t.stringValue = new String (data, it, cursor - it);

        t.type = Token.QUANTITY;
        return Token.QUANTITY;
       }

      // Unquoted identifier
      t.stringValue = new String (data, tdata_start, cursor - tdata_start);
      t.type = Token.STRING;
      return Token.STRING;
     }

    /**
     * Requires exactly one token, with blanks around it allowed. Empty or blank input is an error,
     * and so is any second token.
     */
    public Token getSingleToken (String s) throws SMILParseException
     {
      // A separate Lexer is used, so this instance's own cursor is left untouched.
      Lexer lx = new Lexer (s);
      Token t  = new Token ();

      if (lx.nextToken (t) == Token.END_OF_DATA)
        throw new SMILParseException ("No meaningful data");
      if (lx.nextToken (new Token ()) != Token.END_OF_DATA)
        throw new SMILParseException ("Extra tokens in \"" + s.trim () + "\"");
      return t;
     }
   }

  /**
   * This is a small token-descriptor class used by the {@link Lexer} to store token type and numerical value.
   */
  class Token
   {
    public static final int INVALID_TYPE     = Integer.MIN_VALUE;
    /**
     * End of data was reached, the syntactical analyser must stop.
     */
    public static final int END_OF_DATA      = 1;
    public static final int LEFT_PARENTHESIS = 2;
    public static final int RIGHT_PARENTHESIS= 3;
    public static final int LEFT_BRACKET     = 4;
    public static final int RIGHT_BRACKET    = 5;
    public static final int LEFT_BRACE       = 6;
    public static final int RIGHT_BRACE      = 7;
    public static final int COMMA            = 8;
    public static final int SLASH            = 9;
    public static final int COLON            = 10;
    public static final int SEMICOLON        = 11;
    /**
     * Color in SRGB in the form #rrggbb or #rgb, where #rrggbb consists of hexadecimal digits,
     * so it can express all the 16'777'216 colors. In the shorthand form #rgb each digit
     * is repeated.
     */
    public static final int COLOR            = 12;
    public static final int STRING           = 13;
    public static final int QUOTED_STRING    = 14;
    /**
     * Decimal number, with possible units (ie, dimension for length, %, em and ex etc.)
     */
    public static final int QUANTITY         = 15;

    /**
     * Stays INVALID_TYPE until a nextToken call sets it.
     */
    public int      type        = INVALID_TYPE;
    /**
     * The numeric value for the numeric quantities including colours.
     */
    public double   numValue    = Double.MIN_VALUE;
    public String   stringValue = null;

    public Token ()
     {}

    public Token (int theType)
     {
      type = theType;
     }

    public String getTypeName ()
     {
      switch (type)
       {
        case INVALID_TYPE     : return "<INVALID TYPE>";
        case END_OF_DATA      : return "<END OF DATA>";
        case LEFT_PARENTHESIS : return "LEFT PARENTHESIS";
        case RIGHT_PARENTHESIS: return "RIGHT PARENTHESIS";
        case LEFT_BRACKET     : return "LEFT BRACKET";
        case RIGHT_BRACKET    : return "RIGHT BRACKET";
        case LEFT_BRACE       : return "LEFT BRACE";
        case RIGHT_BRACE      : return "RIGHT BRACE";
        case COMMA            : return "COMMA";
        case SLASH            : return "SLASH";
        case COLON            : return "COLON";
        case SEMICOLON        : return "SEMICOLON";
        case STRING           : return "STRING";
        case QUOTED_STRING    : return "QUOTED STRING";
        case QUANTITY         : return "QUANTITY";
        case COLOR            : return "COLOR";
        default               : return "<BAD TOKEN TYPE - INTERNAL ERROR>";
       }
     }

    public void dump (PrintStream ps)
     {
      ps.print (getTypeName ());
      switch (type)
       {
        case COLOR        :
          ps.print (": #" + Long.toHexString (Math.round (numValue)));
          break;
        case STRING       :
        case QUOTED_STRING:
          ps.print (": \"" + stringValue + "\"");
          break;
        case QUANTITY     :
          ps.print (": " + numValue + (stringValue == null ? "" : stringValue));
          break;
       }
      ps.println ();
     }

    public void reset ()
     {
      numValue    = Double.MIN_VALUE;
      stringValue = null;
     }
   }

// =========================================================  Base SMIL attribute types  ==========================================================

  /**
   * Length value. If the unit designator is missing, px is assumed.
   */
  public static class Length extends SMILAttrValue
   {
    /**
     * base tells how len is read: points for ABSOLUTE, a factor of the font measure for em and ex,
     * or a fraction for percents.
     */
    public static final int ABSOLUTE         = 0;
    public static final int RELATIVE_EM      = 1;
    public static final int RELATIVE_EX      = 2;
    public static final int RELATIVE_PERCENTS= 3;

    /**
     * Absolute lengths are stored in points, and 50% is stored as 0.5.
     */
    public double len  = 0;
    public int    base = ABSOLUTE;

    public Length ()
     {}

    public Length (String s) throws SMILParseException
     {
      parse (s);
     }

    /**
     * This constructor takes a token providing the numeric quantity with its unit.
     * Such unit may have one of the following values:
     * <ul>
     *   <li><tt>pt</tt> -- printer's point;</li>
     *   <li><tt>pc</tt> -- pica = 12 pt;</li>
     *   <li><tt>px</tt> -- 0.6 pt;</li>
     *   <li><tt>in</tt> -- inch = 72 pt;</li>
     *   <li><tt>cm</tt> -- centimeter = 10 mm, ~ 28.346... pt;</li>
     *   <li><tt>mm</tt> -- millimeter = 0.1 cm, ~ 2.834... pt;</li>
     *   <li><tt>em</tt> -- relative to the size of the font;</li>
     *   <li><tt>ex</tt> -- relative to the height of the character <tt>x</tt>;</li>
     *   <li><tt>%</tt> -- percentage;</li>
     *   <li>not specified -- treated as <tt>px</tt>.</li>
     * </ul>
     */
    Length (Token t) throws SMILParseException
     {
      this ();
      create (t);
     }

    public String toString ()
     {
      switch (base)
       {
        case ABSOLUTE          : return String.valueOf (len) + "pt"; // absolute lengths are kept in points
        case RELATIVE_EM       : return String.valueOf (len) + "em";
        case RELATIVE_EX       : return String.valueOf (len) + "ex";
        case RELATIVE_PERCENTS : return String.valueOf (len * 100) + "%";
        default:
          return "<ERROR! INCORRECT BASE FOR LENGTH>";
       }
     }

    public final String getTypeName ()
     {
      return "Length";
     }

    /**
     * Absolute units are converted to points here: "2in" gives 144, "3pc" gives 36, "10mm" about
     * 28.35, and "100" or "100px" gives 60. em, ex and % only set base. Any other unit is
     * rejected.
     */
    void create (Token t) throws SMILParseException
     {
      if (t.type != Token.QUANTITY)
        throw new SMILParseException ("Data type mismatch: found " + t.getTypeName () + " where length is expected");

      len  = t.numValue;
      base = ABSOLUTE;

      // A missing unit and "px" both mean pixels, which are scaled by PIXEL_SIZE in the final
      // else.
      if (t.stringValue != null && !t.stringValue.equals ("px"))
       {
        if (t.stringValue.equals ("in"))
          len *= 72;
        else
        if (t.stringValue.equals ("pc"))
          len *= 12;
        else
        if (t.stringValue.equals ("mm"))
          len *= 72/25.4;
        else
        if (t.stringValue.equals ("cm"))
          len *= 72/2.54;
        else
        if (t.stringValue.equals ("em"))
          base = RELATIVE_EM;
        else
        if (t.stringValue.equals ("ex"))
          base = RELATIVE_EX;
        else
        if (t.stringValue.equals ("%"))
         {
          base = RELATIVE_PERCENTS;
          // Kept as a fraction; toString multiplies it back by 100.
          len /= 100;
         }
        else
        if (!t.stringValue.equals ("pt"))
          throw new SMILParseException ("Invalid length unit: " + t.stringValue);
       }
      else
        len *= PIXEL_SIZE;
     }

    /**
     * The whole string must be a single QUANTITY token. "10 px" fails, because the blank makes
     * "px" a second token.
     */
    public void parse (String s)
      throws SMILParseException
     {
      Lexer lx = new Lexer ();

      create (lx.getSingleToken (s));
     }
   }
 }
