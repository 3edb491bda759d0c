/*
 * Ties a font record to its encoding table and used-glyph set. The constructor either adopts a
 * given encoding table or builds one with a single entry at position 0. That entry's type comes
 * from the record's initial encoding name, looked up through enctab, possibly after forcing
 * embedding. The constructor also adopts or creates the used-glyph set. putEncoding fills an
 * Encoding from one of the fixed 256-entry tables or takes the AFM built-in encoding.
 */
package com.ixrivia.fonts;

import com.ixrivia.util.Array;
import com.ixrivia.util.Hashtable;

public class FontDescriptor {
    public final FontRecord record;

    /* ***** PER-DOCUMENT SETTINGS ***** */
    public final UsedGlyphs used;

    /* ***** PER-FONT SETTINGS ***** */

    public final Array encodingTable;
    /**
     * Cleared when a non-embedded font of datatype 2 gets its default encoding.
     */
    public boolean canExtend = true; // for internal use only; users will be notified
    public boolean hasUnmappedChars = false; // for internal use only; users will be notified
    /**
     * Stays true unless a forced embedding fails.
     */
    public boolean forceEmbedSuccess=true;

    // translation table from encoding string to the corresponding constant
    private static final Hashtable enctab = new Hashtable();

    static {
        // Keys are upper-case names, because selectEncoding trims and upper-cases its input before
        // the lookup.
        enctab.put("CUSTOM", new Short((short) 0));
        enctab.put("STANDARD", new Short((short) 1));
        enctab.put("ANSI", new Short((short) 2));
        enctab.put("ROMAN", new Short((short) 3));
        enctab.put("EXPERT", new Short((short) 4));
    }

    public FontDescriptor(FontRecord rec, Array encTable, UsedGlyphs uglyphs) {
	this(rec, encTable, uglyphs, false);
    }

    public FontDescriptor(FontRecord rec, Array encodingTableArray, UsedGlyphs usedGlyphs, boolean forceEmbed) {
        record = rec;
        record.getMetric();

	/* ***** PER-FONT SETTINGS ***** */

	/****** Encoding *********/
	// if no encoding specified currently, initialize to the one specified in resource

        if(encodingTableArray!=null)
            encodingTable=encodingTableArray;
        else {
            encodingTable=new Array();
            // fonts that must be embedded are forced here
            if (forceEmbed && !record.embed) {
                forceEmbed();
            }
            // Non-embedded datatype 2 fonts default to ANSI and cannot extend their encoding; all
            // other fonts default to CUSTOM.
            if (!record.embed && record.datatype == 2) {
                canExtend = false;
                short enc_type = selectEncoding(rec.initialencoding, (short) 2);
                putEncoding(0, enc_type);
            } else {
                short enc_type = selectEncoding(rec.initialencoding, (short) 0);
                putEncoding(0, enc_type);
            }
        }

	/* ***** PER-DOCUMENT SETTINGS ***** */

	// create the table of used glyphs; existing table, if supplied, instead
	if(usedGlyphs!=null)
            used=usedGlyphs;
	else {
            used=new UsedGlyphs();
	}
    }


    /**
     * There are three outcomes: a metric that is not embeddable, or a record without a font file,
     * sets forceEmbedSuccess to false and reports an error; otherwise the record is switched to
     * embedded with a warning.
     */
    private void forceEmbed() {
        Metric mtx = record.getMetric();
        if (!mtx.embeddable()) {
            forceEmbedSuccess=false;
            record.error(new StringBuffer().append("Font '").append(mtx.fontName).append("' cannot be embedded because of license restrictions.").toString());
        } else if (record.fontfile == null) {
            forceEmbedSuccess=false;
            record.error(new StringBuffer().append("No outline file for font metric '").append(record.metricfile).append("'; font ").append(mtx.fontName).append(" cannot be embedded.").toString());
        } else {
            record.embed=true;
            record.warning(new StringBuffer().append("Fonts must be embedded with PDF/X and PDF/A; font '").append(mtx.fontName).append("' will be embedded").toString());
        }
    }

    /**
     * Assigns each of the 256 codes the character the table lists for it, paired with what the
     * metric's ucm returns for that character; the table needs at least 256 entries.
     */
    private void fillEncoding(Encoding enc, char encoding[]) {
        for (int idx = 0; idx < 256; idx++) {
            char enccode = encoding[idx];
            enc.assignCode(enccode, record.getMetric().ucm(enccode));
        }
    }

    private void putEncoding(int position, short encoding_type) {
        Encoding enc = new Encoding();
        switch (encoding_type) {
            case 0: // CUSTOM
                fillEncoding(enc, Encoding.LATIN1);
                break;
            case 1: { // STANDARD
                AFMMetric mtx = (AFMMetric) (record.getMetric());
                // STANDARD replaces the fresh Encoding with the metric's own builtinEncoding
                // object, so the type set below is written onto that shared object; the metric
                // must be an AFMMetric here.
                enc = mtx.builtinEncoding;
                break;
            }
            case 2: // ANSI
                fillEncoding(enc, Encoding.WINANSI);
                break;
            case 4: // EXPERT
                fillEncoding(enc, Encoding.MACEXPERT);
                break;
            case 3: // ROMAN
                fillEncoding(enc, Encoding.MACROMAN);
                break;
        }
        // A type outside 0 to 4 leaves the Encoding empty but still stores it.
        enc.encoding_type = encoding_type;
        encodingTable.put(position, enc);
    }

    // selects encoding, or uses the default value
    private short selectEncoding(String encodingName, short defaultEncodingType) {
        // A null name yields the default without a warning, and an unknown name logs a warning and
        // yields the default; for example, " roman " becomes ROMAN and type 3, while "LATIN" falls
        // back.
        if (encodingName == null) return defaultEncodingType;
        Object o = enctab.get(encodingName.trim().toUpperCase());
        if (o == null) {
            record.warning(new StringBuffer().append("Unrecognized 'intial-encoding' value '").append(encodingName).append("' for '").append(record.getMetric().fontName).append("' font; setting ignored").toString());
            return defaultEncodingType;
        } else {
            return ((Short) o).shortValue();
        }
    }
}
