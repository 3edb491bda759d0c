/*
 * Holds and writes the document information dictionary. set routes known keys to fields and any
 * other key to customFields. writeBody prints the set fields and then the custom ones, adds
 * Trapped and the two dates where none were given, and ends with the PDF/X entries.
 */
package com.ixrivia.pdflib;

import com.ixrivia.pdflib.parser.PDFName;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.User;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

public class Info extends PDFObject {
  String Keywords;
  String Subject;
  String Title;
  String Creator;
  String Author;
  String Producer;

  String PDFXVersion;
  String PDFXConformance;
  Calendar ca;

  Hashtable customFields = new Hashtable();

  Info(IndirectObject id) {
    super(id);
  }

  /**
   * A null key or value is ignored, so no field can be cleared through set. Setting a key twice
   * keeps the later value.
   */
  void set(String key, String value) {
    if (key == null) return;
    if (value == null) return;

    if (key.equals("Keywords")) {
      Keywords = new String(value);
    } else if (key.equals("Subject")) {
      Subject = new String(value);
    } else if (key.equals("Title")) {
      Title = new String(value);
    } else if (key.equals("Creator")) {
      Creator = new String(value);
    } else if (key.equals("Author")) {
      Author = new String(value);
    } else if (key.equals("Producer")) {
      Producer = new String(value);
    } else if (key.equals("GTS_PDFXVersion")) {
      PDFXVersion = new String(value);
    } else if (key.equals("GTS_PDFXConformance")) {
      PDFXConformance = new String(value);
    } else {
      // Keys such as "Trapped", "CreationDate" or "ModDate" land here and later stop writeBody
      // from writing its own defaults for them.
      customFields.put(key, value);
    }

  }

  void writeBody(PDFOutputStream out) {
    if (Keywords != null) {
      out.print("/Keywords ");
      out.print_annotation(Keywords);
      out.println();
    };
    if (Subject != null) {
      out.print("/Subject ");
      out.print_annotation(Subject);
      out.println();
    };
    if (Title != null) {
      out.print("/Title ");
      out.print_annotation(Title);
      out.println();
    };
    if (Creator != null) {
      out.print("/Creator ");
      out.print_annotation(Creator);
      out.println();
    };
    if (Author != null) {
      out.print("/Author ");
      out.print_annotation(Author);
      out.println();
    };
    if (Producer != null) {
      out.print("/Producer ");
      out.print_annotation(Producer);
      out.println();
    };

    Enumeration e = customFields.keys();
    while (e.hasMoreElements()) {
      // The loop variable holds the key; its text comes from customFields.get. PDFName.quote
      // writes the key in PDF name syntax after the slash.
      String value = (String) e.nextElement();
      PDFName name = new PDFName(value);
      out.print("/");
      name.quote(out);
      out.print(" ");
      out.print_annotation((String) customFields.get(value));
      out.println();
    }

    // /Trapped /False is written unless the document gives its own Trapped.
    if (!customFields.containsKey("Trapped")) out.println("/Trapped /False");

    // Setting com.ixrivia.pdflib.nodate to "true" keeps this fixed date, so repeated runs write
    // the same dates; the metadata takes it from ca.
    String vss = "D:19700101000000";
    ca = new GregorianCalendar(1970, 0, 1);
    if (!"true".equals(User.getProperty("com.ixrivia.pdflib.nodate"))) {
      ca = new GregorianCalendar();
      ca.setTime(new Date());
      // Calendar months count from 0, so one is added: month index 2 becomes "03". The other parts
      // are padded to two digits by addzero.
      vss = new String("D:" + new Integer(ca.get(ca.YEAR))
          + addzero(ca.get(ca.MONTH) + 1)
          + addzero(ca.get(ca.DAY_OF_MONTH))
          + addzero(ca.get(ca.HOUR_OF_DAY))
          + addzero(ca.get(ca.MINUTE))
          + addzero(ca.get(ca.SECOND)));
    }
    ;

    // Creation and modification dates carry the same value, where the document gives none.
    if (!customFields.containsKey("CreationDate")) {
      out.print("/CreationDate ");
      out.print_annotation(vss);
      out.println();
    }
    if (!customFields.containsKey("ModDate")) {
      out.print("/ModDate ");
      out.print_annotation(vss);
      out.println();
    }
    if (PDFXVersion != null) {
      out.print("/GTS_PDFXVersion ");
      out.print_annotation(PDFXVersion);
      out.println();
    }

    ;
    if (PDFXConformance != null) {
      out.print("/GTS_PDFXConformance ");
      out.print_annotation(PDFXConformance);
      out.println();
    }

    ;
  }

  /**
   * Pads single digits with a leading zero: 7 gives "07", while 12 stays "12".
   */
  private static String addzero(int d) {
    return (d < 10) ? "0" + d : Integer.toString(d);
  }

  void writeSubObjects(PDFOutputStream out) {
  }

}
