package com.ixrivia.util;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Command-line arguments, sorted into options ("-Dname=value"; "-Dname"
 * alone gives an empty value), switches ("-name") and positional arguments
 * (the rest, in order).
 */

public class Args {
  /**
   * The positional arguments, as strings.
   */
  public List arguments = new List();

  /**
   * The options: name to value, both strings.
   */
  public Hashtable options = new Hashtable();

  /**
   * The names of the switches, without the '-', in order.
   */
  public List switches = new List();

  /**
   * Sort the command line.
   * @param argv the command-line arguments.
   */
  public Args(String[] argv) {
    for (int i = 0; i != argv.length; i++) {
      String arg = argv[i];
      if (arg.startsWith("-D") && arg.length() > 2) {
        int eq = arg.indexOf('=');
        if (eq == -1)
          options.put(arg.substring(2), "");
        else
          options.put(arg.substring(2, eq), arg.substring(eq + 1));
      } else if (arg.startsWith("-") && arg.length() > 1)
        switches.snoc(arg.substring(1));
      else
        arguments.snoc(arg);
    }
  }

  /**
   * Local unit tests
   */
  public static class Test extends TestCase {
    public void testCommandLine() {
      Args args = new Args(new String[] {
        "-DOUTPUT_FORMAT=pdf", "-version", "a.fo", "-Dx=1=2", "-Dflag", "b.fo", "-", "-debug"
      });
      Assert.assertEquals("(a.fo b.fo -)", args.arguments.toString());
      Assert.assertEquals("(version debug)", args.switches.toString());
      Assert.assertEquals(3, args.options.size());
      Assert.assertEquals("pdf", args.options.get("OUTPUT_FORMAT"));
      Assert.assertEquals("1=2", args.options.get("x"));
      Assert.assertEquals("", args.options.get("flag"));
    }
  }
}
