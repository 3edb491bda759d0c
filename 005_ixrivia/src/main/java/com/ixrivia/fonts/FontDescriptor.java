package com.ixrivia.fonts;

import com.ixrivia.util.Array;

/**
 * This data structure is 1:1 related with a particular document,
 * this is where class encapsulation collapses
 *
 */
public class FontDescriptor {

  /* Face family info */
  public final FontRecord record;
  /* usage encoding array, of encoding objects */
  public final Array encodingTable;
  /* usage structure, of UsedGlyph objects */
  public final UsedGlyphs used;

  /* The rest is config options */
  public boolean canExtend = true;
  public boolean hasUnmappedChars = false;
  public boolean forceEmbedSuccess = true;

  // slot indices
  public static final int LATIN1 = 0;
  /**
   * WINANSI shares slot 0 with LATIN1. A built table holds either LATIN1 alone or WINANSI with
   * MACROMAN, never both.
   */
  public static final int WINANSI = 0;
  public static final int MACROMAN = 1;

  /** constructor out of metric, encoding table and usage */
  public FontDescriptor(FontRecord record, Array encodingTable, UsedGlyphs used) {
    this(record, encodingTable, used, false);
  }

  /**
   * A given encodingTable is used as is, and pdfxCheck is then ignored.
   */
  public FontDescriptor(FontRecord record,
                        Array encodingTable, UsedGlyphs used, boolean pdfxCheck) {
    this.record = record;
    // Loading the metric first matters. It throws early when the font is unusable, and it may
    // clear record.embed and record.subset or switch datatype to a CFF type. The checks below read
    // those fields.
    record.getMetric();
    if (encodingTable==null) {
      /* Heuristic: other than non-embedded TrueTypes must be able to recode */
      if (pdfxCheck && !record.embed) {
        Metric m = record.getMetric();
        if (!m.embeddable()) {
          forceEmbedSuccess = false;
          record.error("Font '" + m.fontName + "' cannot be embedded" +
                      " because of license restrictions;" +
                      " PDF/X status reverted to 'none'.");
        } else if (record.fontfile == null) {
          forceEmbedSuccess = false;
          record.error("No outline file for font metric '" +
                      record.metricfile + "' -- font " + m.fontName +
                      " cannot be embedded; PDF/X status reverted to 'none'.");
        } else {
          record.embed = true;
          record.warning("Unembedded fonts are not allowed in PDF/X;" +
                        " font '" + m.fontName + "' will be embedded");
        }
      }

      if (record.embed || record.datatype != FontRecord.TRUETYPE) {
        /* recode it to LATIN1 */
        Encoding enc = new Encoding();
        for (int i=0; i<256; i++) {
          char ch = Encoding.LATIN1[i];
          enc.assignCode(ch, record.getMetric().ucm(ch));
        }
        encodingTable = new Array();
        encodingTable.put(LATIN1, enc);
      } else {
          /* TrueType non-embedded:
             use WinAnsiEncoding and MacRomanEncoding */
        canExtend = false;
        Encoding winAnsiEnc = new Encoding();
        Encoding macRomanEnc = new Encoding();
        for (int i=0; i<256; i++) {
          char ch1 = Encoding.WINANSI[i];
          winAnsiEnc.assignCode(ch1, record.getMetric().ucm(ch1));
          char ch2 = Encoding.MACROMAN[i];
          macRomanEnc.assignCode(ch2, record.getMetric().ucm(ch2));
        }
        encodingTable = new Array();
        encodingTable.put(WINANSI, winAnsiEnc);
        encodingTable.put(MACROMAN, macRomanEnc);
      }
    }
    this.encodingTable = encodingTable;
    // A null usage structure is replaced by a fresh empty one.
    if (used!=null) this.used = used;
    else this.used = new UsedGlyphs();
  }
}
