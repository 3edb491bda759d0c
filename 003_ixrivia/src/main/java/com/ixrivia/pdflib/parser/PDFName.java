package com.ixrivia.pdflib.parser;

import com.ixrivia.pdflib.PDFException;
import com.ixrivia.pdflib.PDFOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The <CODE>PDFName</CODE> element is a PDFSimple describing a PDF name.
 *
 * @see PDFSimple
 */

public class PDFName extends PDFSimple {

  protected static final byte[] hd = {
    0x30,0x31,0x32,0x33,0x34,0x35,0x36,0x37,
    0x38,0x39,0x41,0x42,0x43,0x44,0x45,0x46
  };

  public PDFName (String s) {
    super(s);
  }

  /**
   * Returns the quoted version of a single byte: control, delimiter and
   * other special bytes become a '#' followed by two hex digits.
   */

  public byte[] quote (byte u) {

    if (
      (u < 32) || (u > 126) || (u==32) || (u=='#') ||
      (u=='(') || (u==')') || (u=='<') || (u=='>') || (u=='[') ||
      (u==']') || (u=='{') || (u=='}') || (u=='/') || (u=='%')
    )
      return new byte[] {'#',hd[(u&0xF0)>>4],hd[u&0xF]};
    else
      return new byte[] {(byte)u};
  }

  /**
   * Returns the quoted version of the bytes.
   */

  public byte[] quote (byte b[]) {
    if (b == null) return null;
    ByteArrayOutputStream a = new ByteArrayOutputStream(b.length);
    try {
      for (int i=0; i<b.length; i++)
        a.write(quote(b[i]));
    } catch (IOException e) {
      throw new PDFException(e);
    }
    return a.toByteArray();
  }

  /**
   * Puts the quoted version of the string to the output.
   */
  public void quote (PDFOutputStream a) {
    a.print(quote(value.getBytes()));
  }

  void write (PDFOutputStream pdf, PDFInstance file) throws IOException {
    pdf.write('/');
    pdf.write(quote(value.substring(1).getBytes()));
  }
}
