/*
 * Builds a PDF document information dictionary. set stores the known keys in their own fields and
 * every other key in customFields. writeBody prints the non-null standard entries, then the custom
 * ones, a fixed /Trapped value, the creation and modification dates, and the PDF/X version and
 * conformance when they are set.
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
   * A null name or value is ignored. A later call with the same name replaces the earlier value.
   */
  void set(String name, String value) {
    if (name == null) {
      return;
    }
    if (value == null) {
      return;
    }
    if (name.equals("Keywords")) {
      this.Keywords = new String(value);
    } else if (name.equals("Subject")) {
      this.Subject = new String(value);
    } else if (name.equals("Title")) {
      this.Title = new String(value);
    } else if (name.equals("Creator")) {
      this.Creator = new String(value);
    } else if (name.equals("Author")) {
      this.Author = new String(value);
    } else if (name.equals("Producer")) {
      this.Producer = new String(value);
    } else if (name.equals("GTS_PDFXVersion")) {
      this.PDFXVersion = new String(value);
    } else if (name.equals("GTS_PDFXConformance")) {
      this.PDFXConformance = new String(value);
    } else {
      customFields.put(name, value);
    }
  }

  void writeBody(PDFOutputStream os) {
    if (Keywords != null) {
      os.print("/Keywords ");
      os.print_annotation(Keywords);
      os.println();
    }
    if (Subject != null) {
      os.print("/Subject ");
      os.print_annotation(Subject);
      os.println();
    }
    if (Title != null) {
      os.print("/Title ");
      os.print_annotation(Title);
      os.println();
    }
    if (Creator != null) {
      os.print("/Creator ");
      os.print_annotation(Creator);
      os.println();
    }
    if (Author != null) {
      os.print("/Author ");
      os.print_annotation(Author);
      os.println();
    }
    if (Producer != null) {
      os.print("/Producer ");
      os.print_annotation(Producer);
      os.println();
    }
    // Custom keys are written through PDFName.quote rather than as raw text, unlike the fixed
    // standard keys above.
    for (Enumeration names = customFields.keys(); names.hasMoreElements();) {
      String name = (String)names.nextElement();
      PDFName pdfName = new PDFName(name);
      os.print("/");
      pdfName.quote(os);
      os.print(" ");
      os.print_annotation((String)customFields.get(name));
      os.println();
    }
    os.println("/Trapped /False");
    // Used when the property com.ixrivia.pdflib.nodate is "true", so output does not depend on the
    // clock. The same string is written to both CreationDate and ModDate.
    String s = "D:19700101000000";
    if (!"true".equals(User.getProperty("com.ixrivia.pdflib.nodate"))) {
      ca = new GregorianCalendar();
      ca.setTime(new Date());
      // Calendar.MONTH counts from 0, hence the + 1. The year is printed as is and every other
      // part is padded to two digits, giving D: followed by year, month, day, hour, minute and
      // second.
      s = new String("D:" + new Integer(ca.get(Calendar.YEAR))
                + addzero(ca.get(Calendar.MONTH) + 1)
                + addzero(ca.get(Calendar.DAY_OF_MONTH))
                + addzero(ca.get(Calendar.HOUR_OF_DAY))
                + addzero(ca.get(Calendar.MINUTE))
                + addzero(ca.get(Calendar.SECOND)));
    }
    os.print("/CreationDate ");
    os.print_annotation(s);
    os.println();
    os.print("/ModDate ");
    os.print_annotation(s);
    os.println();
    if (PDFXVersion != null) {
      os.print("/GTS_PDFXVersion ");
      os.print_annotation(PDFXVersion);
      os.println();
    }
    if (PDFXConformance != null) {
      os.print("/GTS_PDFXConformance ");
      os.print_annotation(PDFXConformance);
      os.println();
    }
  }

  /**
   * Pads to two digits: 7 gives "07", and 12 stays "12".
   */
  private static String addzero(int i) {
    return (i < 10) ? ("0" + i) : Integer.toString(i);
  }

  /**
   * The dictionary refers to no other objects, so there is nothing further to write.
   */
  void writeSubObjects(PDFOutputStream os) {
  }
}
