/*
 * Drives the AFP writer classes directly and parses the bytes they write into a byte buffer.
 * fields splits the stream into named structured fields and asserts that their lengths are
 * consistent. structure then checks that begin and end fields nest, and text pulls the text
 * sequences out of the PTX fields. Each test builds its own AFP on a fresh buffer in setUp. Output
 * only reaches the buffer after flush, so every test flushes before parsing.
 */
package com.ixrivia.afplib;

import com.ixrivia.afpcommon.CodePage;
import com.ixrivia.graphics.Image;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.pre.Attr;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

/**
 * The AFP writer below the licence gate: AFPDocument, which XPage draws into, is made only with
 * the licence's AFP feature, so these tests drive the writer classes that need no Conf.
 */
public class AFPTest extends TestCase {

    private static final ErrorHandler eh = new DefaultErrorHandler();
    /**
     * Maps the two identifier bytes of a field, as four hex digits, to the short name the tests
     * use in expectations.
     */
    private static final Map NAMES = new HashMap();
    static {
        String[] n = {"A8A8", "DT", "A8AF", "PG", "A8C9", "AG", "A89B", "PT", "A8BB", "GR", "A8C7", "OG",
                      "A8FB", "IM", "A8CD", "FM", "A8CC", "MM", "EE9B", "PTX", "EEBB", "GAD", "EEFB", "IPD",
                      "AB8A", "MCF", "A090", "TLE", "EEEE", "NOP", "B1AF", "PGP", "A688", "MDD", "A8C6", "RG"};
        // The array alternates identifier and name, so it is read two entries at a time.
        for (int i = 0; i < n.length; i += 2) {
            NAMES.put(n[i], n[i + 1]);
        }
    }

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * A ConfigManager built with null serves as the option store. The tests set options on it,
     * such as UNKNOWN_SYMBOL and USE_PTOCA_LEVEL, before the writer reads them.
     */
    private final ConfigManager config = new ConfigManager(null);
    private final HighlightColorRegistry registry = new HighlightColorRegistry();
    private AFP afp;
    private final CodePage cp500 = new CodePage("T1V10500", "Cp500", 0, 0x7F, true);
    private XFont font;

    protected void setUp() {
        // AFP and the font are rebuilt before each test, so no output or font selection carries
        // over between tests.
        afp = new AFP(bytes, eh, registry, config);
        font = new XFont(null, "1", "C0H20000", 400, "normal", 12000, new String[] {"Helvetica"}, cp500);
    }

    /**
     * The fields of a data stream as {name, data}: each begins with 0x5A and its length, and the
     * lengths add up to the whole. Begin and end fields are named B.. and E.. with their category.
     */
    private static ArrayList fields(byte[] b) {
        ArrayList list = new ArrayList();
        for (int p = 0; p < b.length; ) {
            assertEquals("introducer at " + p, 0x5A, b[p] & 0xFF);
            // The two-byte length counts every byte of the field after the 0x5A introducer. The
            // next field therefore starts at p + 1 + length, and a field can never be shorter than
            // its 8 header bytes.
            int length = ((b[p + 1] & 0xFF) << 8) | (b[p + 2] & 0xFF);
            assertTrue("length at " + p, length >= 8 && p + 1 + length <= b.length);
            assertEquals(0xD3, b[p + 3] & 0xFF);
            // The name is keyed on bytes 4 and 5 of the field. An unknown identifier keeps its
            // four hex digits as its name.
            String id = String.format("%02X%02X", b[p + 4], b[p + 5]);
            String name = (String) NAMES.get(id);
            if (name == null) {
                name = id;
            } else if (id.startsWith("A8")) {
                name = "B" + name;
            }
            // An A9 identifier has no entry of its own, so it borrows the name of the A8
            // identifier with the same second byte. For example, A9AF becomes EPG.
            if (id.startsWith("A9")) {
                name = "E" + NAMES.get("A8" + id.substring(2));
            }
            // The data starts 9 bytes after the introducer and runs to the end of the field.
            list.add(new Object[] {name, Arrays.copyOfRange(b, p + 9, p + 1 + length)});
            p += 1 + length;
        }
        return list;
    }

    /** The begin and end fields in order; each end must close the innermost begin. */
    private static String structure(ArrayList fields) {
        StringBuffer s = new StringBuffer();
        ArrayList open = new ArrayList();
        for (int i = 0; i < fields.size(); i++) {
            String name = (String) ((Object[]) fields.get(i))[0];
            // Only three-letter names starting with B or E take part. Unknown identifiers have
            // four characters and plain names such as PTX do not start with B or E, so both are
            // skipped and left out of the result.
            if (name.length() == 3 && name.charAt(0) == 'B') {
                open.add(name.substring(1));
            } else if (name.length() == 3 && name.charAt(0) == 'E') {
                // Removing the last opened name makes this a stack check. EPT after BPG BPT
                // passes, but EPG there fails because BPT is still open.
                assertEquals("closing " + name, open.remove(open.size() - 1), name.substring(1));
            } else {
                continue;
            }
            s.append(name).append(' ');
        }
        assertTrue("left open: " + open, open.isEmpty());
        return s.toString().trim();
    }

    /** The text of the TRN control sequences in the PTX fields, and the other sequences' types. */
    private static String text(ArrayList fields, String encoding) throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 0; i < fields.size(); i++) {
            Object[] f = (Object[]) fields.get(i);
            byte[] d = (byte[]) f[1];
            // Each control sequence here starts with 2B D3, followed by a length byte that counts
            // itself and the bytes after it. The next sequence therefore starts length + 2 bytes
            // on. For example, 2B D3 03 DA 81 holds one text byte, and the next sequence starts 5
            // bytes later.
            for (int p = 0; "PTX".equals(f[0]) && p < d.length; p += 2 + (d[p + 2] & 0xFF)) {
                assertEquals(0x2BD3, ((d[p] & 0xFF) << 8) | (d[p + 1] & 0xFF));
                if ((d[p + 3] & 0xFF) == 0xDA) {
                    // The text bytes follow the length and type bytes, so there are length - 2 of
                    // them.
                    text.write(d, p + 4, (d[p + 2] & 0xFF) - 2);
                } else if ((d[p + 3] & 0xFF) == 0xC8) {
                    // Each sequence of type C8 is recorded as a bar, so tests can see where such
                    // sequences fall within the text.
                    text.write("|".getBytes(encoding));
                }
            }
        }
        return new String(text.toByteArray(), encoding);
    }

    private void writePage(String value, Image image, XImage imageData) throws Exception {
        // Pages are named by the writer, and the same name is passed to both the begin and the end
        // field.
        String name = afp.genPageName();
        afp.writeModcaSFNamed("BPG", name);
        ArrayList fonts = new ArrayList();
        fonts.add(font);
        afp.writeActiveEnvironmentGroup(new Point2D(12240, 15840), fonts);
        afp.beginText();
        new XTextPiece(new Point2D(1440, 1440), value, 5000, font, Attr.Color.RGB.create(0.0, 0.0, 0.0),
                       0, 0, 0, eh, config).writeToAFP(afp);
        afp.endText();
        // With an image, the page gets an image object wrapping the image data. Without one, it
        // gets a GOCA graphic: one polyline drawn in a CMYK color.
        if (image != null) {
            String imageName = afp.genImageName(image);
            afp.writeModcaSFNamed("BIM", imageName);
            imageData.loadImage();
            imageData.writeImageData(afp);
            afp.writeModcaSFNamed("EIM", imageName);
        } else {
            GocaOrders orders = new GocaOrders(afp, eh);
            orders.writeGOCABegin(null, new Point2D(12240, 15840), new Point2D(0, 0));
            orders.setColor(Attr.Color.CMYK.create(1.0, 0.0, 0.0, 0.0));
            orders.writeGSLW_SetLineWidth(2);
            orders.writeGLINE_LineGivenPosition(new Point2D[] {new Point2D(100, 100), new Point2D(5000, 100), new Point2D(5000, 3000)});
            orders.writeEndSegment();
            orders.writeGOCAEnd();
        }
        afp.writeModcaSFNamed("EPG", name);
        afp.flush();
    }

    /** A test picture: a dark square on light gray, its palette listing the light color first. */
    private static BufferedImage picture() {
        // Palette index 0 is the light level 0xF0 and index 1 the dark level 0x20. The dark square
        // covers x from 11 to 29 and y from 6 to 24.
        byte[] levels = {(byte) 0xF0, 0x20};
        BufferedImage picture = new BufferedImage(50, 40, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 2, levels, levels, levels));
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 50; x++) {
                picture.getRaster().setSample(x, y, 0, x > 10 && x < 30 && y > 5 && y < 25 ? 1 : 0);
            }
        }
        return picture;
    }

    private static Image imageFile(BufferedImage picture, String format) throws Exception {
        File f = File.createTempFile("afp", "." + format);
        f.deleteOnExit();
        ImageIO.write(picture, format, f);
        // The picture is written to a temporary file and loaded back through ImageFactory, as a
        // document's external image would be.
        return new ImageFactory(null, new URLCache(eh), eh).makeImage(new URLSpec(f.toURI().toString()));
    }

    public void testDocumentWithTwoPages() throws Exception {
        afp.startAccumulation();
        afp.writeModcaSFNamed("BDT", "DOC00001");
        afp.writeAccumulatedLength(1);
        writePage("Page one", null, null);
        Image image = imageFile(picture(), "png");
        writePage("Page two", image, new XTIFFFaxImage(image));
        afp.startAccumulation();
        afp.writeModcaSFNamed("EDT", "DOC00001");
        afp.writeAccumulatedLength(1);
        afp.flush();

        ArrayList fields = fields(bytes.toByteArray());
        // Each page must show the begin and end fields in this order. The second page carries an
        // image object where the first page has a graphic.
        assertEquals("BDT BPG BAG EAG BPT EPT BGR BOG EOG EGR EPG BPG BAG EAG BPT EPT BIM EIM EPG EDT", structure(fields));
        // Both pages' text comes out in order with nothing between the pieces, since no type C8
        // sequence was written.
        assertEquals("Page onePage two", text(fields, "Cp500"));
        // the font map names the code page and the character set, in EBCDIC
        byte[] mcf = (byte[]) ((Object[]) fields.get(3))[1];
        assertEquals("MCF", ((Object[]) fields.get(3))[0]);
        assertTrue(new String(mcf, "Cp037").contains("T1V10500") && new String(mcf, "Cp037").contains("C0H20000"));
    }

    /**
     * The G4 data of a picture (a GIF, its pixels palette indices), wrapped in a TIFF,
     * reads back as its black and white pixels.
     */
    public void testG4ImageReadsBack() throws Exception {
        // The picture is saved as a GIF so that its pixels stay palette indices when the image is
        // loaded.
        XTIFFFaxImage image = new XTIFFFaxImage(imageFile(picture(), "gif"));
        image.loadImage();
        assertEquals(0x82, image.getIOCAEncodingCode());
        // Builds a minimal big-endian TIFF around the encoded data. It has an 8-byte header, a
        // 2-byte entry count, eight 12-byte entries, and a 4-byte next-directory offset, followed
        // by the strip. The strip therefore starts at 8 + 2 + 96 + 4 = 110.
        ByteBuffer tiff = ByteBuffer.allocate(8 + 2 + 8 * 12 + 4 + image.data.length);
        tiff.put(new byte[] {'M', 'M', 0, 42, 0, 0, 0, 8}).putShort((short) 8);
        // tag, SHORT (3) or LONG (4), value
        int[][] tags = {{256, 4, 50}, {257, 4, 40}, {258, 3, 1}, {259, 3, 4}, {262, 3, 0},
                        {273, 4, 8 + 2 + 8 * 12 + 4}, {278, 4, 40}, {279, 4, image.data.length}};
        for (int i = 0; i < tags.length; i++) {
            tiff.putShort((short) tags[i][0]).putShort((short) tags[i][1]).putInt(1);
            // In a TIFF entry a SHORT value is left-justified in its 4-byte field, so it is
            // shifted up 16 bits. LONG values fill the field as they are.
            tiff.putInt(tags[i][1] == 3 ? tags[i][2] << 16 : tags[i][2]);
        }
        tiff.putInt(0).put(image.data);
        BufferedImage back = ImageIO.read(new ByteArrayInputStream(tiff.array()));
        BufferedImage picture = picture();
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 50; x++) {
                // Only the top bit of the red channel is compared. The light level 0xF0 has it set
                // and the dark level 0x20 does not, so the test compares which pixels are dark and
                // which are light.
                assertEquals(x + "," + y, picture.getRGB(x, y) & 0x800000, back.getRGB(x, y) & 0x800000);
            }
        }
    }

    /**
     * Text goes through the code page's own table when it has one; a character no code page
     * holds follows UNKNOWN_SYMBOL; word spacing moves after each space; text longer than one
     * control sequence is split.
     */
    public void testTextEncoding() throws Exception {
        CodePage greek = new CodePage("T1000423", "Cp875", 0x391, 0x3C9, false);
        // The Greek code page maps only alpha to 0x45 and space to 0x40, so any other character
        // has to go through the unknown-symbol handling.
        greek.unicodeToAFP = new HashMap();
        greek.unicodeToAFP.put(Integer.valueOf(0x3B1), Integer.valueOf(0x45));
        greek.unicodeToAFP.put(Integer.valueOf(' '), Integer.valueOf(0x40));
        XFont greekFont = new XFont(null, "2", "C0G20000", 400, "normal", 12000, new String[] {"Greek"}, greek);
        // 300 characters are more than one sequence can hold, because its length byte is a single
        // byte. The text must therefore be split, and text() joins the pieces back together.
        String longText = new String(new char[300]).replace('\0', 'x');
        // With Blank chosen, the question mark in the font with an empty code page comes out as
        // the space seen in the expected string.
        config.setOptionFromConfig("UNKNOWN_SYMBOL", "Blank");
        afp.beginText();
        // The 200 passed here is what places a type C8 sequence after the space, which appears as
        // the bar in the expected text.
        new XTextPiece(null, "\u03b1 \u03b1", 0, greekFont, null, 0, 200, 0, eh, config).writeToAFP(afp);
        new XTextPiece(null, "?", 0, new XFont(null, "3", "C0H20000", 400, "normal", 12000, new String[] {"x"}, new CodePage()),
                       null, 0, 0, 0, eh, config).writeToAFP(afp);
        new XTextPiece(null, longText, 0, font, null, 0, 0, 0, eh, config).writeToAFP(afp);
        afp.endText();
        afp.flush();
        ArrayList fields = fields(bytes.toByteArray());
        // The expected alpha is byte 0x45 decoded with Cp500, because text() decodes every byte
        // with Cp500, whatever code page wrote it.
        String alpha = new String(new byte[] {0x45}, "Cp500");
        assertEquals(alpha + " |" + alpha + " " + longText, text(fields, "Cp500"));
    }

    /** A text piece that cannot be encoded writes nothing, and the next one selects its font again. */
    public void testFailedTextIsRolledBack() throws Exception {
        CodePage table = new CodePage("T1V10500", "Cp500", 0, 0x7F, true);
        table.unicodeToAFP = new HashMap();
        // The table holds only 'a', so the piece "ab" cannot be encoded.
        table.unicodeToAFP.put(Integer.valueOf('a'), Integer.valueOf(0x81));
        XFont tableFont = new XFont(null, "1", "C0H20000", 400, "normal", 12000, new String[] {"x"}, table);
        afp.beginText();
        afp.startAccumulation();
        // Each piece is written inside its own accumulation. This lets the failed piece leave no
        // bytes behind.
        new XTextPiece(null, "a", 0, tableFont, null, 0, 0, 0, eh, config).writeToAFP(afp);
        afp.stopAccumulation();
        afp.startAccumulation();
        new XTextPiece(null, "ab", 0, tableFont, null, 0, 0, 0, eh, config).writeToAFP(afp);
        afp.stopAccumulation();
        afp.startAccumulation();
        new XTextPiece(null, "a", 0, tableFont, null, 0, 0, 0, eh, config).writeToAFP(afp);
        afp.stopAccumulation();
        afp.endText();
        afp.flush();
        // Field 0 is BPT, so the single PTX field, holding all three pieces, is at index 1.
        byte[] ptx = (byte[]) ((Object[]) fields(bytes.toByteArray()).get(1))[1];
        byte[] font = {0x2B, (byte) 0xD3, 3, (byte) 0xF0, 1};
        byte[] a = {0x2B, (byte) 0xD3, 3, (byte) 0xDA, (byte) 0x81};
        // after the failure the orientation and letter spacing are set again too
        byte[] state = {0x2B, (byte) 0xD3, 6, (byte) 0xF6, 0, 0, 0x2D, 0, 0x2B, (byte) 0xD3, 5, (byte) 0xC2, 0, 0, 0};
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(font);
        expected.write(a);
        expected.write(font);
        expected.write(state);
        expected.write(a);
        // The first 'a' selects the font. The failed "ab" adds nothing. The last 'a' selects the
        // font again and resets the state before its text, because the writer no longer assumes
        // the font is still current.
        assertTrue(Arrays.equals(expected.toByteArray(), ptx));
    }

    /** Colors: a registered highlight color by its index; an index out of range is refused. */
    public void testHighlightColors() throws Exception {
        Attr.Color.SpotColor gold = new Attr.Color.SpotColor("Gold", Attr.Color.Grayscale.create(0.5), 65535);
        // Registering index 0x21 succeeds. An index of 0x10000 is out of range and must throw
        // AFPInternalException.
        registry.registerColor(gold, 0x21, eh);
        try {
            registry.registerColor(new Attr.Color.SpotColor("Red", null, 1), 0x10000, eh);
            fail();
        } catch (AFPInternalException e) {
        }
        // PTOCA level 3 is set before writing, so the color sequence below is written in the form
        // the expected bytes show.
        config.setOptionFromConfig("USE_PTOCA_LEVEL", "3");
        afp.writeHighlightColors();
        afp.beginText();
        afp.setColor(gold);
        afp.endText();
        afp.flush();
        ArrayList fields = fields(bytes.toByteArray());
        // The first field names the registered color, with index 0x21 written as decimal 33, in
        // Cp037 text.
        assertEquals("HIGHLIGHT COLOR 33 Gold", new String((byte[]) ((Object[]) fields.get(0))[1], "Cp037"));
        byte[] ptx = (byte[]) ((Object[]) fields.get(2))[1];
        // Field 2 follows that field and BPT. Its only sequence selects the color and carries
        // index 0x21.
        assertTrue(Arrays.equals(new byte[] {0x2B, (byte) 0xD3, 16, (byte) 0x80, 0, 0x06, 0, 0, 0, 0, 16, 8, 8, 0, 0, 0x21, 100, 0}, ptx));
    }

    /** A field longer than the format allows is refused when it ends. */
    public void testFieldTooLong() throws Exception {
        afp.writeModcaSF("NOP");
        // The 40000 bytes join the open NOP field. They exceed what the writer accepts for one
        // field.
        afp.writeBytes(new byte[40000], 0, 40000);
        try {
            // The oversized field is only closed, and rejected, when the next field is begun, so
            // the IOException comes from this call.
            afp.writeModcaSF("NOP");
            fail();
        } catch (java.io.IOException e) {
        }
    }

    /** The form definition is a well-formed resource whatever lengths it announces. */
    public void testFormDef() throws Exception {
        FormDef formDef = new FormDef(12240, 15840);
        formDef.addPageDef(0, new FormDef.PageDef(FormDef.PageDef.PageType.FRONT_PAGE, FormDef.PageDef.Orientation.$90_DEGRIES, 0, 0));
        formDef.addCopyGroup(0, new FormDef.CopyCountGroup((short) 2, true));
        formDef.writeToResource(afp, eh);
        afp.writeSF_BeginResourceGroup();
        afp.writeSF_EndResourceGroup();
        ArrayList fields = fields(bytes.toByteArray());
        // The form definition wraps its map in BFM/EFM, and an empty resource group follows it.
        // fields() also checks that every announced length fits the bytes actually written.
        assertEquals("BFM BMM EMM EFM BRG ERG", structure(fields));
        // Field 2 is the PGP field inside the map. It must hold 11 bytes of data, with 0x2D at
        // offset 8.
        byte[] pgp = (byte[]) ((Object[]) fields.get(2))[1];
        assertEquals(11, pgp.length);
        assertEquals(0x2D, pgp[8] & 0xFF);
    }
}
