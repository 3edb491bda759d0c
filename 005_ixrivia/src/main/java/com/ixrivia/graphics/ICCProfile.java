/*
 * Reads the start of an ICC profile header and records how many color components its color space
 * has. The constructor skips 12 bytes and reads the 4-byte profile class signature, rejecting any
 * class not in profileClasses. It then reads the next 4-byte color space signature and maps it
 * through cstab to an internal code. A switch converts that code to the component count stored in
 * colorSpace. An unlisted class or color space raises ICCProfileFormatException.
 */
package com.ixrivia.graphics;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.SeekableInput;

import java.io.IOException;
import java.util.Enumeration;

/**
 * A class to extract rendering-related information from ICC profile data file.
 */

public class ICCProfile {

  /**
   * Accepted profile class signatures. The class read from the file must equal one of these
   * four-character strings exactly, case included.
   */
  private static final List profileClasses = (new List())
      .append("scnr").append("mntr").append("prtr").append("link")
      .append("spac").append("abst").append("nmcl");

  /**
   * Internal codes used only as cstab values and switch labels; they are not component counts.
   */
  private static final short CS_XYZ = 1;
  private static final short CS_LAB = 2;
  private static final short CS_LUV = 3;
  private static final short CS_YCBCR = 4;
  private static final short CS_YXY = 5;
  private static final short CS_RGB = 6;
  private static final short CS_GRAY = 7;
  private static final short CS_HSV = 8;
  private static final short CS_HLS = 9;
  private static final short CS_CMYK = 10;
  private static final short CS_CMY = 11;
  private static final short CS_2CLR = 12;
  private static final short CS_3CLR = 13;
  private static final short CS_4CLR = 14;
  private static final short CS_5CLR = 15;
  private static final short CS_6CLR = 16;
  private static final short CS_7CLR = 17;
  private static final short CS_8CLR = 18;
  private static final short CS_9CLR = 19;
  private static final short CS_10CLR = 20;
  private static final short CS_11CLR = 21;
  private static final short CS_12CLR = 22;
  private static final short CS_13CLR = 23;
  private static final short CS_14CLR = 24;
  private static final short CS_15CLR = 25;

  /**
   * Maps each four-character color space signature to its internal code, with shorter names padded
   * by spaces, such as "RGB ".
   */
  private static final Hashtable cstab;

  /**
   * The constructor either throws or leaves a value from 1 to 15 here.
   */
  public short colorSpace = 0;


  /**
   * Create new ICCProfile object by parsing ICC profile file.
   *
   * @param iccfile an instance of {@link SeekableInput} from which the ICC
   * profile data is read.
   * 
   * @throws IOException in case of read problem
   * @throws ICCProfileFormatException in case of unsupported profile file format
   */
  public ICCProfile(SeekableInput iccfile)
      throws IOException, ICCProfileFormatException {
    // Assumes the input is positioned at the start of the profile. The class signature then sits
    // at offset 12 and the color space signature follows at offset 16, so the two reads must stay
    // in this order.
    iccfile.skipBytes(12); // skip some header fields, won't need them
    byte[] classSig = new byte[4];
    iccfile.readFully(classSig); // read profile class signature

    String psig = new String(classSig);
    boolean isDisplayProfile = false;
    Enumeration matchProfile = profileClasses.elements();
    // Every entry is compared, and a match on any one sets the flag.
    while (matchProfile.hasMoreElements())
      if (matchProfile.nextElement().equals(psig))
        isDisplayProfile = true;
    if (!isDisplayProfile)
      throw new ICCProfileFormatException("Not a ICC Profile file, or unsupported profile class: " + psig);

    byte[] csig = new byte[4]; // color space signature
    iccfile.readFully(csig); // read color space signature

    String cs = new String(csig);
    // An unknown signature gets null from the table and is rejected here. Every code stored in
    // cstab has a case below, so the default branch is not reached for table entries.
    Short csCode = (Short) cstab.get(cs);
    if (csCode == null)
      throw new ICCProfileFormatException("Unsupported profile color space: " + cs);
    switch (csCode.shortValue()) {
      case CS_GRAY:
        colorSpace = 1;
        break;

      // Three-component spaces, for example "RGB " maps to CS_RGB (6) and then to colorSpace 3.
      case CS_RGB:
      case CS_YXY:
      case CS_YCBCR:
      case CS_LUV:
      case CS_LAB:
      case CS_XYZ:
      case CS_3CLR:
      case CS_CMY:
      case CS_HSV:
      case CS_HLS:
        colorSpace = 3;
        break;

      case CS_2CLR:
        colorSpace = 2;
        break;

      // CMYK and generic four-color both yield four components.
      case CS_CMYK:
      case CS_4CLR:
        colorSpace = 4;
        break;

      // Each generic n-color code yields n components. For example, "ACLR" maps to CS_10CLR (20)
      // and then to colorSpace 10.
      case CS_5CLR:
        colorSpace = 5;
        break;

      case CS_6CLR:
        colorSpace = 6;
        break;

      case CS_7CLR:
        colorSpace = 7;
        break;

      case CS_8CLR:
        colorSpace = 8;
        break;

      case CS_9CLR:
        colorSpace = 9;
        break;

      case CS_10CLR:
        colorSpace = 10;
        break;

      case CS_11CLR:
        colorSpace = 11;
        break;

      case CS_12CLR:
        colorSpace = 12;
        break;

      case CS_13CLR:
        colorSpace = 13;
        break;

      case CS_14CLR:
        colorSpace = 14;
        break;

      case CS_15CLR:
        colorSpace = 15;
        break;

      default:
        throw new ICCProfileFormatException("Unsupported profile color space: " + cs);
    }
  }

  static {
    // The static initializer runs when the class is initialized, before any constructor call, so
    // the constructor's lookups always see the filled table.
    cstab = new Hashtable();
    cstab.put("XYZ ", new Short(CS_XYZ));
    cstab.put("Lab ", new Short(CS_LAB));
    cstab.put("Luv ", new Short(CS_LUV));
    cstab.put("YCbr", new Short(CS_YCBCR));
    cstab.put("Yxy ", new Short(CS_YXY));
    cstab.put("RGB ", new Short(CS_RGB));
    cstab.put("GRAY", new Short(CS_GRAY));
    cstab.put("HSV ", new Short(CS_HSV));
    cstab.put("HLS ", new Short(CS_HLS));
    cstab.put("CMYK", new Short(CS_CMYK));
    cstab.put("CMY ", new Short(CS_CMY));
    cstab.put("2CLR", new Short(CS_2CLR));
    cstab.put("3CLR", new Short(CS_3CLR));
    cstab.put("4CLR", new Short(CS_4CLR));
    cstab.put("5CLR", new Short(CS_5CLR));
    cstab.put("6CLR", new Short(CS_6CLR));
    cstab.put("7CLR", new Short(CS_7CLR));
    cstab.put("8CLR", new Short(CS_8CLR));
    cstab.put("9CLR", new Short(CS_9CLR));
    cstab.put("ACLR", new Short(CS_10CLR));
    cstab.put("BCLR", new Short(CS_11CLR));
    cstab.put("CCLR", new Short(CS_12CLR));
    cstab.put("DCLR", new Short(CS_13CLR));
    cstab.put("ECLR", new Short(CS_14CLR));
    cstab.put("FCLR", new Short(CS_15CLR));
  }

}
