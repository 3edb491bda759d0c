package com.ixrivia.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * File to URL conversion as the command lines use it.
 */
public class Compat {
  public static URL toURL(File f) throws MalformedURLException {
    return URLUtil.toURL(f);
  }
}
