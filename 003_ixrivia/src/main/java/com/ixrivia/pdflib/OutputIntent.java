/*
 * Writes an output intent dictionary that points to an ICC profile stream whose bytes are copied
 * from a URL. writeBody reserves the profile's object number and creates the profile, so
 * writeSubObjects finds one only after writeBody has run. The profile writes its /Length as an
 * indirect reference and fills the stream in writeTail. It then writes the measured length as a
 * separate object in writeSubObjects.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.URLSpec;

import java.io.InputStream;

public class OutputIntent extends PDFObject {

  URLSpec url;
  private DestOutputProfile profile;
  private String subtype;

  String getType() { return "OutputIntent"; }

  public OutputIntent(IndirectObject id, URLSpec location, String st) {
    super(id);
    url = location;
    subtype = st;
  }

  void writeBody(PDFOutputStream pdfout) {

    pdfout.println("/S " + subtype);
    pdfout.println("/OutputCondition (Custom)");
    pdfout.println("/OutputConditionIdentifier (Custom)");
    pdfout.println("/Info (Custom)");

    profile = new DestOutputProfile(new IndirectObject(pdfout.lastObjectNumber++), url);
    pdfout.println("/DestOutputProfile " + profile.getID().toStringR());
  }

  void writeSubObjects(PDFOutputStream os) {
    if (profile != null) {
      profile.write(os);
    }
  }

  class DestOutputProfile extends PDFObject {

    int length;
    IndirectObject length_id;
    URLSpec url;

    public DestOutputProfile(IndirectObject id, URLSpec location) {
      super(id);
      url = location;
    }

    void writeBody(PDFOutputStream pdfout) {
      // /N 4 declares a profile with four colour components.
      pdfout.println("/N 4");

      // The length is unknown until the stream has been copied, so an object number is reserved
      // now and filled in by writeSubObjects.
      length_id = new IndirectObject(pdfout.lastObjectNumber++);
      pdfout.println("/Length " + length_id.toStringR());
      if (pdfout.compression) {
        pdfout.println("/Filter /FlateDecode");
      }
    }

    void writeTail(PDFOutputStream pdfout) {
      pdfout.println(">>");
      pdfout.println("stream");

      // The size is taken after "stream" is printed and again after finishStream, so length covers
      // only the stream data.
      int start = pdfout.size();
      pdfout.startStream();

      try {
        InputStream imgin = url.openStream();
        try {
          byte[] buffer = new byte[8192];
          int count;
          while ((count = imgin.read(buffer)) != -1) {
            pdfout.print(buffer,0,count);
          }
        } finally {
          imgin.close();
        }
      } catch (Exception e) {
        // A failure to open or read the URL is reported through pdfout.exception. The stream is
        // still closed, holding whatever bytes were copied.
        pdfout.exception("Cannot output DestOutputProfile for '" + url.toString() + "'", e);
      }

      pdfout.finishStream();
      int finish = pdfout.size();
      length = finish - start;
      pdfout.println("endstream");
      pdfout.println("endobj");
    }

    void writeSubObjects(PDFOutputStream os) {
      os.printLength(length_id,length);
    }
  }

}
