package com.ixrivia.graphics;

import com.ixrivia.svg.SVGAttrValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import org.xml.sax.helpers.AttributesImpl;

/** Barcodes drawn as SVG for the program's own SVG reader. */
public class BarcodeZXingTest extends TestCase {

    /** A 13-digit EAN prints its first digit left of the bars, which move right by 3.63 mm. */
    public void testEAN13LeadingDigit() throws Exception {
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", "type", "type", "CDATA", "EAN_13");
        atts.addAttribute("", "data", "data", "CDATA", "4006381333931");
        Matcher m = Pattern.compile("transform=\"([^\"]*)\"").matcher(BarcodeZXing.generateBarcodeSVG(atts));
        assertTrue(m.find());
        SVGAttrValue.TransformList t = new SVGAttrValue.TransformList(m.group(1));
        assertEquals(3.63 * 72 / 25.4, ((SVGAttrValue.TransformList.Transform) t.transforms.car()).params[0], 0.01);
    }
}
