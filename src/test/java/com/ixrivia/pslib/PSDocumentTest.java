package com.ixrivia.pslib;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

/**
 * Writes PostScript documents and runs them through ghostscript.
 */
public class PSDocumentTest extends TestCase {
    File dir;
    final List messages = new ArrayList();
    final ErrorHandler errorHandler = new ErrorHandler() {
        public void info(String msg) {}
        public void warning(String msg) { messages.add(msg); }
        public void error(String msg) { messages.add(msg); }
        public void exception(String msg, Exception e) { messages.add(msg + ": " + e); }
    };

    protected void setUp() throws Exception {
        dir = Files.createTempDirectory("pslib").toFile();
    }

    protected void tearDown() {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++)
            files[i].delete();
        dir.delete();
    }

    /**
     * Two pages: TrueType text, a bitmap and a link on the first, Type 1 text, an EPS, an SVG
     * and the link's destination on the second, a bookmark to it. The text comes out of
     * txtwrite, the images paint their areas black (and the EPS adds no page), and the link,
     * the bookmark and the title survive into a PDF.
     */
    public void test_twoPages() throws Exception {
        File fontsXml = new File(dir, "fonts.xml");
        write(fontsXml, ("<fonts default-family='DejaVu'>"
            + "<font-family name='DejaVu' embed='true'><font>"
            + "<font-data ttf='file:/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf'/></font></font-family>"
            + "<font-family name='Nimbus' embed='true'><font>"
            + "<font-data afm='file:/usr/share/fonts/type1/urw-base35/NimbusSans-Regular.afm'"
            + " pfb='file:/usr/share/fonts/X11/Type1/NimbusSans-Regular.pfb'/></font></font-family>"
            + "</fonts>").getBytes("UTF-8"));
        URLCache cache = new URLCache(errorHandler);
        FontCatalog catalog = new FontCatalog(new URLSpec(fontsXml.toURI().toString()), cache, errorHandler);
        ImageFactory factory = new ImageFactory(catalog, cache, errorHandler);
        File png = new File(dir, "black.png");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // Black squares of 30 points: the EPS one at 10 10 in its own space, the SVG one at 0 0.
        File eps = new File(dir, "square.eps");
        write(eps, ("%!PS-Adobe-3.0 EPSF-3.0\n%%BoundingBox: 10 10 40 40\n%%EndComments\n"
            + "0 setgray 10 10 30 30 rectfill showpage\n%%EOF\n").getBytes("ISO-8859-1"));
        File svg = new File(dir, "square.svg");
        write(svg, ("<svg xmlns='http://www.w3.org/2000/svg' width='30pt' height='30pt'>"
            + "<rect width='30pt' height='30pt' fill='black'/></svg>").getBytes("UTF-8"));

        messages.clear();
        File ps = new File(dir, "doc.ps");
        OutputStream os = new FileOutputStream(ps);
        PSDocument doc = new PSDocument(os, dir, factory, catalog, errorHandler);
        doc.setInfo("Title", "Two (pages)");
        doc.startDocument();
        doc.beginPage(595, 842, "1");
        doc.selectFont("DejaVu", 400, "normal", "normal");
        doc.setFontSize(12);
        doc.setTextPos(72, 770);
        doc.processText("TrueType text on page one");
        doc.addLocalLink("chapter two", 72, 765, 300, 785);
        doc.save();
        doc.translate(100, 400);
        doc.scale(2, 2);
        doc.placeImage(new URLSpec(png.toURI().toString()), "image/png");
        doc.restore();
        doc.addLocalBookmark("chapter two", "Chapter two", 1, 0, true);
        doc.endPage();
        doc.beginPage(595, 842, null);
        doc.addNamedDestination("chapter two", 72, 800);
        doc.selectFont("Nimbus", 400, "normal", "normal");
        doc.setFontSize(14);
        doc.setTextPos(72, 780);
        doc.processText("Type One text on page two");
        doc.save();
        doc.translate(300, 400);
        doc.placeImage(new URLSpec(eps.toURI().toString()), "application/postscript");
        doc.restore();
        doc.save();
        doc.translate(400, 400);
        doc.placeImage(new URLSpec(svg.toURI().toString()), "image/svg+xml");
        doc.restore();
        doc.endPage();
        doc.endDocument();
        os.close();
        assertEquals("[]", messages.toString());

        String text = gs(ps, "txtwrite", "-");
        assertTrue(text, text.indexOf("TrueType text on page one") >= 0);
        assertTrue(text, text.indexOf("Type One text on page two") >= 0);

        // The bitmap starts at x 100, y 400, the EPS at 300 400 and the SVG at 400 400, each
        // more than 20 points each way; at 72 dpi a point is a pixel, and rows run from the top.
        // The samples, one byte a pixel, end each file after a text header.
        gs(ps, "pgmraw", new File(dir, "p%d.pgm").getPath());
        assertFalse(new File(dir, "p3.pgm").exists());
        byte[] p1 = Files.readAllBytes(new File(dir, "p1.pgm").toPath());
        byte[] p2 = Files.readAllBytes(new File(dir, "p2.pgm").toPath());
        int row = (842 - 410) * 595 - 595 * 842;
        assertEquals(0, p1[p1.length + row + 110] & 0xFF);
        assertEquals(255, p1[p1.length + row + 300] & 0xFF);
        assertEquals(0, p2[p2.length + row + 310] & 0xFF);
        assertEquals(0, p2[p2.length + row + 410] & 0xFF);
        assertEquals(255, p2[p2.length + row + 360] & 0xFF);

        File pdf = new File(dir, "doc.pdf");
        gs(ps, "pdfwrite", pdf.getPath());
        File qdf = new File(dir, "doc.qdf");
        run(new String[] {"qpdf", "--qdf", "--object-streams=disable", pdf.getPath(), qdf.getPath()});
        String objects = new String(Files.readAllBytes(qdf.toPath()), "ISO-8859-1");
        assertTrue(objects.indexOf("/Title (Chapter two)") >= 0);
        assertTrue(objects.indexOf("/Subtype /Link") >= 0);
        assertTrue(objects.indexOf("/Title (Two \\(pages\\))") >= 0);
    }

    /**
     * A bitmap that can no longer be read when the document ends is reported, and the pages that
     * place it still run.
     */
    public void test_unreadableImage() throws Exception {
        URLCache cache = new URLCache(errorHandler);
        FontCatalog catalog = new FontCatalog(cache, errorHandler);
        ImageFactory factory = new ImageFactory(catalog, cache, errorHandler);
        File png = new File(dir, "gone.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        File ps = new File(dir, "doc.ps");
        OutputStream os = new FileOutputStream(ps);
        PSDocument doc = new PSDocument(os, null, factory, catalog, errorHandler);
        doc.startDocument();
        doc.beginPage(100, 100, null);
        doc.placeImage(new URLSpec(png.toURI().toString()), "image/png");
        doc.endPage();
        png.delete();
        messages.clear();
        doc.endDocument();
        os.close();
        assertEquals(1, messages.size());
        gs(ps, "nullpage", "-");
    }

    /** A link takes page coordinates whatever frame the drawing is in when it is added. */
    public void test_linkInTranslatedFrame() throws Exception {
        URLCache cache = new URLCache(errorHandler);
        FontCatalog catalog = new FontCatalog(cache, errorHandler);
        File ps = new File(dir, "doc.ps");
        OutputStream os = new FileOutputStream(ps);
        PSDocument doc = new PSDocument(os, null, new ImageFactory(catalog, cache, errorHandler), catalog, errorHandler);
        doc.startDocument();
        doc.beginPage(200, 200, null);
        doc.translate(100, 50);
        doc.addWebLink(10, 20, 30, 40, "http://example.com/", false);
        doc.endPage();
        doc.endDocument();
        os.close();
        File pdf = new File(dir, "doc.pdf");
        gs(ps, "pdfwrite", pdf.getPath());
        File qdf = new File(dir, "doc.qdf");
        run(new String[] {"qpdf", "--qdf", "--object-streams=disable", pdf.getPath(), qdf.getPath()});
        String objects = new String(Files.readAllBytes(qdf.toPath()), "ISO-8859-1");
        assertTrue(objects, objects.replaceAll("\\s+", " ").indexOf("/Rect [ 10 20 30 40 ]") >= 0);
    }

    /** Text positioned before an SVG with text is placed is shown where it was positioned. */
    public void test_textAfterSvgText() throws Exception {
        URLCache cache = new URLCache(errorHandler);
        FontCatalog catalog = new FontCatalog(cache, errorHandler);
        File svg = new File(dir, "text.svg");
        write(svg, ("<svg xmlns='http://www.w3.org/2000/svg' width='100pt' height='20pt'>"
            + "<text x='0' y='15' font-size='12'>Image</text></svg>").getBytes("UTF-8"));
        File ps = new File(dir, "doc.ps");
        OutputStream os = new FileOutputStream(ps);
        PSDocument doc = new PSDocument(os, null, new ImageFactory(catalog, cache, errorHandler), catalog, errorHandler);
        doc.startDocument();
        doc.beginPage(200, 200, null);
        doc.selectFont("Helvetica", 400, "normal", "normal");
        doc.setFontSize(12);
        doc.setTextPos(20, 100);
        doc.placeImage(new URLSpec(svg.toURI().toString()), "image/svg+xml");
        doc.processText("Page");
        doc.endPage();
        doc.endDocument();
        os.close();
        String text = gs(ps, "txtwrite", "-");
        assertTrue(text, text.indexOf("Page") >= 0);
    }

    /** With a crop offset, a page restores the graphics state its clip and shift save. */
    public void test_cropOffsetPageIndependent() throws Exception {
        URLCache cache = new URLCache(errorHandler);
        FontCatalog catalog = new FontCatalog(cache, errorHandler);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PSDocument doc = new PSDocument(out, dir, new ImageFactory(catalog, cache, errorHandler), catalog, errorHandler);
        doc.getPageBoundaries().put("CROP_OFFSET", new float[] {10, 10, 10, 10});
        doc.startDocument();
        doc.beginPage(100, 100, null);
        doc.endPage();
        doc.endDocument();
        File ps = new File(dir, "doc.ps");
        write(ps, out.toByteArray());
        gs(ps, "nullpage", "-");
        String page = out.toString("ISO-8859-1").split("%%Page: ")[1];
        assertEquals(page, page.split("\ngsave").length, page.split("\ngrestore").length);
    }

    /**
     * A string literal escapes the PostScript delimiters, writes other bytes outside printable
     * ASCII in octal and stops at maxsize bytes, counting the two-byte chars and the byte order
     * mark of Unicode.
     */
    public void test_quote_string() {
        assertEquals("(a\\(b\\)\\\\\\351\\012)", Strings.quote_string("a(b)\\\u00e9\n", 100, false));
        assertEquals("(?x)", Strings.quote_string("\u0416xyz", 2, false));
        assertEquals("(\\376\\377\\004\\026\\000x)", Strings.quote_string("\u0416xyz", 7, true));
        assertEquals("a b", Strings.normalize_space("  a \n\t b "));
    }

    private String gs(File ps, String device, String output) throws Exception {
        return run(new String[] {"gs", "-q", "-dBATCH", "-dNOPAUSE", "-dSAFER", "-r72",
            "-sDEVICE=" + device, "-sOutputFile=" + output, ps.getPath()});
    }

    /** Runs a command, fails unless it ends with 0 and prints no error, and returns its output. */
    private String run(String[] command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0)
            bytes.write(buf, 0, n);
        String output = bytes.toString("UTF-8");
        assertEquals(Arrays.asList(command) + "\n" + output, 0, p.waitFor());
        assertTrue(output, output.indexOf("Error") < 0);
        return output;
    }

    private static void write(File f, byte[] data) throws Exception {
        OutputStream os = new FileOutputStream(f);
        os.write(data);
        os.close();
    }
}
