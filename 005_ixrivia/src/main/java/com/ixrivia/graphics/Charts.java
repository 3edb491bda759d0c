/*
 * Posts a chart description taken from SAX attributes to a chart service over HTTP and returns the
 * service's reply as text. The "service-url" attribute gives the address, and the "description"
 * attribute is sent as the UTF-8 POST body. The reply is then read back line by line.
 */
package com.ixrivia.graphics;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xml.sax.Attributes;

/**
 * Produces an SVG representation of chart based on its description,
 * posted to the chart service given by the "service-url" attribute.
 */
public class Charts {
  public static String generateChartSVG(Attributes attrs) {
    String chartSvc = attrs.getValue("service-url");
    String desc = attrs.getValue("description");
    HttpURLConnection conn = null;
    try {
      URL url = new URL(chartSvc);
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      DataOutputStream post = new DataOutputStream(conn.getOutputStream());
      post.write(desc.getBytes("UTF-8"));
      post.flush();
      post.close();
      int responseCode = conn.getResponseCode();
      // A non-200 code only prints a warning. For codes of 400 and above, getInputStream throws an
      // IOException, which the catch turns into a null result.
      if (responseCode != 200)
        System.out.println("warning: Chart Service Response Code : " + responseCode);
      BufferedReader in =
          new BufferedReader(new InputStreamReader(conn.getInputStream()));
      StringBuffer buff = new StringBuffer();
      String s;
      // Every line gets a '\n' appended, so any original line endings come out as '\n'.
      while ((s = in.readLine()) != null)
        buff.append(s).append('\n');
      in.close();
      return buff.toString();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (conn != null)
        conn.disconnect();
    }
    // Any failure, including a missing attribute that leaves the URL or description null, is
    // printed and yields null.
    return null;
  }
}
