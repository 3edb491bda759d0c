package com.ixrivia.afplib;

import com.ixrivia.afpcommon.CodePage;
import com.ixrivia.xep.lib.Session;

public class XOutlineFont extends XFont {

  protected int scale;

  public XOutlineFont(Session s, String id, String familyName, int weight, String subtype, int resolution, String []psnames, CodePage codePage){
    super(s, id, familyName, weight, subtype, resolution, psnames, codePage);
    // Integer division truncates first. For example, a resolution of 14400 gives 14 × 20 = 280,
    // and any resolution below 1000 gives 0.
    scale = resolution/1000*20;
  }

  @Override
  protected int getRgLength(){
    // This must match the triplets added in writeExtras: 12 + 4 + 8 = 24 bytes beyond the base
    // length.
    return super.getRgLength()+24; //12+4+8
  }

  @Override
  protected void writeExtras(AFP afp) throws AFPInternalException{
    super.writeExtras(afp);
    /* Triplet x'1F' - Font Descriptor Specification
     */
    afp.writeTriplet_0x1F_FontDescriptorSpec(scale);

    /* Triplet x'5D' - Outline Font
     * X'5D' Outline Font Triplet
     * Length: 12 for Type 1 format; 14 for Type 2 format.
     * Type (SubType): x'0001' Type 1: Adobe Type 1 Outline
     * Flags:
     * x'00' Nothing specified
     * x'01' DBCS Scaling Method
     * x'11' DBCS Scaling Method
     * Reserved: x'0000'
     * Horizontal Scale:
     * Width of the unrotated character image at the baseline.
     * x'0000' nominal value of font's design resolution
     * x'nnnn' (UBIN), scaling value
     * Vertical Scale:
     * Height of the unrotated character image at the baseline.
     * x'0000' nominal value of font's design resolution
     * x'nnnn' (UBIN), scaling value
     */
    afp.writeTriplet_0x5D_OutlineFont(scale);
  }
}
