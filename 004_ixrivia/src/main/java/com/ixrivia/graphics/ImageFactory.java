/*
 * Maps MIME types to Image subclasses and builds parsed images from URLs. The constructor reads an
 * XML configuration through the nested SAX handler Config, which fills the type-to-class and
 * namespace tables, and then initializes Magic. makeImage checks the per-source image cache and
 * settles the MIME type from the caller, the URLCache or content sniffing. It then instantiates
 * the matching class, gives it this factory, its source and its type, parses it and caches the
 * result. The font catalog, URL cache and error handler are shared by every image the factory
 * creates.
 */
package com.ixrivia.graphics;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.sax.InputSource;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.MIMEType;
import com.ixrivia.util.MIMETypeParseException;
import com.ixrivia.util.Magic;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;
import com.ixrivia.util.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A repository for all the formats supported by the package.
 */

public class ImageFactory {
    /**
     * Keyed by MIMEType patterns from the configuration; values are Image subclasses already
     * checked by registerImageClass.
     */
    private Hashtable imageClasses = new Hashtable();
    /**
     * Maps a namespace URI string to a MIMEType; filled by Config.registerNamespace.
     */
    private Hashtable namespaces = new Hashtable();
    public final ErrorHandler errHandler;
    public final FontCatalog fontCatalog;
    public final URLCache cache;
    /**
     * Keyed by makeCacheKey strings; fromCache, toCache and clearCache lock this table around each
     * access.
     */
    protected Hashtable imageCache = new Hashtable();

    /*
     * Parse the configuration file and initialize parsers for supported image types.
     */
    public ImageFactory(FontCatalog fc, URLCache uc, ErrorHandler eh) {
        fontCatalog = fc;
        cache = uc;
        errHandler = eh;

        // A non-null property replaces the bundled configuration resource entirely, and its value
        // is handed to InputSource as is.
        String formats = User.getProperty("com.ixrivia.graphics.formats");
        if (formats == null) {
            formats = "resource:com/ixrivia/graphics/formats.xml";
        }

        try {
            XMLReader xmlreader = XMLReaderFactory.createXMLReader();
            xmlreader.setContentHandler(new Config(this));
            xmlreader.parse(new InputSource(formats));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("error initializing ImageFactory:" + e.toString());
        }

        // Runs after the configuration is read, on every construction; makeImage calls Magic.MIME
        // when neither the caller nor the URLCache supplies a type.
        Magic.init();
    }

    /*
     * Add an image parser class to the hash database
     * (a class for an Image subclass able to parse a particular image format
     * must be registered here).
     */
    private void registerImageClass(MIMEType mimetype, Class imgclass)
        throws InvalidImageClassException {

        // Rejects classes that are neither Image nor a subclass, so makeImage can cast newInstance
        // results to Image.
        if (!Image.class.isAssignableFrom(imgclass))
            throw new InvalidImageClassException(imgclass);
        imageClasses.put(mimetype, imgclass);
    }

    private Class getImageClass(MIMEType mimetype) {
        // Linear scan: the requested type is tested with matches against each registered key, and
        // the first hit in the table's enumeration order wins.
        for (Enumeration e = imageClasses.keys(); e.hasMoreElements(); ) {
            MIMEType key = (MIMEType)e.nextElement();
            if (mimetype.matches(key))
                return (Class)imageClasses.get(key);
        }
        // A null result means no registration matches; makeImage turns that into
        // UnregisteredMIMETypeException.
        return null;
    }

    protected Image fromCache(URLSpec src) {
        synchronized (imageCache) {
            return (Image)imageCache.get(makeCacheKey(src));
        }
    }

    protected void toCache(URLSpec src, Image img) {
        synchronized (imageCache) {
            imageCache.put(makeCacheKey(src), img);
        }
    }

    public void clearCache() {
        synchronized (imageCache) {
            imageCache.clear();
        }
    }

    private static final String makeCacheKey(URLSpec url) {
        // The base URL and the separator are prefixed to the URL text, so identical relative text
        // under two different bases gives two cache entries; with no base the plain URL string is
        // the key.
        if (url.scheme == 1) {
            // for this scheme the key also includes the base URL
            URLSpec base = url.getBase();
            if (base != null)
                return base.toString() + " <!&!> " + url.toString();
        }
        return url.toString();
    }

    /**
     * Return an image with the specified source.
     * The factory finds the parser that is suitable for the given image format and
     * invokes it. The MIME type of the image is taken from the URL cache or,
     * failing that, detected from the image data.
     */
    public Image makeImage(URLSpec src) throws IOException, ImageFormatException, UnregisteredMIMETypeException {
        // Delegates with a null type, so a cached image for src is returned without any type
        // check.
        return makeImage(src, null);
    }

    /**
     * Return an image with the specified MIME type.
     * The factory finds the parser that is suitable for the given image format and
     * invokes it. If the MIME type is null, the method takes it from the URL cache or,
     * failing that, detects it from the image data.
     * If no parser is registered for the MIME type, the method throws an UnregisteredMIMETypeException.
     */
    public Image makeImage(URLSpec src, String mimestring) throws IOException, ImageFormatException, UnregisteredMIMETypeException {
        // Looked up before the type is known; when the caller supplies a type, a hit is reused
        // only after the type comparison below.
        Image img = fromCache(src);
        if (mimestring == null) {
            if (img != null)
                return img;
            SeekableInput imgdata;
            // Reached only on a cache miss with no caller type; the URLCache answer takes
            // precedence over sniffing the data.
            mimestring = cache.getContentType(src, errHandler); // determine mime type according to URLCache
            if (mimestring == null) {
                // try to find out the mime type on our own
                imgdata = openSeekableStream(src);
                try {
                    // Magic sees both the URL text and the seekable data; an unknown type becomes
                    // ImageFormatException, and the stream is closed either way.
                    mimestring = Magic.MIME(src.toString(), imgdata);
                } catch (Magic.UnknownMIMETypeException me) {
                    throw new ImageFormatException(me.toString());
                } finally {
                    imgdata.close();
                }
            }
        }

        MIMEType mimetype = null;
        try {
            mimetype = new MIMEType(mimestring);
        } catch (MIMETypeParseException e) {
            // A type string that does not parse is reported as unregistered and carries the
            // parser's message.
            throw new UnregisteredMIMETypeException(mimestring, e.getMessage());
        }

        // The cached image's mimetype field holds the MIMEType.toString form stored below, so the
        // comparison uses the same form; on a mismatch a fresh image is built and replaces the
        // cache entry.
        if (img != null && img.mimetype.equals(mimetype.toString()))
            return img;

        // try to find a normal renderable image class for this MIME type
        Class imgClass = getImageClass(mimetype);
        if (imgClass != null) {
            // found it, instantiate
            try {
                // Requires an accessible no-argument constructor, as JPEGImage provides;
                // reflection failures print a trace and become unchecked exceptions.
                img = (Image)imgClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
        } else {
            throw new UnregisteredMIMETypeException(mimestring);
        }

        // These fields are set before parse runs; JPEGImage.parse, for one, opens its data during
        // parsing and uses mimetype in its error messages.
        img.factory = this;
        img.source = src;
        img.mimetype = mimetype.toString();
        img.parse();

        // Reached only when parse returns normally, so a failed parse leaves any earlier entry for
        // src in place.
        toCache(src, img);

        return img;
    }

    /**
     * Both stream openers pass the factory's error handler through to the URLCache.
     */
    protected InputStream openStream(URLSpec src) throws IOException {
        return cache.openStream(src, errHandler);
    }

    protected SeekableInput openSeekableStream(URLSpec src) throws IOException {
        return cache.openSeekableStream(src, errHandler);
    }

    public static void main(String[] args) throws Exception {
        ErrorHandler eh = new DefaultErrorHandler();
        URLCache uch = new URLCache(eh);
        ImageFactory factory = new ImageFactory(new FontCatalog(uch, eh), uch, eh);
        // Expects exactly the image URL and a MIME type; because a type is given, sniffing is
        // skipped.
        if (args.length == 2) {
            System.out.println(factory.makeImage(new URLSpec(args[0]), args[1]));
        } else {
            System.err.println("Usage: com.ixrivia.graphics.ImageFactory " +
                               " <image file name> <mime-type>");
        }
    }

    /**
     * SAX handler run once by the constructor; each malformed descriptor is reported and skipped
     * without stopping the rest of the file.
     */
    private static class Config extends DefaultHandler {
        private static final String NSURI = "http://www.ixrivia.com/graphics/formats";
        private final ImageFactory factory;

        private Config(ImageFactory factory) {
            this.factory = factory;
        }

        public void startElement(String uri, String name,
                                 String qname,
                                 Attributes attrs) {
            // Handles elements with no namespace or the formats namespace; all other elements are
            // ignored.
            if ("".equals(uri) || NSURI.equals(uri)) {
                if ("format".equals(name)) {
                    // populate the mime type - parser database
                    registerFormat(attrs);
                } else if ("namespace".equals(name)) {
                    registerNamespace(attrs);
                }
            }
        }

        private void registerFormat(Attributes attrs) {
            String mimetype = attrs.getValue("mime-type");
            if (mimetype == null) {
                printError("'format' descriptor has no 'mime-type' attribute.");
                return;
            }
            // The attribute may list several whitespace-separated types that all bind to one
            // parser class; for example, "image/jpeg image/pjpeg" gives two registrations.
            StringTokenizer st = new StringTokenizer(mimetype);
            if (!st.hasMoreTokens()) {
                printError("'format' descriptor has an empty 'mime-type' attribute.");
                return;
            }

            String parser = attrs.getValue("parser");
            if (parser == null) {
                printError("'format' descriptor for MIME type '" + mimetype + "' has no 'parser' attribute.");
                return;
            }
            Class imgclass = null;
            try {
                // The class is loaded once per descriptor before any token is registered, so a
                // missing class registers nothing.
                imgclass = Class.forName(parser.trim());
            } catch (ClassNotFoundException cnfe) {
                printError("cannot find image parser class " + parser.trim() + " for MIME type '" + mimetype +"'");
                return;
            }

            while (st.hasMoreTokens()) {
                String typename = st.nextToken();
                MIMEType mime = null;
                try {
                    mime = new MIMEType(typename);
                } catch (MIMETypeParseException mtpe) {
                    printError("invalid MIME type specifier '" + typename + "': " + mtpe.getMessage());
                    // An unparsable token is skipped, and later tokens still register.
                    continue;
                }

                try {
                    factory.registerImageClass(mime, imgclass);
                } catch (InvalidImageClassException iice) {
                    printError("invalid image parser class " + imgclass.getName() + " for MIME type '" + mimetype + "'");
                    // Every token shares one class, so a class rejected for one token would be
                    // rejected for all; returning stops further attempts.
                    return;
                }
            }
        }

        private void registerNamespace(Attributes attrs) {
            String uri = attrs.getValue("uri");
            if (uri == null) {
                printError("'namespace' descriptor has no 'uri' attribute.");
                return;
            }
            String mimetype = attrs.getValue("mime-type");
            if (mimetype == null) {
                printError("'namespace' descriptor has no 'mime-type' attribute.");
                return;
            }
            if (mimetype.trim().length() == 0) {
                printError("'namespace' descriptor has an empty 'mime-type' attribute.");
                return;
            }

            MIMEType mime = null;
            try {
                mime = new MIMEType(mimetype);
            } catch (MIMETypeParseException mtpe) {
                printError("invalid MIME type specifier '" + mimetype + "': " + mtpe.getMessage());
                return;
            }
            // A repeated URI overwrites the earlier mapping.
            factory.namespaces.put(uri, mime);
        }

        private void printError(String msg) {
            // Without an error handler, configuration problems are dropped silently.
            if (factory.errHandler != null)
                factory.errHandler.error("Error in image factory configuration file: " + msg);
        }

    }

}
