/*
 * Turns barcode attributes from an XML element into an SVG document string, using ZXing to encode
 * the data. generateBarcodeSVG builds an instance from the attributes, derives encoder hints,
 * encodes, and then picks a renderer. EAN-13 and EAN-8 get hand-placed guard bars and printed
 * digits, other one-row symbols become millimetre bars, and taller matrices become grids of
 * squares. Every renderer first writes the header into the shared svg builder and then closes the
 * root element itself.
 */
package com.ixrivia.graphics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.ixrivia.svg.SVGAttrValue;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class BarcodeZXing {
  private String type;
  private String data;
  private String barcode_height;
  private String error_correction;
  private String encoding;
  private StringBuilder svg;

  private BarcodeZXing(Attributes atts){
    type = atts.getValue("type");
    data = atts.getValue("data");
    barcode_height = atts.getValue("barcode-height");
    error_correction = atts.getValue("error-correction");
    encoding = atts.getValue("data-encoding");
    svg = new StringBuilder();
  }

  /**
   * Returns an empty string when encoding throws, for example on a type name that BarcodeFormat
   * does not know; the message goes to standard output.
   */
  public static String generateBarcodeSVG(Attributes atts) {

    String type = atts.getValue("type");

    BarcodeZXing b = new BarcodeZXing(atts);
    Map<EncodeHintType, Object> hints = b.makeHints(type);

    BitMatrix result = null;

      try {
        result = b.formatBarcode(hints);
      }catch (Exception ex){
        System.out.println("Error formatting barcode: " + ex.getMessage());
        return "";
      }

    if ("EAN_13".equals(type)) {
      b.vectorizeEAN13(result);
    } else if ("EAN_8".equals(type)) {
      b.vectorizeEAN8(result);
    } else {
      // A requested height of 1 gives linear symbols a single-row matrix, so height 1 selects the
      // bar renderer and anything taller selects the module-grid renderer.
      if(result.getHeight() == 1){
        b.vectorize1dDefault(result);
      }else{
        b.vectorize2dDefault(result);
      }

    }

    return b.svg.toString();
  }

  /**
   * Each dark module becomes a 2 by 2 unitless square at (2x, 2y), on a canvas twice the matrix
   * size; a 21 by 21 matrix gives a 42 by 42 canvas.
   */
  private void vectorize2dDefault(BitMatrix result) {
    int w = result.getWidth();int h = result.getHeight();

    int x0 = 0;
    int y0 = 0;
    int x1 = 2;
    int y1 = 2;

    appendSvgHeader(w*x1-x0,h*y1-y0);

    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        if(result.get(x,y)) {
          svg.append("<svg:rect x=\"").append(x*x1).append("\" y=\"").append(y*y1).append("\" width=\"").append(x1 - x0).append("\" height=\"").append(y1 - y0).append("\" fill=\"black\"/>\n");
        }
      }
    }

    svg.append("</svg:svg>\n");
  }

  /**
   * Each dark module in row 0 becomes a bar 0.33mm wide at i times 0.33mm, drawn at full height.
   * The height is barcode_height as given, or 13mm by default; a 67-module symbol is about 22.11mm
   * wide.
   */
  private void vectorize1dDefault(BitMatrix result) {
    int w = result.getWidth();
    double unitDim = 0.33;
    String defaultHeight = "13mm";
    if(barcode_height !=null)
      defaultHeight = barcode_height;

    appendSvgHeader(Double.toString(w * unitDim) + "mm", defaultHeight);
    for(int i = 0;i < w;i++) {
      if(result.get(i,0)) {
        svg.append("<svg:rect x=\"").append(i * unitDim).append("mm\" y=\"0\" ").append("width=\"").append(unitDim).append("mm\" height=\"").append(escapeXml(defaultHeight)).append("\" fill=\"black\"/>\n");
      }
    }

    svg.append("</svg:svg>\n");
  }

  /**
   * EAN-8 spans 67 modules, 67 times 0.33mm, which gives the fixed 22.11mm width. Guard bars at
   * modules 0, 2, 32, 34, 64 and 66 are drawn 1.54mm short of the full height, and data bars
   * 3.08mm short. With the default 21.31mm that is 19.77mm and 18.23mm, leaving room below for the
   * digits.
   */
  private void vectorizeEAN8(BitMatrix result) {
    double unitDim = 0.33;
    String height = "21.31mm";
    if (barcode_height != null) {
      height = barcode_height;
    }
    // The last two characters are dropped and the rest is parsed as a number, and the derived
    // heights get an "mm" suffix, so the attribute is expected in millimetres, such as "20mm".
    double hei = Double.parseDouble(height.substring(0, height.length() - 2));
    double shorter = 3.08;
    String guard_height = Double.toString((hei - shorter)) + "mm";
    String scan_height = Double.toString((hei - shorter / 2)) + "mm";

    appendSvgHeader("22.11mm", height);
    svg.append("<svg:rect x=\"")
        .append("0.00")
        .append("mm\" y=\"0\" width=\"")
        .append(unitDim)
        .append("mm\" height=\"")
        .append(scan_height)
        .append("\" fill=\"black\"/>\n");
    svg.append("<svg:rect x=\"")
        .append(unitDim * 2.0)
        .append("mm\" y=\"0\" width=\"")
        .append(unitDim)
        .append("mm\" height=\"")
        .append(scan_height)
        .append("\" fill=\"black\"/>\n");
    // Middle line centers
    svg.append("<svg:rect x=\"")
        .append(unitDim * 32.0)
        .append("mm\" y=\"0\" width=\"")
        .append(unitDim)
        .append("mm\" height=\"")
        .append(scan_height)
        .append("\" fill=\"black\"/>\n");
    svg.append("<svg:rect x=\"")
        .append(unitDim * 34.0)
        .append("mm\" y=\"0\" width=\"")
        .append(unitDim)
        .append("mm\" height=\"")
        .append(scan_height)
        .append("\" fill=\"black\"/>\n");
    // Last line centers
    svg.append("<svg:rect x=\"")
        .append(unitDim * 64.0)
        .append("mm\" y=\"0\" width=\"")
        .append(unitDim)
        .append("mm\" height=\"")
        .append(scan_height)
        .append("\" fill=\"black\"/>\n");
    svg.append("<svg:rect x=\"")
        .append(unitDim * 66.0)
        .append("mm\" y=\"0\" width=\"")
        .append(unitDim)
        .append("mm\" height=\"")
        .append(scan_height)
        .append("\" fill=\"black\"/>\n");

      // This starts after the first guard pair and stops before the last, which were drawn taller
      // above; the centre guard modules are also set in the matrix and are drawn again here at the
      // shorter height.
      for (int i = 3; i < 64; i++) {
        if (result.get(i, 0)) {
          svg.append("<svg:rect x=\"")
              .append((i * unitDim))
              .append("mm\" y=\"0\" width=\"")
              .append(unitDim)
              .append("mm\" height=\"")
              .append(guard_height)
              .append("\" fill=\"black\"/>\n");
        }
      }

    // Each digit sits one module into its 7-module slot. Digit 0 lands at module 4, 1.32mm; the
    // second group adds 5 modules for the centre guard, so digit 4 lands at module 37, 12.21mm.
    // Text y is the full height, so the baseline sits below the shortened bars.
    for (int i = 0; i < 4; i++) {
      svg.append("<svg:text x=\"")
          .append((unitDim * (3 + i * 7 + 1)))
          .append("mm\" y=\"")
          .append(escapeXml(height))
          .append("\">")
          .append(data.charAt(i))
          .append("</svg:text>");
    }

    for (int i = 4; i < 8; i++) {
      svg.append("<svg:text x=\"")
          .append((unitDim * (3 + i * 7 + 1 + 5)))
          .append("mm\" y=\"")
          .append(escapeXml(height))
          .append("\">")
          .append(data.charAt(i))
          .append("</svg:text>");
    }

      svg.append("</svg:svg>\n");

  }

  /**
   * EAN-13 spans 95 modules, 31.35mm, with guards at modules 0, 2, 46, 48, 92 and 94 and data bars
   * from module 3 to 91. The heights are derived as for EAN-8, from a 25.93mm default.
   */
  private void vectorizeEAN13(BitMatrix result) {
    double unitDim = 0.33;
    String height = "25.93mm";
    if (barcode_height != null) {
      height = barcode_height;
    }
    double hei = Double.parseDouble(height.substring(0, height.length() - 2));
    double shorter = 3.08;
    String guard_height = Double.toString((hei - shorter)) + "mm";
    String scan_height = Double.toString((hei - shorter / 2)) + "mm";

    // Have to leave room for the First digit to be outside the scan area
    if (data.length() == 13) {
      appendSvgHeader("37.29mm", height);
      svg.append("<svg:text x=\"").append("0").append("\" y=\"").append(escapeXml(height)).append("\">").append(escapeXml(String.valueOf(data.charAt(0)))).append("</svg:text>");
      // The 3.63mm shift is converted to points with 72/25.4 and then divided by SVGAttrValue.PX
      // to get the translate amount.
      svg.append("<svg:g transform=\"translate(").append(3.63 * 72 / 25.4 / SVGAttrValue.PX).append(")\">");
    } else {
      appendSvgHeader("31.35mm", height);
    }
      svg.append("<svg:rect x=\"")
          .append("0.00")
          .append("mm\" y=\"0\" width=\"")
          .append(unitDim)
          .append("mm\" height=\"")
          .append(scan_height)
          .append("\" fill=\"black\"/>\n");
      svg.append("<svg:rect x=\"")
          .append(unitDim * 2)
          .append("mm\" y=\"0\" width=\"")
          .append(unitDim)
          .append("mm\" height=\"")
          .append(scan_height)
          .append("\" fill=\"black\"/>\n");
      // Middle line centers
      svg.append("<svg:rect x=\"")
          .append(unitDim * 46)
          .append("mm\" y=\"0\" width=\"")
          .append(unitDim)
          .append("mm\" height=\"")
          .append(scan_height)
          .append("\" fill=\"black\"/>\n");
      svg.append("<svg:rect x=\"")
          .append(unitDim * 48)
          .append("mm\" y=\"0\" width=\"")
          .append(unitDim)
          .append("mm\" height=\"")
          .append(scan_height)
          .append("\" fill=\"black\"/>\n");
      // Last line centers
      svg.append("<svg:rect x=\"")
          .append(unitDim * 92)
          .append("mm\" y=\"0\" width=\"")
          .append(unitDim)
          .append("mm\" height=\"")
          .append(scan_height)
          .append("\" fill=\"black\"/>\n");
      svg.append("<svg:rect x=\"")
          .append(unitDim * 94)
          .append("mm\" y=\"0\" width=\"")
          .append(unitDim)
          .append("mm\" height=\"")
          .append(scan_height)
          .append("\" fill=\"black\"/>\n");


      for (int i = 3; i < 92; i++) {
        if (result.get(i, 0)) {
          svg.append("<svg:rect x=\"")
              .append(i * unitDim)
              .append("mm\" y=\"0\" width=\"")
              .append(unitDim)
              .append("mm\" height=\"")
              .append(guard_height)
              .append("\" fill=\"black\"/>\n");
        }
      }

    // The 12 digits printed under the bars are data itself when it has 12 characters, or data
    // without its leading digit; "4006381333931" gives "006381333931". Digit 6 of the second group
    // lands at module 51, 16.83mm.
    String dataStr = data.length() == 12 ? data : data.substring(1);
    for (int i = 0; i < 6; i++) {
      svg.append("<svg:text x=\"")
          .append(unitDim * (3 + i * 7 + 1))
          .append("mm\" y=\"")
          .append(escapeXml(height))
          .append("\">")
          .append(dataStr.charAt(i))
          .append("</svg:text>");
    }

    for (int i = 6; i < 12; i++) {
      svg.append("<svg:text x=\"")
          .append(unitDim * (3 + i * 7 + 1 + 5))
          .append("mm\" y=\"")
          .append(escapeXml(height))
          .append("\">")
          .append(dataStr.charAt(i))
          .append("</svg:text>");
    }
    if (data.length() == 13) {
      svg.append("</svg:g>");
    }
      svg.append("</svg:svg>\n");
  }

  /**
   * A zero margin removes ZXing's quiet zone, so matrix column i is bar i, which the EAN
   * renderers' fixed guard positions depend on. QR codes default to level L, and an unknown letter
   * sets no level. For PDF_417 and AZTEC the error-correction attribute is parsed as an integer.
   */
  private Map<EncodeHintType, Object> makeHints(String type) {
    Map<EncodeHintType, Object> hints = new HashMap<>();
    hints.put(EncodeHintType.MARGIN, 0);
    if (encoding != null) {
      hints.put(EncodeHintType.CHARACTER_SET, encoding);
    }
    if("QR_CODE".equals(type)) {
      if (error_correction == null || error_correction.equals("L"))
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
      else if (error_correction.equals("M"))
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
      else if (error_correction.equals("Q"))
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
      else if (error_correction.equals("H"))
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
    }
    if ("PDF_417".equals(type)) {
      if (error_correction != null) {
        hints.put(EncodeHintType.ERROR_CORRECTION, Integer.parseInt(error_correction));
      }
      hints.put(EncodeHintType.PDF417_COMPACTION, Compaction.AUTO);
    }
    if ("AZTEC".equals(type)) {
      if (error_correction != null) {
        hints.put(EncodeHintType.ERROR_CORRECTION, Integer.parseInt(error_correction));
      }
    }
    if("EAN_13".equals(type) || "EAN_8".equals(type)){
      hints.put(EncodeHintType.MARGIN, 0);
    }
    return hints;
  }

  /**
   * Asking for a 1 by 1 size leaves the matrix at its natural size, one cell per module, which
   * every renderer relies on. The type field goes through BarcodeFormat.valueOf, which throws on
   * any name outside the enum.
   */
  private BitMatrix formatBarcode(Map<EncodeHintType, Object> hints) throws WriterException {

      BitMatrix result = null;

      MultiFormatWriter writer = new MultiFormatWriter();
      BarcodeFormat barType = BarcodeFormat.valueOf(type);

      result = writer.encode(data, barType, 1, 1, hints);

      return result;
  }

  private void appendSvgHeader(int w, int h){
    appendSvgHeader(Integer.toString(w),Integer.toString(h));
  }
  /**
   * Writes the XML declaration and an unclosed svg root with escaped width and height. For the
   * linear types listed, it also adds a desc element that records the escaped data and a mapped
   * type name; other types get none.
   */
  private void appendSvgHeader(String w, String h) {
    svg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    svg.append("<svg:svg xmlns:svg=\"http://www.w3.org/2000/svg\" height=\"").append(escapeXml(h)).append("\" width=\"").append(escapeXml(w)).append("\">");
    // This appends an xml description with info that may be used to support integrated barcoding
    String newType = null;
    if(type.equals("EAN_13")) newType = "EAN-13";
    else if(type.equals("EAN_8")) newType = "EAN-8";
    else if(type.equals("UPC_A")) newType = "UPC-A";
    else if(type.equals("CODABAR")) newType = "Codabar";
    else if(type.equals("ITF")) newType = "Code2of5";
    else if(type.equals("CODE_39")) newType = "Code3of9";
    else if(type.equals("CODE_128")) newType = "Code128";
    if (newType != null) {
      svg.append("<desc xmlns:mydoc=\"http://example.org/mydoc\">\n")
          .append("<barcode value=\"")
          .append(escapeXml(data))
          .append("\" type=\"")
          .append(newType)
          .append("\"/>\n")
          .append("</desc>");
    }
  }

  /**
   * Replaces the five XML special characters with entities, so attribute values and text stay
   * well-formed; null becomes an empty string.
   */
  private static String escapeXml(String s) {
    if (s == null) return "";
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
