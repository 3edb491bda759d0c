package com.ixrivia.afplib;

import com.ixrivia.afpcommon.CodePage;
import com.ixrivia.graphics.Image;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.pre.Attr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;

/**
 * Writes a MO:DCA data stream. Each structured field is built in memory; it is complete once the
 * next field begins or its length has been written, and flush writes the complete fields out.
 * The field still open stays in memory, so data may be added to it after a flush.
 * Between startAccumulation and the end of the accumulation (writeAccumulatedLength,
 * stopAccumulation or rollback) nothing is written out, so what was accumulated can still be
 * measured or dropped.
 * Text (PTOCA control sequences), graphics orders (GOCA) and image data (IOCA) go into the open
 * field.
 */
public class AFP {

    /** How an object of a MIME type is carried in the data stream. */
    public static class EmbeddableObjectType {
        /** true if the object is itself MO:DCA (an overlay or an image object) */
        public boolean isMoDcaResource;
        /** the object type of its resource and include fields */
        final int objectType;
        /** the last component of its registered object-type OID (object containers only) */
        final int oid;

        EmbeddableObjectType(boolean isMoDcaResource, int objectType, int oid) {
            this.isMoDcaResource = isMoDcaResource;
            this.objectType = objectType;
            this.oid = oid;
        }
    }

    private static final Hashtable objectTypes = new Hashtable();
    static {
        objectTypes.put("application/vnd.ibm.modcap", new EmbeddableObjectType(true, 0xFB, 0));
        objectTypes.put("modca/oly", new EmbeddableObjectType(true, 0xFC, 0));
        objectTypes.put("image/tiff", new EmbeddableObjectType(false, 0x92, 0x0E));
        objectTypes.put("image/gif", new EmbeddableObjectType(false, 0x92, 0x16));
        objectTypes.put("image/jpeg", new EmbeddableObjectType(false, 0x92, 0x17));
        objectTypes.put("image/png", new EmbeddableObjectType(false, 0x92, 0x41));
    }

    /** Structured field names to their identifiers (class, type, category). */
    private static final Hashtable fieldIds = new Hashtable();
    static {
        String[] ids = {
            "BDT", "D3A8A8", "EDT", "D3A9A8", "BNG", "D3A8AD", "ENG", "D3A9AD",
            "BPG", "D3A8AF", "EPG", "D3A9AF", "BAG", "D3A8C9", "EAG", "D3A9C9",
            "MCF", "D3AB8A", "PGD", "D3A6AF", "PTD", "D3B19B",
            "BPT", "D3A89B", "EPT", "D3A99B", "PTX", "D3EE9B",
            "BIM", "D3A8FB", "EIM", "D3A9FB", "IDD", "D3A6FB", "IPD", "D3EEFB", "MIO", "D3ABFB",
            "BOG", "D3A8C7", "EOG", "D3A9C7", "OBD", "D3A66B", "OBP", "D3AC6B",
            "BGR", "D3A8BB", "EGR", "D3A9BB", "GDD", "D3A6BB", "GAD", "D3EEBB",
            "BRG", "D3A8C6", "ERG", "D3A9C6", "BRS", "D3A8CE", "ERS", "D3A9CE",
            "BOC", "D3A892", "EOC", "D3A992", "OCD", "D3EE92", "IOB", "D3AFC3", "IPO", "D3AFD8",
            "NOP", "D3EEEE", "TLE", "D3A090",
            "BFM", "D3A8CD", "EFM", "D3A9CD", "BMM", "D3A8CC", "EMM", "D3A9CC",
            "PGP", "D3B1AF", "MDD", "D3A688", "MCC", "D3A288", "MMC", "D3A788"
        };
        for (int i = 0; i < ids.length; i += 2) {
            fieldIds.put(ids[i], Integer.valueOf(ids[i + 1], 16));
        }
    }

    /** PTOCA control sequence names to their (unchained) types. */
    private static final Hashtable controlSequences = new Hashtable();
    static {
        String[] cs = {"TRN", "DA", "AMI", "C6", "AMB", "D2", "RMI", "C8", "SCFL", "F0",
                       "STO", "F6", "STC", "74", "SEC", "80", "SIA", "C2"};
        for (int i = 0; i < cs.length; i += 2) {
            controlSequences.put(cs[i], Integer.valueOf(cs[i + 1], 16));
        }
    }

    /** The longest structured field: its length counts everything but the 0x5A introducer. */
    private static final int MAX_FIELD_LENGTH = 0x7FFF;
    /** A presentation text field this long is followed by a new one before the next control sequence. */
    private static final int PTX_SPLIT_LENGTH = 30000;
    /** The most text bytes one TRN control sequence carries. */
    private static final int MAX_TRN_LENGTH = 253;

    /**
     * Units per 10 inches along x and y, set from the configuration by each new AFP (default
     * 14400, 1440 per inch).
     */
    public static Point2D resolution = new Point2D(14400, 14400);

    public ErrorHandler errorHandler;
    public XTextDecoderSingleton utf8TextDecoder = new XTextDecoderSingleton();
    final HighlightColorRegistry highlightColors;
    private final ConfigManager config;
    private final OutputStream out;

    private ByteBuffer buf = ByteBuffer.allocate(0x10000);
    /** start of the open field in buf, or -1 */
    private int field = -1;
    private String fieldName = null;
    /** start of the accumulation in buf, or -1, with the field open at its start */
    private int mark = -1;
    private int markField = -1;
    private String markFieldName = null;

    private int objectCount = 0;
    private int pageCount = 0;
    private String resourceGroupName = null;

    // The state of the text object being written
    private Point2D pageSize = new Point2D(0, 0);
    private XFont textFont;
    private int textOrientation;
    private Attr.Color textColor;
    private int letterSpacing;
    private int wordSpacing;
    /** position of the TRN control sequence just begun, or -1 */
    private int trn = -1;

    public AFP(OutputStream out, ErrorHandler errorHandler, HighlightColorRegistry highlightColors, ConfigManager config) {
        this.out = out;
        this.errorHandler = errorHandler;
        this.highlightColors = highlightColors;
        this.config = config;
        resolution = new Point2D(config.getResolution(), config.getResolution());
    }

    /**
     * @return how objects of the MIME type are carried, or null if they cannot be.
     */
    public static EmbeddableObjectType getMoDcaEmbeddableObjectType(String mimeType) {
        return mimeType == null ? null : (EmbeddableObjectType) objectTypes.get(mimeType);
    }

    /**
     * Converts millipoints into units of the configured resolution, rounding.
     */
    public static int toAFPCoordinates(int millipoints) {
        return (int) Math.round(millipoints * (double) resolution.x / 720000.0);
    }

    public static String convertBase64ToString(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64));
    }

    // Structured fields

    public void writeModcaSF(String sfName) throws IOException {
        Integer id = (Integer) fieldIds.get(sfName);
        if (id == null) {
            throw new AFPException("Unknown structured field " + sfName);
        }
        closeField();
        if (mark < 0 && buf.position() > 0x10000) {
            flush();
        }
        ensure(9);
        field = buf.position();
        fieldName = sfName;
        buf.put((byte) 0x5A);
        Util.writeShort(buf, 0);
        Util.write3Bytes(buf, id.intValue());
        Util.writeByte(buf, 0); // flags
        Util.writeShort(buf, 0); // reserved
    }

    /**
     * Begins a field whose caller knows its length. The length only reserves room: the field's
     * real length is written when it is complete.
     */
    public void writeModcaSF(String sfName, int length) throws IOException {
        writeModcaSF(sfName);
        ensure(length);
    }

    /** Begins a field whose data starts with a name (written as given, in EBCDIC). */
    public void writeModcaSFNamed(String sfName, String name) throws IOException {
        writeModcaSF(sfName);
        ensure(name.length());
        Util.writeEBC(buf, name);
    }

    public void writeModcaSFNamedHex(String sfName, String hexName) throws IOException {
        writeModcaSF(sfName);
        ensure(hexName.length() / 2);
        Util.writeHex(buf, hexName);
    }

    /** Writes the length of the open field into its introducer; the field is then complete. */
    private void closeField() throws IOException {
        if (field < 0) {
            return;
        }
        int length = buf.position() - field - 1;
        if (length > MAX_FIELD_LENGTH) {
            throw new IOException("Structured field " + fieldName + " is " + length + " bytes long; at most " + MAX_FIELD_LENGTH + " are allowed");
        }
        Util.writeShortAbsolute(buf, field + 1, length);
        field = -1;
        fieldName = null;
    }

    /**
     * Writes the complete fields out. Nothing is written while accumulating.
     */
    public void flush() throws IOException {
        if (mark >= 0) {
            return;
        }
        int end = field >= 0 ? field : buf.position();
        out.write(buf.array(), 0, end);
        int rest = buf.position() - end;
        System.arraycopy(buf.array(), end, buf.array(), 0, rest);
        buf.position(rest);
        if (field >= 0) {
            field = 0;
            if (trn >= 0) {
                trn -= end;
            }
        } else {
            out.flush();
        }
    }

    public void startAccumulation() {
        mark = buf.position();
        markField = field;
        markFieldName = fieldName;
    }

    /**
     * Ends the accumulation, writing the number of bytes accumulated after offset at offset: with
     * offset 1 this is the length of the field begun at the accumulation's start, which is then
     * complete.
     */
    public void writeAccumulatedLength(int offset) throws AFPInternalException {
        if (mark < 0) {
            throw new AFPInternalException("No accumulation to measure");
        }
        int length = buf.position() - mark - offset;
        if (length > MAX_FIELD_LENGTH) {
            throw new AFPInternalException("Accumulated length " + length + " exceeds " + MAX_FIELD_LENGTH);
        }
        Util.writeShortAbsolute(buf, mark + offset, length);
        if (field == mark) {
            field = -1;
            fieldName = null;
        }
        mark = -1;
    }

    /** Ends the accumulation and keeps what was accumulated. */
    public void stopAccumulation() {
        mark = -1;
    }

    /**
     * Drops what was written since startAccumulation and ends the accumulation. The text state
     * is forgotten, so the next text sets it again.
     */
    public void rollback() {
        if (mark >= 0) {
            buf.position(mark);
            field = markField;
            fieldName = markFieldName;
            mark = -1;
        }
        trn = -1;
        forgetTextState();
    }

    /** Closes the open field and writes everything out, so that raw data can follow. */
    private void writeOut() throws IOException {
        closeField();
        flush();
    }

    private void ensure(int n) {
        if (buf.remaining() < n) {
            ByteBuffer b = ByteBuffer.allocate(Math.max(2 * buf.capacity(), buf.position() + n));
            buf.flip();
            b.put(buf);
            buf = b;
        }
    }

    private void checkField() throws AFPInternalException {
        if (field < 0) {
            throw new AFPInternalException("AFP data written outside a structured field");
        }
    }

    // Data

    public void writeByte(int b) throws AFPInternalException {
        checkField();
        ensure(1);
        Util.writeByte(buf, b);
    }

    public void writeShort(int s) throws AFPInternalException {
        checkField();
        ensure(2);
        Util.writeShort(buf, s);
    }

    public void writeNBytes(long value, int n) throws AFPInternalException {
        checkField();
        ensure(n);
        Util.writeNBytes(buf, value, n);
    }

    public void writeBytes(byte[] b, int offset, int length) throws IOException {
        ensure(length);
        buf.put(b, offset, length);
    }

    /** Writes the flags into one byte, the first flag in the most significant bit. */
    public void writeFlagsInByte(boolean[] flags) throws AFPInternalException {
        int b = 0;
        for (int i = 0; i < flags.length && i < 8; i++) {
            if (flags[i]) {
                b |= 0x80 >> i;
            }
        }
        writeByte(b);
    }

    /** Writes the text in EBCDIC. */
    public void writeText(String text) throws AFPInternalException, UnsupportedEncodingException {
        checkField();
        ensure(text.length());
        Util.writeEBC(buf, text);
    }

    /** A point as two 3-byte values. */
    public void writePoint(Point2D p) throws AFPInternalException {
        writeNBytes(p.x, 3);
        writeNBytes(p.y, 3);
    }

    /** A point as two 2-byte values. */
    public void writePoint2bytes(Point2D p) throws AFPInternalException {
        writeShort(p.x);
        writeShort(p.y);
    }

    public void writeZeroPoint() throws AFPInternalException {
        writePoint(new Point2D(0, 0));
    }

    /** The orientations of the x and y axes of an object rotated clockwise by degrees. */
    public void writeRotationBytes(int degrees) throws AFPInternalException {
        writeShort(orientation(degrees));
        writeShort(orientation(degrees + 90));
    }

    /** An angle in the 1/128 degree units of MO:DCA, 90 giving 0x2D00. */
    private static int orientation(int degrees) {
        return (((degrees % 360) + 360) % 360) * 128;
    }

    /** Units per unit base along x and y. */
    public void writeResolutionBytes() throws AFPInternalException {
        writeShort(resolution.x);
        writeShort(resolution.y);
    }

    /** The unit base (10 inches) along x and y. */
    public void writeMeasurementUnitBytes() throws AFPInternalException {
        writeByte(0);
        writeByte(0);
    }

    public void writeModcaTripletHeader(int id, int length) throws AFPInternalException {
        writeByte(length);
        writeByte(id);
    }

    public void writeTriplet_MeasurementUnits() throws AFPInternalException {
        writeModcaTripletHeader(0x4B, 8);
        writeMeasurementUnitBytes();
        writeResolutionBytes();
    }

    public void writeTriplet_ObjectAreaSize(Point2D size) throws AFPInternalException {
        writeModcaTripletHeader(0x4C, 9);
        writeByte(0x02);
        writePoint(size);
    }

    /** A Fully Qualified Name triplet of the given type, the name in EBCDIC. */
    public void writeTriplet_FullyQualifiedName(int type, String name) throws AFPInternalException {
        writeModcaTripletHeader(0x02, 4 + name.length());
        writeByte(type);
        writeByte(0x00); // character string
        ensure(name.length());
        Util.writeEBC(buf, name);
    }

    /** The Font Descriptor Specification of an outline font, its size in 1440ths of an inch. */
    public void writeTriplet_0x1F_FontDescriptorSpec(int size) throws AFPInternalException {
        writeModcaTripletHeader(0x1F, 20);
        writeByte(0); // weight class not given
        writeByte(0); // width class not given
        writeShort(size); // height
        writeShort(size); // width
        writeByte(0); // design flags
        writeNBytes(0, 10);
        writeByte(0); // usage flags
    }

    /** The Font Horizontal Scale Factor of an outline font. */
    public void writeTriplet_0x5D_OutlineFont(int scale) throws AFPInternalException {
        writeModcaTripletHeader(0x5D, 4);
        writeShort(scale);
    }

    /** A self-defining field of IOCA with a 1-byte code and length. */
    public void writeIocaLSDF(int code, int length) throws AFPInternalException {
        writeByte(code);
        writeByte(length);
    }

    /** A self-defining field of IOCA with a 2-byte code and length. */
    public void writeIocaESDF(int code, int length) throws IOException {
        ensure(4);
        Util.writeShort(buf, code);
        Util.writeShort(buf, length);
    }

    public void writeSF_MapImageObject(byte mappingOption) throws IOException, AFPInternalException {
        writeModcaSF("MIO");
        writeShort(5); // the repeating group
        writeModcaTripletHeader(0x04, 3);
        writeByte(mappingOption);
    }

    // Colors

    /**
     * Writes a color as color space, 4 reserved bytes, the bit sizes of the 4 components and the
     * color value: a registered highlight color by its index and coverage, RGB as RGB, any other
     * color (and a spot color by its alternate) as CMYK.
     */
    public void writeExtendedColorSequence(Attr.Color c) throws AFPInternalException {
        byte[] seq = colorSequence(c);
        checkField();
        ensure(seq.length);
        buf.put(seq);
    }

    public int getExtendedColorSequenceLength(Attr.Color c) throws AFPInternalException {
        return colorSequence(c).length;
    }

    private byte[] colorSequence(Attr.Color c) {
        int space = 0x04;
        int[] sizes = {8, 8, 8, 8};
        double[] v;
        if (c instanceof Attr.Color.SpotColor) {
            Attr.Color.SpotColor s = (Attr.Color.SpotColor) c;
            int index = highlightColors == null ? -1 : highlightColors.getIndex(s.colorant);
            if (index >= 0) {
                return new byte[] {0x06, 0, 0, 0, 0, 16, 8, 8, 0,
                                   (byte) (index >> 8), (byte) index, (byte) Math.round(s.tint() * 100), 0};
            }
            c = s.altColor;
        }
        if (c instanceof Attr.Color.RGB) {
            space = 0x01;
            sizes = new int[] {8, 8, 8, 0};
            v = ((Attr.Color.RGB) c).r_g_b();
        } else if (c instanceof Attr.Color.CMYK) {
            v = ((Attr.Color.CMYK) c).c_m_y_k();
        } else if (c instanceof Attr.Color.Grayscale) {
            v = new double[] {0, 0, 0, 1 - ((Attr.Color.Grayscale) c).gray()};
        } else if (c instanceof Attr.Color.Registration) {
            double t = ((Attr.Color.Registration) c).tint();
            v = new double[] {t, t, t, t};
        } else {
            v = new double[] {0, 0, 0, 1};
        }
        byte[] seq = new byte[9 + v.length];
        seq[0] = (byte) space;
        for (int i = 0; i < 4; i++) {
            seq[5 + i] = (byte) sizes[i];
        }
        for (int i = 0; i < v.length; i++) {
            seq[9 + i] = (byte) Math.round(v[i] * 255);
        }
        return seq;
    }

    /** The named OCA colors with their RGB values; 16 stands for white. */
    private static final double[][] ocaColors = {
        {1, 0, 0, 1}, {2, 1, 0, 0}, {3, 1, 0, 1}, {4, 0, 1, 0}, {5, 0, 1, 1}, {6, 1, 1, 0},
        {8, 0, 0, 0}, {9, 0, 0, 0.5}, {10, 1, 0.5, 0}, {11, 0.5, 0, 0.5}, {12, 0, 0.5, 0},
        {13, 0, 0.5, 0.5}, {14, 0.75, 0.6, 0.1}, {15, 0.5, 0.5, 0.5}, {16, 1, 1, 1}
    };

    /**
     * @return the named OCA color nearest to c; white is returned as 16, which callers write as
     * 7, the OCA value for it.
     */
    public static short extendedColorToOCAColorIndex(Attr.Color c) {
        double[] rgb = toRGB(c);
        double best = Double.MAX_VALUE;
        short index = 8;
        for (int i = 0; i < ocaColors.length; i++) {
            double d = 0;
            for (int j = 0; j < 3; j++) {
                d += (ocaColors[i][j + 1] - rgb[j]) * (ocaColors[i][j + 1] - rgb[j]);
            }
            if (d < best) {
                best = d;
                index = (short) ocaColors[i][0];
            }
        }
        return index;
    }

    private static double[] toRGB(Attr.Color c) {
        if (c instanceof Attr.Color.SpotColor) {
            c = ((Attr.Color.SpotColor) c).altColor;
        }
        if (c instanceof Attr.Color.RGB) {
            return ((Attr.Color.RGB) c).r_g_b();
        } else if (c instanceof Attr.Color.CMYK) {
            double[] v = ((Attr.Color.CMYK) c).c_m_y_k();
            return new double[] {(1 - v[0]) * (1 - v[3]), (1 - v[1]) * (1 - v[3]), (1 - v[2]) * (1 - v[3])};
        } else if (c instanceof Attr.Color.Grayscale) {
            double g = ((Attr.Color.Grayscale) c).gray();
            return new double[] {g, g, g};
        } else if (c instanceof Attr.Color.Registration) {
            double g = 1 - ((Attr.Color.Registration) c).tint();
            return new double[] {g, g, g};
        }
        return new double[] {0, 0, 0};
    }

    /**
     * GOCA level 1 (named colors) is always used; level 3 (process colors) when USE_GOCA_LEVEL
     * is 1.
     */
    public boolean isGocaLevelSupported(int level) throws AFPInternalException {
        return level <= 1 || (level <= 3 && config.getGocaLevels() == 1);
    }

    // Names

    public String genImageName(Image image) {
        return Util.name08(image == null ? "GRA" : "IMG", Integer.toString(++objectCount));
    }

    public String genPageName() {
        return Util.name08("PGN", Integer.toString(++pageCount));
    }

    // Pages

    /**
     * Writes the Active Environment Group of a page: its fonts, size and text area.
     */
    public void writeActiveEnvironmentGroup(Point2D size, Collection fonts) throws IOException, AFPInternalException {
        pageSize = size;
        writeModcaSF("BAG");
        if (!fonts.isEmpty()) {
            writeModcaSF("MCF");
            for (Iterator it = fonts.iterator(); it.hasNext(); ) {
                ((XFont) it.next()).writeMCFRepeatingGroup(this);
            }
        }
        writeModcaSF("PGD");
        writeMeasurementUnitBytes();
        writeResolutionBytes();
        writePoint(size);
        writeNBytes(0, 3);
        writeModcaSF("PTD");
        writeMeasurementUnitBytes();
        writeResolutionBytes();
        writePoint(size);
        writeShort(0);
        writeModcaSF("EAG");
    }

    /**
     * Writes a Tag Logical Element for each tag: its name, value and sequence number.
     */
    public void processTags(ArrayList tags) throws IOException, AFPInternalException {
        for (int i = 0; i < tags.size(); i++) {
            Tag tag = (Tag) tags.get(i);
            writeModcaSF("TLE");
            writeTriplet_FullyQualifiedName(0x0B, tag.name);
            writeModcaTripletHeader(0x36, 4 + tag.value.length());
            writeShort(0);
            ensure(tag.value.length());
            Util.writeEBC(buf, tag.value);
            writeModcaTripletHeader(0x80, 10);
            writeNBytes(tag.id, 4);
            writeNBytes(1, 4);
        }
    }

    /**
     * Records each highlight color registered since the last call in a NOP field: its index and
     * name.
     */
    public void writeHighlightColors() throws IOException, AFPInternalException {
        if (highlightColors == null) {
            return;
        }
        String[] names = highlightColors.takeNewColors();
        for (int i = 0; i < names.length; i++) {
            writeModcaSF("NOP");
            writeText("HIGHLIGHT COLOR " + highlightColors.getIndex(names[i]) + " " + names[i]);
        }
    }

    // Text

    /** Begins a text object: its state starts from the defaults. */
    public void beginText() throws IOException {
        writeModcaSF("BPT");
        writeModcaSF("PTX");
        forgetTextState();
        textOrientation = 0;
        letterSpacing = 0;
    }

    public void endText() throws IOException {
        writeModcaSF("EPT");
    }

    private void forgetTextState() {
        textFont = null;
        textOrientation = -1;
        textColor = null;
        letterSpacing = Integer.MIN_VALUE;
        wordSpacing = 0;
    }

    /**
     * Begins a control sequence of the given length (its length and type bytes included). A long
     * presentation text field is continued in a new one first.
     */
    public void writePTOCACS(String cs, int length) throws IOException, AFPInternalException {
        Integer type = (Integer) controlSequences.get(cs);
        if (type == null) {
            throw new AFPException("Unknown control sequence " + cs);
        }
        checkField();
        if ("PTX".equals(fieldName) && buf.position() - field > PTX_SPLIT_LENGTH) {
            writeModcaSF("PTX");
        }
        trn = "TRN".equals(cs) ? buf.position() : -1;
        writeByte(0x2B); // escape
        writeByte(0xD3);
        writeByte(length);
        writeByte(type.intValue());
    }

    /**
     * Writes the text of the TRN control sequence just begun. Longer text, and text with word
     * spacing (a relative move after each space), is split into several TRN sequences.
     */
    public void writeConvertedText(byte[] text) throws IOException, AFPInternalException {
        checkField();
        if (trn < 0 || (wordSpacing == 0 && text.length <= MAX_TRN_LENGTH)) {
            writeBytes(text, 0, text.length);
            return;
        }
        buf.position(trn);
        trn = -1;
        int space = wordSpacing == 0 ? -1 : spaceCode();
        int start = 0;
        for (int i = 0; i < text.length; i++) {
            boolean isSpace = (text[i] & 0xFF) == space;
            if (isSpace || i + 1 - start == MAX_TRN_LENGTH) {
                writePTOCACS("TRN", i + 1 - start + 2);
                writeBytes(text, start, i + 1 - start);
                start = i + 1;
                if (isSpace) {
                    writePTOCACS("RMI", 4);
                    writeShort(wordSpacing);
                }
            }
        }
        if (start < text.length) {
            writePTOCACS("TRN", text.length - start + 2);
            writeBytes(text, start, text.length - start);
        }
        trn = -1;
    }

    /** The code of the space character in the current font's code page. */
    private int spaceCode() throws UnsupportedEncodingException {
        CodePage cp = textFont == null ? null : textFont.codePage;
        if (cp == null || !cp.isRecognize()) {
            return 0x40;
        } else if (cp.unicodeToAFP != null) {
            Integer code = (Integer) cp.unicodeToAFP.get(Integer.valueOf(' '));
            return code == null ? 0x40 : code.intValue() & 0xFF;
        }
        return " ".getBytes(cp.codepage)[0] & 0xFF;
    }

    /** Selects the font by its local id. */
    public void setTextStyle(XFont font) throws IOException, AFPInternalException {
        if (font == textFont) {
            return;
        }
        textFont = font;
        writePTOCACS("SCFL", 3);
        writeByte(Integer.parseInt(font.id));
    }

    /**
     * Sets the text color: an extended color from PTOCA level 2, else the nearest named color.
     */
    public void setColor(Attr.Color c) throws IOException, AFPInternalException {
        if (c == null || c.equals(textColor)) {
            return;
        }
        textColor = c;
        if (config.getPtocaLevels() >= 2) {
            byte[] seq = colorSequence(c);
            writePTOCACS("SEC", 3 + seq.length);
            writeByte(0);
            writeExtendedColorSequence(c);
        } else {
            int index = extendedColorToOCAColorIndex(c);
            writePTOCACS("STC", 4);
            writeShort(index == 16 ? 7 : index);
        }
    }

    /** Sets the inline direction of the text, clockwise from the page's x axis. */
    public void setOrientation(XTextPiece text) throws IOException, AFPInternalException {
        int o = ((text.rotation % 360) + 360) % 360;
        if (o == textOrientation) {
            return;
        }
        textOrientation = o;
        writePTOCACS("STO", 6);
        writeRotationBytes(o);
    }

    /**
     * Moves to a point of the page: the inline and baseline coordinates measure it along the
     * current text orientation, from the page corner where both are positive.
     */
    public void gotoXY(Point2D p) throws IOException, AFPInternalException {
        int i = p.x, b = p.y;
        switch (textOrientation) {
            case 90:
                i = p.y;
                b = pageSize.x - p.x;
                break;
            case 180:
                i = pageSize.x - p.x;
                b = pageSize.y - p.y;
                break;
            case 270:
                i = pageSize.y - p.y;
                b = p.x;
                break;
        }
        writePTOCACS("AMI", 4);
        writeShort(i);
        writePTOCACS("AMB", 4);
        writeShort(b);
    }

    /** Space added after (or, if negative, taken from) each character. */
    public void setLetterSpacingDelta(int delta) throws IOException, AFPInternalException {
        if (delta == letterSpacing) {
            return;
        }
        letterSpacing = delta;
        writePTOCACS("SIA", 5);
        writeShort(Math.abs(delta));
        writeByte(delta < 0 ? 1 : 0);
    }

    /** Space added after each space character of the following text. */
    public void setWordSpacing(int delta) {
        wordSpacing = delta;
    }

    // Resources and objects

    public void writeSF_BeginResourceGroup() throws IOException {
        resourceGroupName = Util.name08("RG", Integer.toString(++objectCount));
        writeModcaSFNamed("BRG", resourceGroupName);
    }

    public void writeSF_EndResourceGroup() throws IOException {
        writeModcaSFNamed("ERG", resourceGroupName);
        writeOut();
    }

    /** Places the overlay named by token with its origin at the point. */
    public void writeSF_IPO(Point2D origin, String token) throws IOException, AFPInternalException {
        writeModcaSFNamed("IPO", Util.name8(token));
        writePoint(origin);
    }

    /**
     * Writes a MO:DCA object (an overlay or an image object) into the resource group, as a
     * resource named by its token.
     */
    public void writeModcaObject(XGraphic xi) throws IOException, AFPInternalException {
        String name = Util.name8(xi.afpObjectToken);
        beginResource(name, getMoDcaEmbeddableObjectType(xi.mimeType).objectType);
        writeOut();
        InputStream in = openObject(xi);
        try {
            byte[] b = new byte[0x8000];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
        } finally {
            in.close();
        }
        writeModcaSFNamed("ERS", name);
    }

    /**
     * Writes an object of another format (TIFF, GIF, JPEG, PNG) into the resource group, in an
     * object container named by its token.
     */
    public void writeContainerObject(XGraphic xi) throws IOException, AFPInternalException {
        String name = Util.name8(xi.afpObjectToken);
        EmbeddableObjectType type = getMoDcaEmbeddableObjectType(xi.mimeType);
        beginResource(name, type.objectType);
        writeModcaSFNamed("BOC", name);
        writeShort(0);
        writeObjectClassification(type);
        InputStream in = openObject(xi);
        try {
            byte[] b = new byte[MAX_FIELD_LENGTH - 8];
            for (int n; (n = in.readNBytes(b, 0, b.length)) > 0; ) {
                writeModcaSF("OCD", n + 8);
                writeBytes(b, 0, n);
                flush();
            }
        } finally {
            in.close();
        }
        writeModcaSFNamed("EOC", name);
        writeModcaSFNamed("ERS", name);
    }

    private void beginResource(String name, int objectType) throws IOException, AFPInternalException {
        writeModcaSFNamed("BRS", name);
        writeShort(0);
        writeModcaTripletHeader(0x21, 10); // resource object type
        writeByte(objectType);
        writeNBytes(0, 7);
    }

    private void writeObjectClassification(EmbeddableObjectType type) throws AFPInternalException {
        writeModcaTripletHeader(0x10, 24);
        writeByte(0);
        writeByte(0x01); // time-invariant paginated presentation object
        writeShort(0);
        writeShort(0xEC00); // carried in a container, without an environment group, data in OCD
        byte[] oid = {0x06, 0x07, 0x2B, 0x12, 0x00, 0x04, 0x01, 0x01, (byte) type.oid};
        for (int i = 0; i < 16; i++) {
            writeByte(i < oid.length ? oid[i] : 0);
        }
    }

    private InputStream openObject(XGraphic xi) throws IOException {
        if (xi.image != null) {
            return xi.image.openImageStream();
        }
        return (xi.xmlbase == null ? new URLSpec(xi.src) : new URLSpec(new URLSpec(xi.xmlbase), xi.src)).openStream();
    }

    /** Includes a MO:DCA resource object at the graphic's place and size. */
    public void iobModca(XGraphic xi) throws IOException, AFPInternalException {
        writeIOB(xi, getMoDcaEmbeddableObjectType(xi.mimeType));
    }

    /** Includes an object container resource at the graphic's place and size. */
    public void iobOther(XGraphic xi) throws IOException, AFPInternalException {
        EmbeddableObjectType type = getMoDcaEmbeddableObjectType(xi.mimeType);
        writeIOB(xi, type);
        writeObjectClassification(type);
    }

    private void writeIOB(XGraphic xi, EmbeddableObjectType type) throws IOException, AFPInternalException {
        writeModcaSFNamed("IOB", Util.name8(xi.afpObjectToken));
        writeByte(0);
        writeByte(type.objectType);
        writePoint(xi.origin);
        writeRotationBytes(xi.rotation);
        writeZeroPoint(); // the object's origin in the object area
        writeByte(0x01); // page coordinate system
        writeTriplet_MeasurementUnits();
        writeTriplet_ObjectAreaSize(xi.size);
        writeModcaTripletHeader(0x04, 3);
        writeByte(xi.mappingOption);
    }
}
