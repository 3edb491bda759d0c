/*
 * Writes PDF files with PDFDocument and Linearize into target/pdflib-test and checks them with
 * qpdf, pdftotext, pdffonts, pdfdetach and Ghostscript. The tools are called through run, which
 * returns the exit code and output as one string. An Errors handler collects what the library
 * reports, and most tests require it to stay empty. Other tests read files back through the parser
 * classes, or write PDFs and expected-value .test files into the test resource directory and then
 * run nested JUnit classes on them with assertNested. setUp builds a fresh URLCache, FontCatalog
 * and ImageFactory for each test, in that order, since each takes the ones before it.
 */
package com.ixrivia.pdflib;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.pdflib.parser.PDFInstance;
import com.ixrivia.pdflib.parser.XRefTable;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.SeekableFileInputStream;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * PDF documents written by PDFDocument and checked with qpdf and pdftotext; the parser and the
 * nested tests of the PDF library, run on files written here.
 */
public class PDFDocumentTest extends TestCase {

    /** Fails the test on any error the library reports instead of throwing. */
    static class Errors implements ErrorHandler {
        /**
         * A raw list of prefixed messages; its toString is "[]" only while nothing has been
         * reported, which is what the tests compare against.
         */
        final ArrayList messages = new ArrayList();
        /**
         * info messages are dropped and never count as failures.
         */
        public void info(String msg) {
        }
        public void warning(String msg) {
            messages.add("warning: " + msg);
        }
        public void error(String msg) {
            messages.add("error: " + msg);
        }
        public void exception(String msg, Exception e) {
            messages.add("exception: " + msg + ": " + e);
        }
    }

    /**
     * Relative to the working directory; the files written here are left in place after the run.
     */
    private static final File DIR = new File("target/pdflib-test");

    private Errors errors;
    private FontCatalog fonts;
    private ImageFactory images;

    protected void setUp() throws Exception {
        DIR.mkdirs();
        // A new handler per test, so messages from one test can't fail the next.
        errors = new Errors();
        URLCache cache = new URLCache(errors);
        fonts = new FontCatalog(cache, errors);
        images = new ImageFactory(fonts, cache, errors);
    }

    /**
     * Two pages: text in a TrueType and in a Type 1 font, a PNG, a JPEG and a PDF image, a link
     * to a named destination, a web link and bookmarks.
     */
    private File writeDocument(String name, String password, boolean linearize) throws Exception {
        File png = new File(DIR, "picture.png");
        File jpeg = new File(DIR, "picture.jpg");
        ImageIO.write(picture(BufferedImage.TYPE_INT_ARGB), "png", png);
        ImageIO.write(picture(BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
        // The inner PDF is written first, since it is placed as an image on page one.
        File inner = writeSimple(name + "-inner.pdf", 200, 100);

        File f = new File(DIR, name);
        PDFDocument doc = new PDFDocument(f.getPath(), images, fonts, errors);
        // Encryption, linearization, Info, the opening destination and the layout are all set
        // before startDocument.
        if (password != null) doc.setEncryption(password, "owner", -4);
        doc.setLinearize(linearize);
        doc.setInfo("Title", "Two pages");
        // custom fields named like keys that Info writes itself
        doc.setInfo("Trapped", "True");
        doc.setInfo("CreationDate", "D:20240102030405");
        // The document opens at "second", a destination defined only on page two.
        doc.setInitialDestination("second");
        // "facing" becomes /PageLayout /TwoColumnLeft, as testDocument checks.
        doc.setPageLayout("facing");
        doc.startDocument();

        doc.beginPage(595, 842, "1");
        doc.selectFont("DejaVu Sans", 400, "normal", "normal");
        doc.setFontSize(12);
        doc.setTextPos(72, 770);
        doc.processText("TrueType text on page one");
        doc.addNamedDestination("top", 72, 800);
        // The link to "second" points forward; that destination is added on the next page.
        doc.addLocalLink("second", 72, 760, 300, 785, "to page two", null);
        doc.addWebLink(72, 730, 300, 755, "http://www.example.com/", false, null);
        // This is page 2 of other.pdf; testDocument finds it written as index 1 in /D.
        doc.addPDFLink(72, 700, 300, 725, 2, "other.pdf");
        // save and restore bracket each transform, so the next image starts from the page's
        // matrix.
        doc.save();
        // Scales by 100 horizontally and 50 vertically and moves the origin to (72, 600); the
        // 40×20 picture keeps its 2:1 shape.
        doc.transform(100, 0, 0, 50, 72, 600);
        doc.placeImage(new URLSpec(png.getPath()), "image/png");
        doc.restore();
        doc.save();
        doc.transform(100, 0, 0, 50, 200, 600);
        doc.placeImage(new URLSpec(jpeg.getPath()), "image/jpeg");
        doc.restore();
        doc.save();
        doc.translate(72, 400);
        doc.placeImage(new URLSpec(inner.getPath()), "application/pdf");
        doc.restore();
        doc.endPage();

        doc.beginPage(595, 842, "2");
        // Page two resets the font state before choosing the Type 1 font.
        doc.resetFont();
        doc.selectFont("Times", 400, "normal", "normal");
        doc.setFontSize(14);
        doc.setTextPos(72, 770);
        doc.processText("Type 1 text on page two");
        // The spot color's name contains a space and '#'; testDocument looks for it as "/Spot #2"
        // in qpdf's JSON.
        doc.setSpotColor(1, "Spot #2", new float[] {0, 0, 0, 1});
        doc.rectangle(72, 600, 50, 50);
        doc.fill();
        doc.addNamedDestination("second", 72, 800);
        doc.endPage();

        // bookmark ids 1 to 3; the second and third are children of the first
        doc.addLocalBookmark("top", "Page one", 1, 0, true);
        doc.addLocalBookmark("Page two", 2, 1, 2, 72, 800, true);
        doc.addWebBookmark("Example", 3, 1, "http://www.example.com/", true, false);
        doc.endDocument();
        // An empty list prints as "[]", so any warning or error from writing fails here.
        assertEquals("[]", errors.messages.toString());
        return f;
    }

    /** A page of the given size with a filled square on it. */
    private File writeSimple(String name, float width, float height) throws Exception {
        return writePages(name, 1, width, height, 0);
    }

    /** Pages of the given size with a filled square on each; a crop offset widens the MediaBox. */
    private File writePages(String name, int count, float width, float height, float cropOffset) throws Exception {
        File f = new File(DIR, name);
        PDFDocument doc = new PDFDocument(f.getPath(), images, fonts, errors);
        // A crop offset of 10 on each side turns a 300×200 page into MediaBox -10 -10 310 210, as
        // testParserReadsBack expects.
        if (cropOffset != 0) doc.setPageBoundaryEntry("CROP_OFFSET", new float[] {cropOffset, cropOffset, cropOffset, cropOffset});
        doc.startDocument();
        for (int i = 1; i <= count; i++) {
            // Page labels are the page numbers as strings.
            doc.beginPage(width, height, "" + i);
            doc.setRGBColor(0, 0, 1);
            doc.rectangle(10, 10, 50, 50);
            doc.fill();
            doc.endPage();
        }
        doc.endDocument();
        return f;
    }

    private static BufferedImage picture(int type) {
        // The left 20×20 square is red and the right one green.
        BufferedImage img = new BufferedImage(40, 20, type);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 20, 20);
        g.setColor(Color.GREEN);
        g.fillRect(20, 0, 20, 20);
        g.dispose();
        return img;
    }

    /** Runs a command; returns its exit code followed by its output. */
    public static String run(String... command) throws Exception {
        // Standard error is merged into the output, so tool messages appear in the assertion
        // texts.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        // The exit code and a newline come first, so callers test for success with
        // startsWith("0\n").
        return p.waitFor() + "\n" + out.toString("UTF-8");
    }

    public void testDocument() throws Exception {
        File f = writeDocument("document.pdf", null, false);
        String check = run("qpdf", "--check", f.getPath());
        // qpdf exits with 0 when the check passes.
        assertTrue(check, check.startsWith("0\n") && check.contains("No syntax or stream encoding errors"));
        String text = run("pdftotext", f.getPath(), "-");
        assertTrue(text, text.contains("TrueType text on page one") && text.contains("Type 1 text on page two"));
        String fonts = run("pdffonts", f.getPath());
        // The trailing space in "Type 1 " keeps "Type 1C" from matching.
        assertTrue(fonts, fonts.contains("DejaVuSans") && fonts.contains("TrueType") && fonts.contains("Type 1 "));
        // Only the qpdf and outlines parts of the JSON are printed; qpdf writes string values with
        // a u: prefix and names with their slash.
        String json = run("qpdf", "--json", "--json-key=qpdf", "--json-key=outlines", f.getPath());
        assertTrue(json, json.contains("\"/Dest\": \"u:second\"") && json.contains("\"/URI\": \"u:http://www.example.com/\"")
                   && json.contains("\"title\": \"Page one\"") && json.contains("\"destpageposfrom1\": 2")
                   && json.contains("\"/OpenAction\"") && json.contains("\"/PageLayout\": \"/TwoColumnLeft\"")
                   && json.contains("\"/Trapped\": \"u:True\"") && json.contains("\"/Spot #2\"")
                   && json.contains("\"/CreationDate\": \"u:D:20240102030405\""));
        // the link to other.pdf opens its second page
        assertTrue(json, json.replaceAll("\\s", "").contains("\"/D\":[1,\"/XYZ\",null,null,0],\"/F\":{\"/F\":\"u:other.pdf\""));
    }

    /** A file attachment annotation, added to the page the way PDFDocument adds annotations. */
    public void testFileAttachment() throws Exception {
        File attached = new File(DIR, "attached.txt");
        Files.write(attached.toPath(), "attached bytes\n".getBytes());
        File f = new File(DIR, "attachment.pdf");
        PDFDocument doc = new PDFDocument(f.getPath(), images, fonts, errors);
        doc.startDocument();
        doc.beginPage(595, 842, "1");
        // The annotation's object number comes from post-incrementing the writer's counter, so
        // objects written later get higher numbers.
        IndirectObject id = new IndirectObject(doc.outputPDF.lastObjectNumber++);
        doc.links.addLink(new AttachAnnot(id, 72, 700, 100, 730, 1, 72, 700, attached.getPath(), "a file", "text/plain", "note"));
        // Registered between beginPage and endPage, while currentPage is the page being written.
        doc.currentPage.addLinkID(id);
        doc.endPage();
        doc.endDocument();
        assertEquals("[]", errors.messages.toString());
        String check = run("qpdf", "--check", f.getPath());
        assertTrue(check, check.startsWith("0\n") && check.contains("No syntax or stream encoding errors"));
        File saved = new File(DIR, "detached.txt");
        // Removes any file left by an earlier run, so the exists check shows this run saved it.
        saved.delete();
        // pdfdetach saves the first embedded file under the given name.
        String detach = run("pdfdetach", "-save", "1", "-o", saved.getPath(), f.getPath());
        assertTrue(detach, detach.startsWith("0\n") && saved.exists());
        assertEquals("attached bytes\n", new String(Files.readAllBytes(saved.toPath())));
    }

    /**
     * Page count and MediaBox read back by the parser; PDFInstance's nested MediaBox tests run on a
     * page, a page with crop offsets, and the first of 12 pages in a page tree with kids.
     */
    public void testParserReadsBack() throws Exception {
        // Twelve pages are enough to give a page tree with kids, the third case of the nested
        // tests.
        File tree = writePages("tree.pdf", 12, 300, 200, 0);
        PDFInstance pdf = (PDFInstance)images.makeImage(new URLSpec(tree.getPath()), "application/pdf");
        pdf.open();
        assertEquals(12, pdf.countPages);
        // Pages are numbered from 0, so 11 is the last of the twelve.
        assertEquals("0.0 0.0 300.0 200.0", pdf.getMediaBox(11).toString());
        pdf.close();

        File data = testData("com/ixrivia/pdflib/parser/TEST_DATA");
        // The file names, spelling included, are those the nested PDFInstance tests read; each
        // .test file holds the MediaBox they must find.
        copy(writeSimple("simple.pdf", 300, 200), new File(data, "mediaBoxSimple.pdf"));
        copy(writePages("crop.pdf", 1, 300, 200, 10), new File(data, "mediaBoxComplicaded.pdf"));
        copy(tree, new File(data, "mediaBoxMoreComplicaded.pdf"));
        Files.write(new File(data, "mediaBoxSimple.test").toPath(), "MediaBox 0.0 0.0 300.0 200.0\n".getBytes());
        Files.write(new File(data, "mediaBoxComplicaded.test").toPath(), "MediaBox -10.0 -10.0 310.0 210.0\n".getBytes());
        Files.write(new File(data, "mediaBoxMoreComplicaded.test").toPath(), "MediaBox 0.0 0.0 300.0 200.0\n".getBytes());
        try {
            assertNested(PDFInstance.Test.class);
        } finally {
            // Deletes 1.tst from the working directory whether or not the nested run passed.
            new File("1.tst").delete();
        }
    }

    /**
     * A page that inherits /Rotate 90, with its content split between an ASCIIHex stream (an odd
     * digit count) and a plain one, and a blank line before the trailer.
     */
    public void testParserReadsInheritedRotationAndSplitContent() throws Exception {
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 /Rotate 90 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Resources << >> /Contents [4 0 R 5 0 R] >>",
            "<< /Length 39 /Filter /ASCIIHexDecode >>\nstream\n302030203120726720313020313020353020353\nendstream",
            "<< /Length 4 >>\nstream\nre f\nendstream"};
        StringBuffer pdf = new StringBuffer("%PDF-1.4\n");
        // The free head entry for object 0; one in-use entry per object follows.
        StringBuffer xref = new StringBuffer("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each offset is the buffer length before the object is appended. Every char becomes
            // one ISO-8859-1 byte, so char counts equal byte offsets, and each entry is 20 bytes,
            // " \n" included.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        // The xref already ends with a newline, so the added "\n" leaves a blank line before
        // trailer; startxref points at the "xref" keyword.
        pdf.append(xref).append("\ntrailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        File f = new File(DIR, "rotated.pdf");
        Files.write(f.toPath(), pdf.toString().getBytes("ISO-8859-1"));

        PDFInstance pi = (PDFInstance)images.makeImage(new URLSpec(f.getPath()), "application/pdf");
        // The page inherits /Rotate 90 from its parent, so the 300×200 MediaBox gives an image 200
        // wide and 300 high.
        assertEquals(200.0, pi.width, 0);
        assertEquals(300.0, pi.height, 0);
        pi.open();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        pi.getContent(content);
        pi.close();
        // The 39 hex digits are an odd count, so the last digit is read as if followed by 0. The
        // two content streams are joined by a newline.
        assertEquals("0 0 1 rg 10 10 50 50\nre f", content.toString("ISO-8859-1"));
    }

    public void testEncryption() throws Exception {
        File f = writeDocument("encrypted.pdf", "secret", false);
        String check = run("qpdf", "--check", "--password=secret", f.getPath());
        assertTrue(check, check.startsWith("0\n") && check.contains("No syntax or stream encoding errors"));
        String text = run("pdftotext", "-upw", "secret", f.getPath(), "-");
        assertTrue(text, text.contains("Type 1 text on page two"));
        // Object 3 is the metadata stream here; once decrypted, its XMP contains the title.
        String metadata = run("qpdf", "--password=secret", "--show-object=3", "--filtered-stream-data", f.getPath());
        assertTrue(metadata, metadata.contains("<dc:title>"));
        String refused = run("qpdf", "--check", f.getPath());
        // Without a password, qpdf exits with 2 and reports the password as invalid.
        assertTrue(refused, refused.startsWith("2\n") && refused.contains("invalid password"));
    }

    /** A page label that is no number is a string of the catalog, encrypted like the others. */
    public void testEncryptedPageLabel() throws Exception {
        File f = new File(DIR, "label.pdf");
        PDFDocument doc = new PDFDocument(f.getPath(), images, fonts, errors);
        doc.setEncryption("secret", "owner", -4);
        doc.startDocument();
        // "iv" is not a number, so the label becomes a /P string, encrypted like the other
        // strings.
        doc.beginPage(300, 200, "iv");
        doc.endPage();
        doc.endDocument();
        String labels = run("qpdf", "--password=secret", "--json", "--json-key=pagelabels", f.getPath());
        assertTrue(labels, labels.contains("\"/P\": \"u:iv\""));
    }

    /** Encryption is revision 3 with a 128-bit key; both passwords open and decrypt the document. */
    public void testEncryptionKey128() throws Exception {
        File f = writeDocument("key128.pdf", "secret", false);
        String[][] passwords = {{"secret", "user"}, {"owner", "owner"}};
        for (int i = 0; i < passwords.length; i++) {
            String pw = "--password=" + passwords[i][0];
            String show = run("qpdf", "--show-encryption", "--show-encryption-key", pw, f.getPath());
            // 32 hex digits are 16 bytes, a 128-bit key, and each password must be recognised as
            // the expected kind, user or owner.
            assertTrue(show, show.startsWith("0\n") && show.contains("R = 3\n")
                && show.contains("Supplied password is " + passwords[i][1] + " password")
                && Pattern.compile("Encryption key = [0-9a-f]{32}\n").matcher(show).find());
            String check = run("qpdf", "--check", pw, f.getPath());
            assertTrue(check, check.startsWith("0\n") && check.contains("No syntax or stream encoding errors"));
            File plain = new File(DIR, "key128-" + passwords[i][1] + ".pdf");
            // Each password must also decrypt the whole file, and the text must be readable from
            // the decrypted copy.
            String decrypt = run("qpdf", "--decrypt", pw, f.getPath(), plain.getPath());
            assertTrue(decrypt, decrypt.startsWith("0\n"));
            String text = run("pdftotext", plain.getPath(), "-");
            assertTrue(text, text.contains("Type 1 text on page two"));
        }
    }

    /** The custom Info fields of a PDF/A document reach its XMP metadata as text. */
    public void testPDFACustomFieldsInMetadata() throws Exception {
        File f = new File(DIR, "pdfa.pdf");
        PDFDocument doc = new PDFDocument(f.getPath(), images, fonts, errors);
        File icc = new File(DIR, "srgb.icc");
        // Java's built-in sRGB profile is saved as a file for the output intent.
        Files.write(icc.toPath(), ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData());
        doc.setPDFAConformanceStatus("pdf-a-1b");
        doc.addOutputIntent(icc.getPath());
        // namespace and prefix give the XMP namespace of the custom fields. The & in the URI and
        // the & and < in Dept must be escaped in the XMP for the XML parse to succeed.
        doc.setInfo("namespace", "http://www.example.com/ns?a=1&b=2");
        doc.setInfo("prefix", "ex");
        doc.setInfo("Dept", "R&D <Sales>");
        doc.startDocument();
        doc.beginPage(300, 200, "1");
        doc.endPage();
        doc.endDocument();
        String xmp = run("qpdf", "--show-object=3", "--filtered-stream-data", f.getPath());
        Element dept = (Element)DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xmp.substring(xmp.indexOf('<'))))).getElementsByTagName("ex:Dept").item(0);
        assertEquals("R&D <Sales>", dept.getTextContent());
        // The namespace declaration sits on the parent of the field element, with the prefix taken
        // from Info.
        assertEquals("http://www.example.com/ns?a=1&b=2", ((Element)dept.getParentNode()).getAttribute("xmlns:ex"));
    }

    /**
     * An SVG image whose clip of two rectangles lies inside a translated group with a clip of one:
     * the content keeps the translation, so the sub-form of the inner clip holds it.
     */
    public void testNestedClipInSVG() throws Exception {
        File svg = new File(DIR, "clips.svg");
        Files.write(svg.toPath(), ("<svg xmlns='http://www.w3.org/2000/svg' width='200' height='200'><defs>"
            + "<clipPath id='one'><rect x='-100' y='-100' width='200' height='200'/></clipPath>"
            + "<clipPath id='two'><rect x='-90' y='-90' width='40' height='80'/><rect x='-50' y='-90' width='40' height='80'/></clipPath>"
            + "</defs><g transform='translate(100,100)' clip-path='url(#one)'><g clip-path='url(#two)'>"
            + "<rect x='-90' y='-90' width='80' height='80' fill='red'/></g></g></svg>").getBytes());
        File f = new File(DIR, "clips.pdf");
        PDFDocument doc = new PDFDocument(f.getPath(), images, fonts, errors);
        doc.startDocument();
        doc.beginPage(200, 200, "1");
        doc.placeImage(new URLSpec(svg.getPath()), "image/svg+xml");
        doc.endPage();
        doc.endDocument();
        assertEquals("[]", errors.messages.toString());
        File png = new File(DIR, "clips.png");
        // At 72 dpi one pixel is one point, so point positions can be read as pixel coordinates.
        String gs = run("gs", "-q", "-dNOPAUSE", "-dBATCH", "-sDEVICE=png16m", "-r72", "-o", png.getPath(), f.getPath());
        assertTrue(gs, gs.startsWith("0\n"));
        // the square, 10 to 90px of the SVG at 0.6pt each: 6 to 54pt across, 86 to 134pt down
        assertEquals(0xff0000, ImageIO.read(png).getRGB(30, 110) & 0xffffff);
    }

    public void testLinearization() throws Exception {
        File f = writeDocument("linearized.pdf", null, true);
        String check = run("qpdf", "--check-linearization", f.getPath());
        // qpdf checks the hint tables and the first-page layout against the file.
        assertTrue(check, check.startsWith("0\n") && check.contains("no linearization errors"));
        String text = run("pdftotext", f.getPath(), "-");
        assertTrue(text, text.contains("TrueType text on page one"));
        // written plain first, then encrypted by Linearize
        f = writeDocument("linearized-encrypted.pdf", "secret", true);
        // The encrypted linearized file is checked with the user password.
        check = run("qpdf", "--password=secret", "--check-linearization", f.getPath());
        assertTrue(check, check.startsWith("0\n") && check.contains("no linearization errors"));
    }

    public void testLinearizationWithCompression() throws Exception {
        File plain = writeDocument("unlinearized.pdf", null, false);
        File f = new File(DIR, "linearized-compressed.pdf");
        SeekableInput in = new SeekableFileInputStream(plain.getPath());
        OutputStream out = new FileOutputStream(f);
        // Linearize rewrites an existing file from the input stream to the output stream;
        // compression is switched on before linearize runs.
        Linearize l = new Linearize(in, out, images, fonts, errors);
        l.setUseCompression(true);
        l.linearize();
        in.close();
        out.close();
        assertEquals("[]", errors.messages.toString());
        String check = run("qpdf", "--check-linearization", f.getPath());
        assertTrue(check, check.startsWith("0\n") && check.contains("no linearization errors"));
        check = run("qpdf", "--check", f.getPath());
        assertTrue(check, check.startsWith("0\n") && check.contains("No syntax or stream encoding errors"));
    }

    /**
     * The nested tests of XRefTable, on files written here: one cross-reference table, the
     * two of a linearized file, and garbage after %%EOF. The expected offsets are qpdf's.
     */
    public void testXRefTableCases() throws Exception {
        File data = testData("com/ixrivia/pdflib/parser/TEST_DATA");
        File one = writeSimple("one.pdf", 100, 100);
        File many = new File(DIR, "many.pdf");
        // Linearize.main with input and output paths writes the linearized copy, whose two
        // cross-reference tables are one of the nested cases.
        Linearize.main(new String[] {one.getPath(), many.getPath()});
        byte[] garbage = ("garbage after the end of file\n").getBytes();
        File afterEOF = new File(DIR, "garbage.pdf");
        OutputStream out = new FileOutputStream(afterEOF);
        // The unchanged file, followed by a line of text after %%EOF.
        out.write(Files.readAllBytes(one.toPath()));
        out.write(garbage);
        out.close();

        copy(one, new File(data, "oneXRT.pdf"));
        copy(many, new File(data, "manyXRT.pdf"));
        copy(afterEOF, new File(data, "garbageAfterEOF.pdf"));
        writeOffsets(one, new File(data, "oneXRT.test"));
        writeOffsets(many, new File(data, "manyXRT.test"));
        writeOffsets(afterEOF, new File(data, "garbageAfterEOF.test"));
        // The root object number is taken from the trailer and written as "Root n" for the nested
        // test.
        Matcher root = Pattern.compile("/Root (\\d+) 0 R").matcher(run("qpdf", "--show-object=trailer", one.getPath()));
        assertTrue(root.find());
        Files.write(new File(data, "oneRoot.test").toPath(), ("Root " + root.group(1) + "\n").getBytes());
        try {
            assertNested(XRefTable.Test.class);
        } finally {
            new File("1.tst").delete();
        }
    }

    /**
     * The nested tests of Linearize, with the GIF and JPEG images they place written here.
     */
    public void testLinearizeCases() throws Exception {
        File data = testData("com/ixrivia/pdflib/TEST_DATA");
        BufferedImage img = picture(BufferedImage.TYPE_INT_RGB);
        // The images are written into the pdflib test data directory that the nested Linearize
        // tests read.
        ImageIO.write(img, "gif", new File(data, "test_gif.gif"));
        ImageIO.write(img, "jpeg", new File(data, "test_jpeg.jpg"));
        try {
            assertNested(Linearize.Test.class);
        } finally {
            String[] left = {"jUnitTestSimple.pdf", "jUnitTest2pages.pdf", "jUnitTest2pagesandimagefor12.pdf",
                             "jUnitTest3pagesandimagefor23.pdf", "jUnitTestLinearized.pdf", "1.gif", "1.jpg"};
            // These names are deleted from the working directory even when the nested run fails.
            for (int i = 0; i < left.length; i++) new File(left[i]).delete();
        }
    }

    /** Writes "number offset" for each object of qpdf's cross-reference listing. */
    private static void writeOffsets(File pdf, File test) throws Exception {
        // Only uncompressed entries of generation 0 match, so objects stored in object streams
        // would be left out.
        Matcher m = Pattern.compile("(\\d+)/0: uncompressed; offset = (\\d+)").matcher(run("qpdf", "--show-xref", pdf.getPath()));
        StringBuffer sb = new StringBuffer();
        while (m.find()) sb.append(m.group(1)).append(' ').append(m.group(2)).append('\n');
        // An empty listing means qpdf's output did not match, so the test fails rather than
        // writing an empty file.
        assertTrue(sb.length() > 0);
        Files.write(test.toPath(), sb.toString().getBytes());
    }

    /** The directory of the test resources under the given path. */
    static File testData(String path) throws Exception {
        // Resolves the location this class was loaded from, then the path under it; mkdirs creates
        // the directory if it is missing.
        File root = new File(PDFDocumentTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File dir = new File(root, path);
        dir.mkdirs();
        return dir;
    }

    static void copy(File from, File to) throws Exception {
        // Reads the whole file into memory and overwrites the target.
        Files.write(to.toPath(), Files.readAllBytes(from.toPath()));
    }

    static void assertNested(Class test) {
        TestResult result = new TestResult();
        new TestSuite(test).run(result);
        // Without this, a suite that runs no tests would pass.
        assertTrue(result.runCount() > 0);
        StringBuffer failed = new StringBuffer();
        for (Enumeration e = result.failures(); e.hasMoreElements(); ) failed.append(e.nextElement()).append('\n');
        for (Enumeration e = result.errors(); e.hasMoreElements(); ) failed.append(e.nextElement()).append('\n');
        // Every failure and error is listed in one message under the class name, so a single
        // assertion reports every nested problem.
        assertEquals(test.getName(), "", failed.toString());
    }
}
