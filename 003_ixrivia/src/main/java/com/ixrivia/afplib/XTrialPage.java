package com.ixrivia.afplib;

import com.ixrivia.util.ErrorHandler;
import com.ixrivia.xep.cmp.ImageFactory;
import com.ixrivia.xep.gen.ErasedPage;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.Attr;

import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A page of the trial version that is blank but for the notice of the trial limitation: the
 * document's text, drawings and images on it are dropped. Fonts, transformations and clips are
 * still followed, so the next page goes on with the right state.
 */
public class XTrialPage extends XPage {
    /** true once the notice is on the page */
    private boolean erased = false;

    /**
     * @param generator the generator of the document. The notice is not sent through it, since
     * while this page is made its current page is still the previous one.
     */
    public XTrialPage(AFPDocument document, Attributes pageAttrs, String fontsCodePage, Session session,
            ErrorHandler logger, ContentHandler generator, Map afpFonts, Map afpFontForcedCodepages,
            ConfigManager configManager, ArrayList codePages) throws SAXException {
        super(document, pageAttrs, fontsCodePage, session, logger, afpFonts, afpFontForcedCodepages,
              configManager, codePages);
        ErasedPage.put(new Notice(), Util.parseLength(pageAttrs.getValue("width")),
                       Util.parseLength(pageAttrs.getValue("height")));
        erased = true;
    }

    /** Puts the notice's elements on this page. */
    private class Notice extends DefaultHandler {
        private Attr.Color color = Attr.Color.Grayscale.create(0.0);
        private int letterSpacing = 0;
        private int wordSpacing = 0;

        public void startElement(String uri, String localName, String qName, Attributes attrs) {
            if ("translate".equals(localName)) {
                setTranslation(attrs);
            } else if ("font".equals(localName)) {
                setTextStyle(attrs);
            } else if ("gray-color".equals(localName)) {
                color = Attr.Color.Grayscale.create(Double.parseDouble(attrs.getValue("gray")));
            } else if ("letter-spacing".equals(localName)) {
                letterSpacing = Util.parseLength(attrs.getValue("value"));
            } else if ("word-spacing".equals(localName)) {
                wordSpacing = Util.parseLength(attrs.getValue("value"));
            } else if ("text".equals(localName)) {
                addText(attrs, color, letterSpacing, wordSpacing);
            }
        }
    }

    public void addText(Attributes attrs, Attr.Color color, int letterSpacing, int wordSpacing) {
        if (!erased) {
            super.addText(attrs, color, letterSpacing, wordSpacing);
        }
    }

    public void addLine(Attributes attrs, Attr.Color color) {
    }

    public void addRectangle(Attributes attrs, Attr.Color color) {
    }

    public void addShadedRectangle(Attributes attrs, Attr.Color color) {
    }

    public void addPolygon() {
    }

    public void addGraphic(Attributes attrs, ImageFactory imageFactory, String afpObjectToken, boolean embed,
            String format, String srcOverride) {
    }
}
