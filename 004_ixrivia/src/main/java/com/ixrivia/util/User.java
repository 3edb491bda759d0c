package com.ixrivia.util;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Access to system properties that keeps a local copy of the properties,
 * so that they remain available when a security manager denies access
 * to the system ones.
 */

public class User {

  private static Properties userProperties = new Properties();

  /**
   * System values are copied first and local ones then overwrite them. If reading system
   * properties is denied, only the local copy is returned.
   */
  public static Properties getProperties() {
    Properties p = new Properties();
    try {
      Properties sp = System.getProperties();
      for (Enumeration e = sp.propertyNames(); e.hasMoreElements();) {
        String key = (String)e.nextElement();
        String value = sp.getProperty(key);
        if (value != null) {
          p.put(key, value);
        }
      }
    }
    catch (SecurityException e) {
    }
    for (Enumeration e = userProperties.propertyNames(); e.hasMoreElements();) {
      String key = (String)e.nextElement();
      p.put(key, userProperties.getProperty(key));
    }
    return  p;
  }

  public static void setProperties(Properties p) {
    // The clone keeps later changes to p's entries out of the stored copy. A denied
    // System.setProperties is ignored.
    userProperties = (Properties)p.clone();
    try {
      System.setProperties(userProperties);
    }
    catch (SecurityException e) {
    }
  }

  public static String getProperty(String key) {
    // Local values take precedence over system ones.
    String value = userProperties.getProperty(key);
    if (value == null) {
      try {
        value = System.getProperty(key);
      }
      catch (SecurityException e) {
      }
    }
    return value;
  }


}
