/*
 * Assigns resource names to extended graphics states for fill opacity, stroke opacity and
 * alpha-is-shape, and writes one ExtGState object for each. Callers add a value together with its
 * object id, then look up the name to use in content and the id to use in resource dictionaries.
 * Each kind keeps two tables keyed by the same Float or Boolean value: one holds the name and one
 * holds the object id. All three kinds share one counter, so names stay distinct across kinds.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

import java.util.Enumeration;

public class ExtGStates {
  /**
   * Starts at -1 so the first add of any kind produces "GS0"; a fill, then an AIS, then a stroke
   * get GS0, GS1 and GS2.
   */
  int gsCount = -1;
  Hashtable fillOpacities = new Hashtable();
  Hashtable strokeOpacities = new Hashtable();
  Hashtable AIS = new Hashtable();

  Hashtable fillOpacityOID = new Hashtable();
  Hashtable strokeOpacityOID = new Hashtable();
  Hashtable AIS_OID = new Hashtable();

  ExtGStates() {
  }

  String getFillOpacityName(float fill) {
    return (String) fillOpacities.get(new Float(fill));
  }

  String getStrokeOpacityName(float stroke) {
    return (String) strokeOpacities.get(new Float(stroke));
  }

  String getAISName(boolean isShape) {
    return (String) AIS.get(new Boolean(isShape));
  }

  /**
   * The value is boxed as the key in both tables, so the getters only find it when they are given
   * the same float.
   */
  void addFillOpacity(float fill, IndirectObject oid) {
    gsCount++;
    fillOpacities.put(new Float(fill), "GS" + gsCount);
    fillOpacityOID.put(new Float(fill), oid);
  }

  void addStrokeOpacity(float stroke, IndirectObject oid) {
    gsCount++;
    strokeOpacities.put(new Float(stroke), "GS" + gsCount);
    strokeOpacityOID.put(new Float(stroke), oid);
  }

  void addAIS(boolean isShape, IndirectObject oid) {
    gsCount++;
    AIS.put(new Boolean(isShape), "GS" + gsCount);
    AIS_OID.put(new Boolean(isShape), oid);
  }

  IndirectObject getFillOpacityOID(float fill) {
    return (IndirectObject) fillOpacityOID.get(new Float(fill));
  }

  IndirectObject getStrokeOpacityOID(float stroke) {
    return (IndirectObject) strokeOpacityOID.get(new Float(stroke));
  }

  IndirectObject getAIS_OID(boolean isShape) {
    return (IndirectObject) AIS_OID.get(new Boolean(isShape));
  }

  /**
   * Each stored value becomes its own single-entry object: fill under /ca, stroke under /CA and
   * shape under /AIS. For example, a fill of 0.5f is written as "/ca 0.5" and true as "/AIS true".
   */
  void write(PDFOutputStream out) {
    PDFExtGState gs = null;
    Enumeration e = fillOpacities.keys();
    while (e.hasMoreElements()) {
      Float fill = (Float) e.nextElement();
      // The key taken from the name table also looks up the object id, so every added value must
      // have both entries.
      gs = new PDFExtGState((IndirectObject) fillOpacityOID.get(fill), "ca", fill.toString());
      gs.write(out);
    }

    e = strokeOpacities.keys();
    while (e.hasMoreElements()) {
      Float stroke = (Float) e.nextElement();
      gs = new PDFExtGState((IndirectObject) strokeOpacityOID.get(stroke), "CA", stroke.toString());
      gs.write(out);
    }

    e = AIS.keys();
    while (e.hasMoreElements()) {
      Boolean isShape = (Boolean) e.nextElement();
      gs = new PDFExtGState((IndirectObject) AIS_OID.get(isShape), "AIS", isShape.toString());
      gs.write(out);
    }
  }

  /**
   * A one-key ExtGState dictionary; PDFObject gets its type name from getType and its single entry
   * from writeBody.
   */
  public class PDFExtGState extends PDFObject {
    String entryType;
    String entryValue;

    PDFExtGState(IndirectObject id, String type, String value) {
      super(id);
      entryType = type;
      entryValue = value;
    }

    String getType() {
      return "ExtGState";
    }

    void writeBody(PDFOutputStream out) {
      out.println("/" + entryType + " " + entryValue);
    }

    void writeSubObjects(PDFOutputStream out) {
    }
  }
}
