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
    try {
      URL url = new URL(chartSvc);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      DataOutputStream post = new DataOutputStream(conn.getOutputStream());
      post.writeBytes(desc);
      post.flush();
      post.close();
      int responseCode = conn.getResponseCode();
      if (responseCode != 200)
        System.out.println("warning: Chart Service Response Code : " + responseCode);
      BufferedReader in =
          new BufferedReader(new InputStreamReader(conn.getInputStream()));
      StringBuffer buff = new StringBuffer();
      String s;
      while ((s = in.readLine()) != null)
        buff.append(s);
      in.close();
      return buff.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
