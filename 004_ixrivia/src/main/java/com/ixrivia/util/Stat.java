package com.ixrivia.util;

import java.io.PrintStream;

/**
 * This class uses features of the native <i>stat</i> library
 * to obtain a creation time.
 */

public class Stat {
  static {
    // This runs once on first use of the class. A missing library ends the whole JVM with status 1
    // instead of raising an exception.
    try {
      // load the Stat dynamic link library for Java
      System.loadLibrary("stat");
    } catch(UnsatisfiedLinkError e) {
      System.err.println("Cannot load the stat DLL for Java.\n"
                       + "Make sure that PATH points to the directory with the stat DLL.\n"
                       + e);
      System.exit(1);
    }
  }

  /**
   * This method provides JNI access to obtain the creation time.
   *
   * @return creation time.
   */
  public final static native int getCreationTime()
    throws OutOfMemoryError,
           IllegalArgumentException,
           IndexOutOfBoundsException,
           ClassCastException,
           ArithmeticException, RuntimeException,
           InternalError, UnknownError;

  /**
   * Print the creation time.
   *
   * @param args command line arguments
   */

  public static void main(String[] args) {
    PrintStream out = System.out;
    new Stat();
    out.println(getCreationTime());
  }
}
