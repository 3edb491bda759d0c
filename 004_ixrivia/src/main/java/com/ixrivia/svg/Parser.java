package com.ixrivia.svg;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.fonts.FontConfigurationException;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.graphics.SvgLevelParams;
import com.ixrivia.graphics.VectorImage;
import com.ixrivia.graphics.vector.ImageTree;
import com.ixrivia.sax.InputSource;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.sax.XPP;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;
import com.ixrivia.util.User;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Parses an SVG document into a graphic tree structure.
 * @see com.ixrivia.sax.XMLReaderFactory
 * @see com.ixrivia.sax.InputSource
 * @see com.ixrivia.util.URLSpec
 */

public class Parser {

    /**
     * Shared by all parse calls. Each call replaces its XMLReader with a new filter.
     */
    private XPP xpp;

    /**
     * Used only when the com.ixrivia.svg.preprocessor property is unset.
     */
    private static final String DEFAULT_STYLESHEET =
        "resource:com/ixrivia/svg/preprocessor.xsl";

    private final ImageFactory imageFactory;
    private final FontCatalog fontCatalog;
    private final ErrorHandler errHandler;

    /**
     * Creates an instance of the SVG parser. Will use the default
     * settings for the system and a <code>DefaultErrorHandler</code>.
     * Will create the file cache and font catalog.
     * @throws IOException if a file could not be read
     * @throws SAXException if a catastrophic parse error occurred
     * @throws FontConfigurationException if the font catalog configuration
     * is incorrect
     */

    protected Parser()
    throws IOException, SAXException, FontConfigurationException {
        // The URL cache gets its own DefaultErrorHandler instance, separate from the one passed on
        // to the font catalog and parser.
        this(
            new URLCache(new DefaultErrorHandler()),
            new DefaultErrorHandler()
        );
    }

    /**
     * Builds the font catalog from the cache, then the image factory. Both share the same cache
     * and handler.
     */
    private Parser(URLCache uch, ErrorHandler eh)
    throws IOException, SAXException, FontConfigurationException {
        this(new FontCatalog(uch,eh),uch,eh);
    }

    private Parser(FontCatalog fc, URLCache uch, ErrorHandler eh)
    throws IOException, SAXException {
        this(new ImageFactory(fc,uch,eh),fc,eh);
    }

    /**
     * Creates an instance of parser that will use the given
     * <code>ImageFactory</code> and <code>FontCatalog</code>.
     * @param imf the image factory instance to use
     * @param fc the font catalog instance to use
     * @param eh the error handler for errors, warnings, notes
     * @throws IOException if a file could not be read
     * @throws SAXException if a catastrophic parse error occurred
     */

    public Parser(ImageFactory imf, FontCatalog fc, ErrorHandler eh)
    throws IOException, SAXException {
        imageFactory = imf;
        fontCatalog = fc;
        errHandler = eh;
        String stylesheet = User.getProperty("com.ixrivia.svg.preprocessor");
        if(stylesheet==null) stylesheet = DEFAULT_STYLESHEET;
        xpp = new XPP(
            XMLReaderFactory.createXMLReader(),
            new InputSource(stylesheet)
        );

    }

    /**
     * Defines a specific error handler in the underlying SAX parser.
     * @param eh the SAX error handler
     */

    public void setErrorHandler(org.xml.sax.ErrorHandler eh) {
        xpp.setErrorHandler(eh);
    }

    /**
     * @param reader the initialized XML parser
     * @param src the wrapped InputStream associated with the URL
     * @param baseURL the base input source URL
     * @param imageType the image type selecting the parser handler
     * @param usingSvgLevelParams the svg profile parameters to use
     * @param width the width of the viewport (transitional)
     * @param height the height of the viewport (transitional)
     * @return an SVG GraphicTree object
     * @throws IOException if a file could not be read
     * @throws SAXException if a catastrophic parse error occurred
     */

    public ImageTree parse(
        XMLReader reader,
        org.xml.sax.InputSource src,
        URLSpec baseURL, int imageType,
        SvgLevelParams usingSvgLevelParams,
        double width,
        double height
    ) throws IOException, SAXException {
        // A fresh handler per call, so no tree state carries over between documents.
        ParserHandlerFactory factory = new ParserHandlerFactory();
        ParserHandler svghandler =
            factory.createParserHandler(imageType, usingSvgLevelParams, width, height);
        svghandler.setBaseURL(baseURL);
        // the filter substitutes an empty document for files
        // that cannot be retrieved
        xpp.setXMLReader(new FNFilter(this, reader));
        xpp.parse(src,svghandler);
        // A handler that built no tree, or a tree without a root, is treated as misconfiguration,
        // not bad input.
        if(svghandler.tree==null||svghandler.tree.root==null) {
            throw new SVGParseException(
                "Internal error: SVG parser misconfigured"
            );
        }
        return svghandler.tree;
    }

    /**
     * Parses a local SVG file and dumps the resulting graphic tree
     * to a file. If no output file name is given, .ps is appended
     * to the input file name.
     * <blockquote><code><pre>
     * java com.ixrivia.svg.Parser
     * &lt;input file name&gt; [&lt;output file name&gt;]
     * </pre></code></blockquote>
     */

    public static void main(String[] args) throws Exception {
        String outfile = null;
        if(args.length==1) {
            // With one argument, the output name is the input name plus ".ps".
            outfile = args[0] + ".ps";
            System.out.println("Dumping graphic tree to " + outfile);
        } else if(args.length==2) {
            outfile = args[1];
        } else {
            System.out.println(
                "Usage: com.ixrivia.svg.Parser "+
                "<input file name> [<output file name>]"
            );
            // The usage message exits with status 0.
            System.exit(0);
        }
        URLSpec source = new URLSpec(args[0]);
        Parser parser = new Parser();
        // default image type
        ImageTree tree = parser.parse(
            XMLReaderFactory.createXMLReader(),
            new InputSource(source),source,
            VectorImage.IMAGE_TYPE_DEFAULT,
            new SvgLevelParams(0, 0), 0.0, 0.0
        );
        PrintStream out = new PrintStream(new FileOutputStream(outfile));
        try {
            tree.dump(out,"");
        } finally {
            out.close();
        }
    }

    /**
     * Turns an IOException during retrieval into a reported error plus an empty "<void/>"
     * document, so parsing goes on. A SAXException still propagates. With no error handler, the
     * skip is silent.
     */
    static class FNFilter extends XMLFilterImpl {

        private final Parser parser;

        public FNFilter(Parser parser, XMLReader reader) {
            super(reader);
            this.parser = parser;
        }

        public void parse(org.xml.sax.InputSource input)
        throws SAXException, IOException {
            try {
                super.parse(input);
            } catch(IOException ioe) {
                if(parser.errHandler!=null) {
                    parser.errHandler.error(
                        "File could not be retrieved from "+
                        input.getSystemId()+"; skipped"
                    );
                }
                // feed in an empty document
                super.parse(new org.xml.sax.InputSource(new StringReader("<void/>")));
            }
        }

        public void parse(String systemId)
        throws SAXException, IOException {
            try {
                super.parse(systemId);
            } catch(IOException ioe) {
                if(parser.errHandler!=null) {
                    parser.errHandler.error(
                        "File could not be retrieved from "+
                        systemId+"; skipped"
                    );
                }
                // feed in an empty document
                super.parse(new org.xml.sax.InputSource(new StringReader("<void/>")));
            }
        }
    }

    /**
     * Inner, non-static class so it can reach the parser's factory, catalog and handler. Only the
     * AFP image type receives the SVG level parameters.
     */
    class ParserHandlerFactory {
        public  ParserHandler createParserHandler(
            int imageType,
            SvgLevelParams usingSvgLevelParams,
            double width,
            double height
        ) {
            ParserHandler parserHandler = null;
            if (imageType == VectorImage.IMAGE_TYPE_SVG_AFP) {
                parserHandler = new AfpSvgParserHandler(
                    imageFactory,
                    fontCatalog,
                    errHandler,
                    usingSvgLevelParams, width, height
                );
            }
            else {
                parserHandler = new SVGParserHandler(
                    imageFactory,
                    fontCatalog,
                    errHandler,
                    width, height
                );
            }
            return parserHandler;
        }
    }
}
