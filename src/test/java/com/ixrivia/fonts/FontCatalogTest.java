/*
 * Builds font catalogues from small XML configurations that point at installed Type 1, TrueType
 * and OpenType/CFF files. It compares the metrics the catalogue reports with values read
 * independently from the AFM text or computed by the JDK's font engine. Messages collects every
 * report, so a test can require that none were made. Codes replaces the output font's flush so
 * that text can be checked as the encoding index and codes it would write. The tests need the
 * Debian font files at the paths below.
 */
package com.ixrivia.fonts;

import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

/**
 * A font catalogue built from a configuration, with Type 1 (AFM+PFB), TrueType and OpenType/CFF
 * fonts of Debian's fonts-urw-base35 and fonts-dejavu-core. Expected metrics are read from the
 * files apart from the project's readers: the AFM text, and the JDK's own font engine.
 */
public class FontCatalogTest extends TestCase {
    static final String AFM = "/usr/share/fonts/type1/urw-base35/";
    static final String PFB = "/usr/share/fonts/X11/Type1/";
    static final String TTF = "/usr/share/fonts/truetype/dejavu/";
    static final String OTF = "/usr/share/fonts/opentype/urw-base35/";

    /** Collects what the catalogue and its records report. */
    static class Messages implements ErrorHandler {
        /**
         * All four kinds of message go into one buffer, each ended by a newline, so an empty
         * buffer means nothing was reported.
         */
        StringBuffer text = new StringBuffer();
        public void info(String msg) { text.append(msg).append('\n'); }
        public void warning(String msg) { text.append(msg).append('\n'); }
        public void error(String msg) { text.append(msg).append('\n'); }
        public void exception(String msg, Exception e) { text.append(msg).append(": ").append(e).append('\n'); }
    }

    static FontCatalog catalog(String families, ErrorHandler eh) throws Exception {
        File config = File.createTempFile("fonts", ".xml");
        config.deleteOnExit();
        FileWriter w = new FileWriter(config);
        // Every generated configuration makes Sans the default family. The families passed in are
        // placed inside the fonts element.
        w.write("<config xmlns='http://www.ixrivia.com/XEP/config'><fonts default-family='Sans'>" + families + "</fonts></config>");
        w.close();
        return new FontCatalog(new URLSpec(config.toURI().toString()), new URLCache(eh), eh);
    }

    static final String FAMILIES =
        "<font-family name='Sans'>"
        + "<font><font-data afm='" + AFM + "NimbusSans-Regular.afm' pfb='" + PFB + "NimbusSans-Regular.pfb'/></font>"
        + "<font weight='bold'><font-data afm='" + AFM + "NimbusSans-Bold.afm' pfb='" + PFB + "NimbusSans-Bold.pfb'/></font>"
        + "</font-family>"
        + "<font-family name='DejaVu' embed='false'>"
        + "<font><font-data ttf='" + TTF + "DejaVuSans.ttf'/></font>"
        + "<font weight='bold'><font-data ttf='" + TTF + "DejaVuSans-Bold.ttf'/></font>"
        + "</font-family>"
        + "<font-family name='Roman Sans' initial-encoding='roman'>"
        + "<font><font-data afm='" + AFM + "NimbusSans-Italic.afm' pfb='" + PFB + "NimbusSans-Italic.pfb'/></font>"
        + "</font-family>"
        + "<font-family name='Serif'>"
        + "<font><font-data otf='" + OTF + "C059-Roman.otf'/></font>"
        + "<font style='italic'><font-data otf='" + OTF + "C059-Italic.otf'/></font>"
        + "<font variant='small-caps'><font-data otf='" + OTF + "C059-Roman.otf'/><transform smallcap-size='0.7'/></font>"
        + "</font-family>";

    /** Reads "C 65 ; WX 667 ; N A" and "KPX A V -71" from the AFM text. */
    static float afmValue(String afm, String regex) throws IOException {
        // MULTILINE lets the caret match at each line start of the AFM text, which is read as
        // ISO-8859-1. A pattern that finds nothing fails the test rather than returning a default.
        Matcher m = Pattern.compile(regex, Pattern.MULTILINE).matcher(new String(Files.readAllBytes(new File(AFM + afm).toPath()), "ISO-8859-1"));
        assertTrue(regex, m.find());
        return Float.parseFloat(m.group(1));
    }

    /** Advance widths and the A-V kerning at 1000 units per em, by the JDK's font engine. */
    static float[] jdkMetrics(String file) throws Exception {
        // Deriving size 1000 makes advances come out in units of 1000 per em, the same scale as
        // the catalogue's metrics.
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(file)).deriveFont(1000f);
        FontRenderContext frc = new FontRenderContext(null, true, true);
        float a = new TextLayout("A", font, frc).getAdvance();
        float v = new TextLayout("V", font, frc).getAdvance();
        Font kerned = font.deriveFont(Collections.singletonMap(TextAttribute.KERNING, TextAttribute.KERNING_ON));
        // Kerning is the advance of AV with kerning on minus the separate advances of A and V. For
        // example, 667 + 667 - 71 = 1263 gives -71.
        return new float[] { a, v, new TextLayout("AV", kerned, frc).getAdvance() - a - v };
    }

    public void testFamiliesByWeightAndStyleWithTheFilesMetrics() throws Exception {
        // Headless mode is set before any font work, so the JDK font calls need no display.
        System.setProperty("java.awt.headless", "true");
        Messages eh = new Messages();
        FontCatalog fc = catalog(FAMILIES, eh);

        FontRecord rec = fc.getFontRecord("Sans", 700, "normal", "normal");
        Metric m = rec.getMetric();
        assertEquals(FontRecord.TYPE1, rec.datatype);
        assertEquals("NimbusSans-Bold", m.fontName);
        assertEquals(afmValue("NimbusSans-Bold.afm", "^C 65 ; WX (\\d+) ; N A ;"), m.ucm('A').wx, 0);
        // The AFM lists Aacute with code -1, so this checks that an unencoded glyph is still found
        // by its name.
        assertEquals(afmValue("NimbusSans-Bold.afm", "^C -1 ; WX (\\d+) ; N Aacute ;"), m.ucm('\u00C1').wx, 0);
        assertEquals(afmValue("NimbusSans-Bold.afm", "^KPX A V (-?\\d+)"), m.kern('A', 'V').X, 0);
        // A pair absent from the kerning table reports zero.
        assertEquals(0f, m.kern('A', 'x').X, 0);
        assertEquals("AdobeStandardEncoding", ((AFMMetric) m).encodingScheme);

        String[][] cases = {
            { "DejaVu", "400", "normal", TTF + "DejaVuSans.ttf", "2" },
            { "dejavu", "700", "normal", TTF + "DejaVuSans-Bold.ttf", "2" },
            { "Serif", "400", "normal", OTF + "C059-Roman.otf", "3" },
            { "Serif", "400", "italic", OTF + "C059-Italic.otf", "3" },
            { "Serif", "700", "oblique", OTF + "C059-Italic.otf", "3" },
        };
        for (int i = 0; i < cases.length; i++) {
            rec = fc.getFontRecord(cases[i][0], Integer.parseInt(cases[i][1]), cases[i][2], "normal");
            m = rec.getMetric();
            Font font = Font.createFont(Font.TRUETYPE_FONT, new File(cases[i][3]));
            assertEquals(font.getPSName(), m.fontName);
            assertEquals(Integer.parseInt(cases[i][4]), rec.datatype);
            float[] jdk = jdkMetrics(cases[i][3]);
            assertEquals(m.fontName, jdk[0], m.ucm('A').wx, 0.01);
            assertEquals(m.fontName, jdk[1], m.ucm('V').wx, 0.01);
            // This check requires that the pair really kerns in the file, so the next comparison
            // cannot pass with a zero that the catalogue never read.
            assertTrue(m.fontName, jdk[2] < 0);
            assertEquals(m.fontName, jdk[2], m.kern('A', 'V').X, 0.01);
        }
        // glyphs of the CFF font are named as in its charset, for the one-byte encodings
        assertEquals("Aacute", fc.getFontRecord("Serif", 400, "normal", "normal").getMetric().ucm('\u00C1').n);
        rec = fc.getFontRecord("Serif", 400, "normal", "small-caps");
        assertTrue(rec.makeSmallCaps);
        assertEquals(0.7, rec.smallCapSizeRatio, 0);
        // No messages may have been reported while loading any of these fonts.
        assertEquals("", eh.text.toString());

        // the default catalogue, when no configuration is named, and the sample configuration
        assertEquals("NimbusSans-Regular", new FontCatalog(new DefaultErrorHandler()).getFontRecord("Helvetica", 400, "normal", "normal").getMetric().fontName);
        // target/distr/xep.xml is the sample configuration as built into the distribution.
        fc = new FontCatalog(new URLSpec(new File("target/distr/xep.xml").toURI().toString()), new URLCache(eh), eh);
        // findAll returns a list of matches, and only its first record is checked.
        assertEquals("NimbusRoman-BoldItalic", ((FontRecord) fc.findAll("serif", 700, "italic", "normal", "en", null).car()).getMetric().fontName);
        assertEquals("DejaVuSans-Bold", fc.getFontRecord("DejaVu Sans", 700, "normal", "normal").getMetric().fontName);
        rec = fc.getFontRecord("C059", 400, "normal", "normal");
        assertTrue(rec.getMetric().isCFF);
        assertEquals(FontRecord.OPENTYPE_CFF, rec.datatype);
        assertEquals("", eh.text.toString());
    }

    /** Text to codes as a one-byte output font takes them: a U28 that records what it flushes. */
    static class Codes extends U28 {
        StringBuffer out = new StringBuffer();
        Codes(FontCatalog fc) { super(fc); }
        protected void flushTextBuffer() {
            // Nothing is recorded for an empty buffer. Otherwise the font's encoding index and
            // each code in hex are appended, and the buffer is emptied.
            if (itxt == 0) return;
            out.append(fontEncoding).append(':');
            for (int i = 0; i < itxt; i++) out.append(Integer.toHexString(txt[i])).append(' ');
            itxt = 0;
        }
        /**
         * Both overrides force the one-byte path, whatever the font record says.
         */
        protected boolean isOneByteText(FontRecord frec) { return true; }
        protected boolean isProcessAsUnicode(FontRecord frec) { return false; }
    }

    public void testOneByteEncodings() throws Exception {
        FontCatalog fc = catalog(FAMILIES, new Messages());
        Codes u = new Codes(fc);
        // embedded: a custom encoding, Latin-1 codes first, then a new encoding for the rest
        u.selectFont("Sans", 400, "normal", "normal");
        u.processText("A\u00C1\u20AC");
        assertEquals("0:41 c1 1:0 ", u.out.toString());
        // not embedded: WinAnsi; a character it lacks becomes a space and is flagged
        u.out.setLength(0);
        u.selectFont("DejaVu", 400, "normal", "normal");
        u.processText("\u20AC\u03A9");
        // In WinAnsi the euro sign is 0x80. Omega has no code, so it becomes 0x20 and the font is
        // marked as having unmapped characters.
        assertEquals("0:80 20 ", u.out.toString());
        assertTrue(u.curFont.hasUnmappedChars);
        // PDF's MacRomanEncoding has the currency sign at 0xDB and no L with stroke
        u.out.setLength(0);
        u.selectFont("Roman Sans", 400, "normal", "normal");
        u.processText("\u00A4\u00E9\u0141");
        // The currency sign maps to 0xDB and e acute to 0x8E. L with stroke is not in MacRoman, so
        // it starts encoding 1 at code 0.
        assertEquals("0:db 8e 1:0 ", u.out.toString());
    }

    public void testNotAFontGivesTheFontError() throws Exception {
        File junk = File.createTempFile("junk", ".ttf");
        junk.deleteOnExit();
        FileWriter w = new FileWriter(junk);
        // A plain text file serves as both the TrueType and the AFM data, so each reader meets
        // data it cannot parse.
        w.write("StartFontMetric is not here; this is text\n");
        w.close();
        Messages eh = new Messages();
        FontCatalog fc = catalog(FAMILIES
            + "<font-family name='Junk TT'><font><font-data ttf='" + junk.toURI() + "'/></font></font-family>"
            + "<font-family name='Junk AFM'><font><font-data afm='" + junk.toURI() + "'/></font></font-family>", eh);
        String[] families = { "Junk TT", "Junk AFM" };
        for (int i = 0; i < families.length; i++) {
            try {
                fc.getFontRecord(families[i], 400, "normal", "normal").getMetric();
                fail(families[i]);
            } catch (BadFontDataException e) {
                // The exception message must name the family whose data failed, so the faulty
                // configuration entry can be found.
                assertTrue(e.getMessage(), e.getMessage().indexOf(families[i]) != -1);
            }
        }
        // Each reader also reports its own message through the error handler.
        assertTrue(eh.text.toString(), eh.text.indexOf("Not a TrueType or OpenType font") != -1);
        assertTrue(eh.text.toString(), eh.text.indexOf("Not an AFM file") != -1);
    }
}
