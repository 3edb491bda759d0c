package com.ixrivia.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.StringTokenizer;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * This class parses and holds MIME type information specified
 * in the format described in the RFC 2045.
 *
 * Specifically, media-type= type "/" subtype *(";" parameter)
 *
 * This implementation supports parsing of quoted and unquoted parameter values.
 * The quotation applied should be either single quotes or double quotes.
 *
 * The toString method produces the MIME type string as accepted by the
 * constructor, excluding extra whitespace in the type, subtype and parameter
 * names, and using unquoted parameter values.
 */
public class MIMEType {

  /**
   * The type of this mime-type.
   */
  public String type = null;

  /**
   * The subtype component of this mime-type.
   */
  public String subtype = null;

  /**
   * The Hashtable with any parameters entries present
   * in this mime-type.
   */
  public Hashtable parameters = null;

  /**
   * Parse a mime type from the <code>String</code> given.
   * @param s the <code>String</code> to parse the mime type from.
   * @throws MIMETypeParseException
   *         the <code>String</code> does not contain a valid MIME type.
   */
  public MIMEType(String s) throws MIMETypeParseException {
    // Splitting on ';' ignores quotes, so a quoted value cannot itself contain ';'. Input with no
    // tokens at all, such as ";;;", is rejected here.
    StringTokenizer st = new StringTokenizer(s, ";");
    if(!st.hasMoreTokens())
      throw new MIMETypeParseException("\"" + s +"\" is not a valid MIME type");

    String c = st.nextToken().trim();
    int idx = c.indexOf('/');
    // Rejects a missing slash, an empty type ("/plain") or an empty subtype ("text/"). Only the
    // first slash splits, so "a/b/c" gives subtype "b/c".
    if(idx == -1 || idx == 0 || idx == c.length() - 1)
      throw new MIMETypeParseException("\"" + c + "\" is not a valid MIME type");
    // Type and subtype are stored lowercased, which lets matches() compare them with plain
    // equals().
    type = c.substring(0, idx).trim().toLowerCase();
    subtype = c.substring(idx + 1).trim().toLowerCase();

    // With no parameters the table stays null rather than empty; toString() and matches() both
    // test for null.
    if(!st.hasMoreTokens())
      return;

    parameters = new Hashtable();
    String tmp, key;
    while(st.hasMoreTokens()) {
      tmp = st.nextToken().trim();
      idx = tmp.indexOf('=');
      // Segments with no '=' or with an empty name are skipped silently rather than rejected.
      if(idx == -1 || idx == 0)
        continue;

      key = tmp.substring(0, idx).trim().toLowerCase();
      // Only the outer value is trimmed. Spaces inside matching quotes survive, and a lone quote
      // character is kept as is.
      c = tmp.substring(idx + 1).trim();
      // deal with quoted values
      if(c.length() >= 2
       && ((c.charAt(0) == '\"' && c.charAt(c.length() - 1) == '\"')
        || (c.charAt(0) == '\'' && c.charAt(c.length() - 1) == '\'')))
        c = c.substring(1, c.length() - 1);
      parameters.put(key, c);
    }
  }

  /**
   * Return a text description of this mime type.
   * @return the text representation of mime type description.
   */
  public String toString() {
    // Values are written unquoted, so a value with leading or trailing spaces loses them on a
    // reparse. Parameter order follows the table's key enumeration.
    String ret = type + "/" + subtype;
    if(parameters != null) {
      Enumeration e = parameters.keys();
      while(e.hasMoreElements()) {
        String key = (String)e.nextElement();
        String value = (String)parameters.get(key);
        ret += "; " + key + "=" + value;
      }
    }
    return ret;
  }

  /**
   * Test if the mime type in this <code>MIMEType</code> matches the mime type
   * specified via the <code>MIMEType</code> given.
   * @param t the <code>MIMEType</code> to match the type description
   *   of this one against.
   * @return <code>true</code> if type and subtype are equal and every
   *    parameter present in both types has the same value (ignoring case);
   *    <code>false</code> otherwise.
   */
  public boolean matches(MIMEType t) {
    if(!type.equals(t.type))
      return false;
    if(!subtype.equals(t.subtype))
      return false;
    // If either side has no parameters, parameters place no constraint on the match.
    if(parameters == null || t.parameters == null)
      return true;
    Enumeration e = parameters.keys();
    while(e.hasMoreElements()) {
      String key = (String)e.nextElement();
      String value = (String)parameters.get(key);
      String othervalue = (String)t.parameters.get(key);
      if(othervalue == null)
        continue;
      // Shared keys must agree ignoring case: "koi8" matches "KOI8" but not "windows-1251".
      if(!othervalue.equalsIgnoreCase(value))
        return false;
    }
    return true;
  }

  /**
   * This method provides a test for the class behavior.
   * When run as a Java program, it reads mime types from standard
   * input chunk by chunk, and writes the result of parsing each of them
   * on the standard output (parse errors go to the standard error).
   *
   * @param args the command line parameters, ignored.
   */
  public static void main(String[] args) {
    char buf[] = new char[8192];
    int n = 0;
    InputStreamReader in = new InputStreamReader(System.in);

    while(true) {
      try {
        // Each read result, not each line, is parsed as one MIME type. A chunk may therefore hold
        // several lines or only part of one.
        n = in.read(buf);
      } catch(IOException e) {
        System.err.println(e);
        System.exit(1);
      }
      // A negative count means end of input.
      if(n < 0)
        break;
      try {
        System.out.println(new MIMEType(new String(buf, 0, n)).toString());
      } catch(MIMETypeParseException me) {
        System.err.println(me.toString());
      }
    }
    System.exit(0);
  }

  /**
   * Unit tests for MIMEType parser
   */
  public static class Test extends TestCase {
    /**
     * Test simple cases
     */
    public void testParserBasic() throws MIMETypeParseException {
      MIMEType t;
      t = new MIMEType("text/plain");
      Assert.assertEquals("text" , t.type);
      Assert.assertEquals("plain", t.subtype);
      t = new MIMEType("Image/SVG+XML");
      Assert.assertEquals("image"  , t.type);
      Assert.assertEquals("svg+xml", t.subtype);
      t = new MIMEType("image/PNG; qs=0.7");
      Assert.assertEquals("image", t.type);
      Assert.assertEquals("png", t.subtype);
      Assert.assertEquals("0.7", t.parameters.get("qs"));
      t = new MIMEType("image/CGM; Version=4; ProfileId=WebCGM");
      Assert.assertEquals("image", t.type);
      Assert.assertEquals("cgm", t.subtype);
      Assert.assertEquals("4", t.parameters.get("version"));
      Assert.assertEquals("WebCGM", t.parameters.get("profileid"));
    }

    /**
     * Test more complex cases
     */
    public void testParserExtended() throws MIMETypeParseException {
      MIMEType t;
      t = new MIMEType("image/CGM; Version='4'; ProfileId=\"WebCGM\"; Custom-Data=Extra-Data");
      Assert.assertEquals("image", t.type);
      Assert.assertEquals("cgm", t.subtype);
      Assert.assertEquals("4", t.parameters.get("version"));
      Assert.assertEquals("WebCGM", t.parameters.get("profileid"));
      Assert.assertEquals("Extra-Data", t.parameters.get("custom-data"));

      // check if spaces and punctuation survive

      String motto
        = " I wonder what happens with punctuations... " +
          "Are they stripped? preserved? ";
      String slogan
        = "Every decent MIME type (like this one)" +
          " _must_ have a slogan!";
      // Whitespace around '/', '=' and ';' is trimmed, while the quoted values keep their inner
      // spaces and punctuation.
      t = new MIMEType(
        " image / X-strange ; " +
          "SLOGAN = '" + slogan + "'" + "  ;" +
          "Motto = \"" + motto + "\" ; "
      );
      Assert.assertEquals("image", t.type);
      Assert.assertEquals("x-strange", t.subtype);
      Assert.assertEquals(slogan, t.parameters.get("slogan"));
      Assert.assertEquals(motto, t.parameters.get("motto"));
    }

    /**
     * Test simple MIMEType matching
     */
    public void testMatch() throws MIMETypeParseException {
      MIMEType t1, t2, t3, t4;

      t1 = new MIMEType("text/plain");
      t2 = new MIMEType("TEXT/PLAIN");
      Assert.assertTrue(t1.matches(t2));
      Assert.assertTrue(t2.matches(t1));

      t3 = new MIMEType("text/xml");
      t4 = new MIMEType("image/plain");
      Assert.assertFalse(t3.matches(t1));
      Assert.assertFalse(t2.matches(t3));
      Assert.assertFalse(t4.matches(t2));
      Assert.assertFalse(t1.matches(t4));

      MIMEType t1koi = new MIMEType("Text/Plain; charset=koi8");
      // t1 has no parameters, so it matches any charset.
      Assert.assertTrue(t1.matches(t1koi));
      Assert.assertTrue(t1koi.matches(t1));
      MIMEType t1capkoi = new MIMEType("Text/Plain; charset=KOI8");
      Assert.assertTrue(t1koi.matches(t1capkoi));
      Assert.assertTrue(t1capkoi.matches(t1koi));
      MIMEType t1win = new MIMEType("Text/Plain; charset=windows-1251");
      Assert.assertTrue(t1.matches(t1win));
      Assert.assertTrue(t1win.matches(t1));
      Assert.assertFalse(t1win.matches(t1koi));
      Assert.assertFalse(t1koi.matches(t1win));

      MIMEType cgm1 = new MIMEType("image/CGM; ProfileId=\"WebCGM\"; copyright=\"(c) 1889-2005 The Corporation\"");
      MIMEType cgm2 = new MIMEType("image/CGM; ProfileId=\"WEBcgm\"; license=GPL");
      Assert.assertTrue(cgm1.matches(cgm2));
      Assert.assertTrue(cgm2.matches(cgm1));
    }
  }
}
