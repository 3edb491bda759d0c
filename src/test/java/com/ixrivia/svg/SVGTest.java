/*
 * Reads SVG through the image factory and checks the graphic tree it builds: the viewport and
 * viewBox matrices, the CSS cascade for fill and stroke, transforms, path segments, and a use
 * reference. It also checks the attribute value parsers on their own, where every user unit
 * becomes 0.6 points, and their errors on bad input. The last test parses twice, once for each
 * type value, and expects the same result: a clip path whose transform fails is dropped, and text
 * splits into font runs.
 */
package com.ixrivia.svg;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.graphics.SvgLevelParams;
import com.ixrivia.graphics.VectorImage;
import com.ixrivia.graphics.vector.GraphicGroup;
import com.ixrivia.graphics.vector.ImageTree;
import com.ixrivia.graphics.vector.OpaqueColor;
import com.ixrivia.graphics.vector.Path;
import com.ixrivia.graphics.vector.Subpath;
import com.ixrivia.graphics.vector.Text;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.Enumeration;

import junit.framework.TestCase;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * An SVG image read through the image factory into a graphic tree, and the attribute values it
 * rests on. Lengths are in points, 0.6 to a user unit.
 */
public class SVGTest extends TestCase {

    /**
     * Each cascade source gives the rect a different fill (the !important class rule red, the
     * style attribute lime, the fill attribute yellow), so the asserted colour shows which source
     * wins; stroke-width likewise comes from .thick (4) and the style attribute (2).
     */
    private static final String SVG =
        "<svg xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'"
        + " width='200' height='100' viewBox='0 0 400 200'>"
        + "<style type='text/css'>"
        + "  rect.warn { fill: #ff0000 !important; stroke: blue }"
        + "  g#grp path { fill: rgb(0, 50%, 0) }"
        + "  .thick { stroke-width: 4 }"
        + "</style>"
        + "<defs><circle id='dot' r='5' fill='navy'/></defs>"
        + "<rect class='warn thick' x='10' y='10' width='100' height='50' fill='yellow' style='fill: lime; stroke-width: 2'/>"
        + "<g id='grp' transform='translate(50,20) rotate(90)'>"
        + "<path d='M0 0 L 10 10 20 0 h 5 z' stroke='black' style='stroke-dasharray: 2,1'/>"
        + "</g>"
        + "<use xlink:href='#dot' x='300' y='100'/>"
        + "</svg>";

    /**
     * The cast fails unless paint is an RGB colour; components are fractions from 0 to 1, compared
     * within 1e-3.
     */
    private static void assertRGB(double r, double g, double b, Object paint) {
        OpaqueColor.RGB c = (OpaqueColor.RGB) paint;
        assertEquals(r, c.r, 1e-3);
        assertEquals(g, c.g, 1e-3);
        assertEquals(b, c.b, 1e-3);
    }

    private static void assertValues(double[] expected, double[] actual) {
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], actual[i], 1e-9);
    }

    private static void assertMatrix(double[] expected, GraphicGroup g) {
        assertValues(expected, g.matrix);
    }

    public void testGraphicTree() throws Exception {
        File f = File.createTempFile("image", ".svg");
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        out.write(SVG.getBytes("UTF-8"));
        out.close();
        ErrorHandler eh = new DefaultErrorHandler();
        URLCache cache = new URLCache(eh);
        ImageFactory factory = new ImageFactory(new FontCatalog(cache, eh), cache, eh);
        // 200 by 100 user units at 0.6 points each give 120 by 60.
        VectorImage image = (VectorImage) factory.makeImage(new URLSpec(f.getPath()), "image/svg+xml");
        assertEquals(120.0, image.width, 1e-9);
        assertEquals(60.0, image.height, 1e-9);
        assertTrue(image.supportsVectorRendering);

        ImageTree tree = image.getImageTree();
        GraphicGroup root = (GraphicGroup) tree.root;
        // y flipped, the origin at the top left corner; clipped to the viewport
        assertMatrix(new double[] { 1, 0, 0, -1, 0, 60 }, root);
        assertNotNull(root.clippath);
        // the viewBox, twice the viewport
        GraphicGroup view = (GraphicGroup) root.children.last();
        // A viewBox of 400 by 200 in a 200 by 100 viewport scales by 200 / 400 = 0.5.
        assertMatrix(new double[] { 0.5, 0, 0, 0.5, 0, 0 }, view);
        Object[] children = new Object[view.children.length()];
        int n = 0;
        for (Enumeration e = view.children.elements(); e.hasMoreElements(); )
            children[n++] = e.nextElement();
        // defs (left empty), rect, g, use
        assertEquals(4, n);
        // The circle under defs is only reached through use, so the defs group stays empty.
        assertEquals(0, ((GraphicGroup) children[0]).children.length());

        Path rect = (Path) children[1];
        assertRGB(1, 0, 0, rect.fill);                  // !important rule over style attribute
        assertRGB(0, 0, 1, rect.stroke.paint);
        // The style attribute's 2 beats the class rule's 4: 2 * 0.6 = 1.2.
        assertEquals(1.2, rect.stroke.thickness, 1e-9); // style attribute over rule
        // The rect's x of 10 gives 10 * 0.6 = 6.
        assertEquals(6.0, ((Subpath) rect.subs.car()).startX, 1e-9);

        GraphicGroup grp = (GraphicGroup) children[2];
        // rotate(90) gives cos 0, sin 1; translate(50,20) in points is (30, 12).
        assertMatrix(new double[] { 0, 1, -1, 0, 30, 12 }, grp);
        Path path = (Path) grp.children.car();
        // 50% of 255 is 127.5, which the expected value takes as 128.
        assertRGB(0, 128 / 255.0, 0, path.fill);
        assertRGB(0, 0, 0, path.stroke.paint);
        // The dash lengths 2 and 1 become 1.2 and 0.6 points.
        assertValues(new double[] { 1.2, 0.6 }, path.stroke.dashArray);
        Subpath sub = (Subpath) path.subs.car();
        assertTrue(sub.closed);
        // "L 10 10 20 0" holds two line segments and h 5 makes the third; the closing z adds no
        // segment and only sets closed.
        assertEquals(3, sub.segs.length());
        Subpath.Segment second = (Subpath.Segment) sub.segs.cdr().car();
        assertEquals(6.0, second.xbeg, 1e-9);
        assertEquals(12.0, second.xend, 1e-9);
        // The second segment runs from (10,10) to (20,0); 20 * 0.6 = 12, and y 0 stays 0.
        assertEquals(0.0, second.yend, 1e-9);

        GraphicGroup use = (GraphicGroup) children[3];
        // The use element's x = 300 and y = 100 become a translation of 180 and 60 points.
        assertMatrix(new double[] { 1, 0, 0, 1, 180, 60 }, use);
        // The referenced circle's navy fill is (0, 0, 128/255).
        assertRGB(0, 0, 128 / 255.0, ((Path) use.children.car()).fill);
    }

    public void testAttributeValues() throws Exception {
        // The pair after M becomes an absolute L, and each pair after l another relative l, giving
        // the command string "MLllAz".
        SVGAttrValue.PathData d = new SVGAttrValue.PathData("M1 2 3 4 l5 6 7 8 A 1 2 30 1 0 9 9 z");
        String commands = "";
        for (Enumeration e = d.chunks.elements(); e.hasMoreElements(); ) {
            SVGAttrValue.PathData.Chunk c = (SVGAttrValue.PathData.Chunk) e.nextElement();
            commands += c.command;
            if (c.command == 'A')
                assertValues(new double[] { 0.6, 1.2, Math.PI / 6, 1, 0, 5.4, 5.4 }, c.params);
        }
        assertEquals("MLllAz", commands);

        // A comma or white space may separate transforms.
        SVGAttrValue.TransformList t = new SVGAttrValue.TransformList("rotate(90) scale(2), translate(10)");
        assertValues(new double[] { Math.PI / 2, 0, 0 }, ((SVGAttrValue.TransformList.Transform) t.transforms.car()).params);
        assertValues(new double[] { 2, 2 }, ((SVGAttrValue.TransformList.Transform) t.transforms.cdr().car()).params);
        // translate(10) gets a ty of 0, and tx becomes 10 * 0.6 = 6.
        assertValues(new double[] { 6, 0 }, ((SVGAttrValue.TransformList.Transform) t.transforms.last()).params);

        // One inch is 72 points, so 2in gives 144.
        assertEquals(144.0, new SVGAttrValue.Length("2in").len, 1e-9);
        assertEquals(3, new SVGAttrValue.Length("50%").base);
        assertEquals(1, new SVGAttrValue.Length("1.5em").base);
        // 100 grads are a quarter turn, pi/2 radians.
        assertEquals(Math.PI / 2, new SVGAttrValue.Angle("100grad").angle, 1e-12);

        // A moveto with one coordinate, a lineto with none, and an unknown command letter each
        // throw SVGParseException.
        String[] bad = { "M 1", "M 1 2 L", "M 1 2 X 3" };
        for (int i = 0; i < bad.length; i++) {
            try {
                new SVGAttrValue.PathData(bad[i]);
                fail(bad[i]);
            } catch (SVGParseException e) {
            }
        }
        try {
            new SVGAttrValue.TransformList("skewX(1, 2)");
            fail("skewX with two parameters");
        } catch (SVGParseException e) {
        }
        try {
            new SVGAttrValue.Length("3 furlongs");
            fail("length with a space");
        } catch (SVGParseException e) {
        }
    }

    public void testTextRunsAndFailedClipPath() throws Exception {
        // The clip path's transform "bogus(1)" cannot be parsed, so the clip path is left out of
        // the tree; the text holds a private-use character and a chess king between letters, to
        // test font fallback.
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='50'>"
            + "<clipPath id='c' transform='bogus(1)'><rect width='5' height='5'/></clipPath>"
            + "<svg x='10'><rect width='10' height='10'/></svg>"
            + "<text x='0' y='20' font-family='Helvetica, DejaVu Sans'>H&#xE000;H&#x2654;</text>"
            + "</svg>";
        ErrorHandler eh = new DefaultErrorHandler();
        URLCache cache = new URLCache(eh);
        FontCatalog fonts = new FontCatalog(cache, eh);
        Parser parser = new Parser(new ImageFactory(fonts, cache, eh), fonts, eh);
        for (int type = 0; type < 2; type++) {
            ImageTree tree = parser.parse(XMLReaderFactory.createXMLReader(), new InputSource(new StringReader(svg)),
                null, type, new SvgLevelParams(1, 1), 0, 0);
            GraphicGroup root = (GraphicGroup) tree.root;
            // the nested svg after the failed clip path, then the text
            assertEquals(2, root.children.length());
            // The nested svg becomes the first group, and its rect is a Path inside it.
            assertTrue(((GraphicGroup) root.children.car()).children.car() instanceof Path);
            // one run a font, and a new run after the character no font has
            String runs = "";
            for (Enumeration e = ((GraphicGroup) root.children.last()).children.elements(); e.hasMoreElements(); ) {
                Text t = (Text) e.nextElement();
                runs += t.value + " " + t.font.family + ";";
            }
            // The private-use character is not in any text run; the run ends at it, so the second
            // H starts a new Helvetica run, and the chess king comes from the second family in the
            // list.
            assertEquals("H Helvetica;H Helvetica;\u2654 DejaVu Sans;", runs);
        }
    }
}
