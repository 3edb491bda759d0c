package com.ixrivia.afplib;

import com.ixrivia.afpcommon.CodePage;
import com.ixrivia.xep.lib.Session;

/**
 * An AFP coded font as a page maps it: a font character set with a code page, under a local id
 * that text selects it by. Written as one repeating group of the Map Coded Font field.
 */
public class XFont {
    protected final Session session;
    /** the local id, 1..254 */
    public final String id;
    /** the font character set name, 8 characters */
    public final String familyName;
    public final int weight;
    /** the font style: normal, italic or oblique */
    public final String subtype;
    /** the font size in millipoints */
    public final int resolution;
    public final String[] psNames;
    public CodePage codePage;

    public XFont(Session session, String id, String familyName, int weight, String subtype,
            int resolution, String[] psNames, CodePage codePage) {
        this.session = session;
        this.id = id;
        this.familyName = familyName;
        this.weight = weight;
        this.subtype = subtype;
        this.resolution = resolution;
        this.psNames = psNames;
        this.codePage = codePage;
    }

    /**
     * The length of the repeating group: its length field, the code page and character set
     * names and the local id.
     */
    protected int getRgLength() {
        return 2 + 12 + 12 + 4;
    }

    /**
     * Triplets after the local id; a raster font has none.
     */
    protected void writeExtras(AFP afp) throws AFPInternalException {
    }

    /**
     * Writes this font's repeating group into the open Map Coded Font field.
     */
    public void writeMCFRepeatingGroup(AFP afp) throws AFPInternalException {
        afp.writeShort(getRgLength());
        afp.writeTriplet_FullyQualifiedName(0x85, Util.name8(codePage.afpCodepage));
        afp.writeTriplet_FullyQualifiedName(0x86, Util.name8(familyName));
        afp.writeModcaTripletHeader(0x24, 4);
        afp.writeByte(0x05); // coded font
        afp.writeByte(Integer.parseInt(id));
        writeExtras(afp);
    }

    public String toString() {
        return familyName + "/" + codePage.afpCodepage + " " + resolution / 1000.0 + "pt (" + psNames[0] + " " + weight + " " + subtype + ")";
    }
}
