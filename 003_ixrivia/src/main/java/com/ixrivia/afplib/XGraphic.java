/*
 * Holds one image placement on an AFP page: source, MIME type, scale, origin, rotation, size, clip
 * bounds and mapping option, plus IOCA and MO:DCA order writers bound to the page's AFP output.
 * writeToAFP is the entry point. It either writes the image inline through
 * embedBileveledObjectToMoDcaPStream or, when the document uses a resource library and an object
 * token exists, asks the document to embed and reference it. The inline writers take pixel data
 * from an XImage processor obtained through the document cache, may trim size and change
 * mappingOption, and then emit a fixed sequence of structured fields.
 */
package com.ixrivia.afplib;

import com.ixrivia.afplib.orders.IocaOrders;
import com.ixrivia.afplib.orders.ModcaOrders;
import com.ixrivia.graphics.Image;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.Attr;

import java.io.IOException;

public class XGraphic extends XYObject {

    // Mapping option values
    public static byte MO_POSITION = 0x00;
    public static byte MO_POSITION_AND_TRIM = 0x10;
    public static byte MO_SCALE_TO_FIT = 0x20;
    public static byte MO_CENTER_AND_TRIM = 0x30;
    public static byte MO_POINT_TO_PEL = 0x41;
    public static byte MO_POINT_TO_PEL_DOUBLE_DOT = 0x42;
    public static byte MO_REPLICATE_AND_TRIM = 0x50;
    public static byte MO_SCALE_TO_FILL = 0x60;

    protected AFPDocument document;
    protected XPage page;

    public String src;
    public String xmlbase;

    public String mimeType;
    public float scale_x = 1;
    public float scale_y = 1;

    public Point2D size;
    
    /**
     * The default (0,0) bounds disable trimming in the inline writers, which need clipTill.x or
     * clipFrom.y above zero; the first constructor replaces them, possibly with null, which also
     * skips trimming.
     */
    public Point2D clipFrom = new Point2D(0, 0);
    public Point2D clipTill = new Point2D(0, 0);

    /**
     * This is the default mapping; the inline writers switch to MO_POSITION_AND_TRIM when they cut
     * the size, and shading patterns copy the value from their image processor.
     */
    public byte mappingOption = MO_SCALE_TO_FIT;
    public String afpObjectToken = null;
    public boolean embedToResource = true;
    public Image image;

    private boolean isShadingPattern = false;
    private ConfigManager optionsManager;

    private IocaOrders orders;
    private ModcaOrders modcaOrders;

    /**
     * Create an image object
     */
    public XGraphic(
            AFPDocument document,
            Image imageSource,
            String src,
            String xmlbase,
            String mimeType,
            Point2D origin,
            float scale_x,
            float scale_y,
            Point2D size,
            int rotation,
            Point2D clipFrom,
            Point2D clipTill,
            String afpObjectToken,
            boolean embedToResource,
            ConfigManager optionsManager,
            Session session,
            XPage page) {
        // Origin and rotation go to XYObject; the order writers below are built from
        // page.getAFP(), so page must not be null.
        super(origin, rotation);
        this.document = document;
        this.image = imageSource;
        this.src = src;
        this.xmlbase = xmlbase;
        this.isShadingPattern = false;
        this.mimeType = mimeType;
        this.scale_x = scale_x;
        this.scale_y = scale_y;
        this.size = size;
        this.clipFrom = clipFrom;
        this.clipTill = clipTill;
        this.afpObjectToken = afpObjectToken;
        this.embedToResource = embedToResource;
        this.optionsManager = optionsManager;
        this.page = page;

        orders = new IocaOrders(page.getAFP(), session);
        modcaOrders = new ModcaOrders(page.getAFP(), session);
    }

    /**
     * Create an inline bilevel shading pattern graphic based on specified options.
     */
    public XGraphic(
            XPage page,
            Attr.Color color,
            Point2D origin,
            Point2D size,
            ConfigManager optionsManager,
            Session session) {
        super(origin, 0);
        this.page         = page;
        this.document     = page.getDocument();
        this.image        = null;
        this.src          = null;
        // A shading pattern has no image, a fixed TIFF MIME type, no object token and no resource
        // embedding, so writeToAFP takes the inline path for it unless those fields are changed
        // later; createImageProcessor also branches on this flag to build an
        // XBilevelShadingPattern.
        this.isShadingPattern = true;
        this.xmlbase      = null;

        this.color        = color;
        this.mimeType     = "image/tiff";
        this.scale_x      = 1;
        this.scale_y      = 1;
        this.size         = size;

        this.afpObjectToken = null;
        this.embedToResource = false;
        this.optionsManager = optionsManager;

        orders = new IocaOrders(page.getAFP(), session);
        modcaOrders = new ModcaOrders(page.getAFP(), session);
    }

    public final boolean isShadingPattern() {
        return isShadingPattern;
    }

    public void writeObjectAreaSize(AFP afp) throws ImageFormatException, IOException, AFPInternalException {
        afp.writeTriplet_ObjectAreaSize(size);
    }

    /**
     * Place the graphic to AFP DS, either inline or as a reference
     * to an object in the resource library.
     */
    public void writeToAFP(AFP afp) throws IOException {
        // A MIME type with no MO:DCA object type is reported and skipped without writing anything.
        if (AFP.getMoDcaEmbeddableObjectType(mimeType) == null) {
            afp.errorHandler.error("Can't process graphic object " + src
                    + ". Object format " + mimeType
                    + " is not supported.");
            return;
        }
        // This is used only in the error message and is switched to MO:DCA-L when a reference is
        // written.
        String mobject_format = "MO:DCA-P";
        try {
            // The image goes inline unless the document uses a resource library and this graphic
            // has a token.
            if (!document.isUsingResource() || afpObjectToken == null) {
                // Embed inline image into AFPDS stream as MO:DCA-P.
                if (scale_x == 0 || scale_y == 0) {
                    return;
                }
                embedBileveledObjectToMoDcaPStream(afp);
            }
            else {
                // Generate only a reference to object in MO:DCA Level 2 resource library.
                mobject_format = "MO:DCA-L";
                // When requested, the object is embedded into the resources before the reference
                // to it is placed in the data stream.
                if (embedToResource) document.embedObjectToResources(this);
                document.placeReferenceToResourceToAFPDS(this);
            }
        }
        catch (Exception e) {
            afp.errorHandler.exception("Error while processing graphic object " + src
                    + ", object format " + mimeType
                    + ". MO:DCA stream type is " + mobject_format + ".", e);
        }
    }

    /**
     * Write bilevel graphic to MO:DCA P stream.
     */
    public final void embedBileveledObjectToMoDcaPStream(AFP afp)
            throws IOException, ImageFormatException, AFPInternalException {

        // The local image is the XImage processor and shadows the Image field; this.image below
        // refers to the source Image. Processors come from the document cache, so one processor
        // may serve several graphics with the same source.
        XImage image = XImage.createImageProcessor(this, optionsManager);
        image.loadImage();
        if (isShadingPattern()) {
            mappingOption = image.graphic.mappingOption;
        }
        // Stops before writing any field if the decoded image has zero width or height.
        if (image.pixelSize.isZeroAny()) {
            return;
        }
        if (clipTill != null && clipFrom != null) {
            // Trimming changes this graphic's size object in place. Example: pixelSize.x 600,
            // size.x 500, origin.x 100, clipTill.x 400; 500 <= 600 passes and 100 + 500 > 400, so
            // size.x becomes 300 and the mapping becomes position-and-trim.
            if (size.x <= image.pixelSize.x || size.y <= image.pixelSize.y) {
                if (clipTill.x > 0 && (origin.x+size.x) > clipTill.x) {
                    mappingOption = MO_POSITION_AND_TRIM;
                    size.x = clipTill.x - origin.x;
                }
                if (clipFrom.y > 0 && (origin.y+size.y) > clipFrom.y) {
                    mappingOption = MO_POSITION_AND_TRIM;
                    size.y = clipFrom.y - origin.y;
                }
            }
        }
        // Write bi-leveled inline object:
        // BIM, BOG, OBD, OBP, MIO, IDD, EOG, IPD..., EIM
        String imageName = afp.genImageName(this.image);
        int order_m = 1;
        afp.writeModcaSFNamed("BIM", imageName);
        afp.writeModcaSFNamed("BOG", imageName);
        modcaOrders.writeSF_OBD(size);
        modcaOrders.writeSF_OBP(origin, order_m, rotation);
        afp.writeSF_MapImageObject(mappingOption);
        afp.writeModcaSF("IDD");
        afp.writeByte(0);
        afp.writeResolutionBytes();
        // The pel count comes from the decoded raster, independently of the size written in OBD.
        afp.writePoint2bytes(image.pixelSize);                 // Target pel count
        afp.writeIocaLSDF(0xF7, 2);
        afp.writeByte(1);
        afp.writeByte(10);
        afp.writeModcaSF("EOG");
        afp.writeNBytes(0xFFFF000000000000L, 8);
        afp.writeModcaSF("IPD", 31);
        afp.writeIocaLSDF(0x70, 0);
        orders.writeBeginImageContent();
        orders.writeImageSize(image);
        orders.writeImageEncoding(image);
        afp.writeIocaLSDF(0x96, 1);
        afp.writeByte(image.getIDESize());
        // writeImageData spreads the pixel bytes over as many IPD fields as needed, between the
        // IPD fields that carry the begin and end orders.
        image.writeImageData(afp);
        afp.writeModcaSF("IPD", 12);
        orders.writeEndImageData();
        afp.writeIocaLSDF(0x71, 0);
        afp.flush();
        afp.writeModcaSF  ("EIM");
        afp.flush();
    }

    /**
     * Follows the same steps as embedBileveledObjectToMoDcaPStream, except that the image data
     * descriptor and a function set identification are written by the order helpers rather than as
     * raw bytes; a change to a shared step has to go into both methods.
     */
    public void embedPicture(AFP afp)
            throws IOException, ImageFormatException, AFPInternalException {

        XImage image = XImage.createImageProcessor(this, optionsManager);
        image.loadImage();
        if (isShadingPattern()) {
            mappingOption = image.graphic.mappingOption;
        }
        if (image.pixelSize.isZeroAny()) {
            return;
        }
        if (clipTill != null && clipFrom != null) {
            if (size.x <= image.pixelSize.x || size.y <= image.pixelSize.y) {
                if (clipTill.x > 0 && (origin.x+size.x) > clipTill.x) {
                    mappingOption = MO_POSITION_AND_TRIM;
                    size.x = clipTill.x - origin.x;
                }
                if (clipFrom.y > 0 && (origin.y+size.y) > clipFrom.y) {
                    mappingOption = MO_POSITION_AND_TRIM;
                    size.y = clipFrom.y - origin.y;
                }
            }
        }

        // Write inline image object:
        // BIM, BOG, OBD, OBP, MIO, IDD, EOG, IPD..., EIM
        String imageName = afp.genImageName(this.image);
        int order_m = 1;
        afp.writeModcaSFNamed("BIM", imageName);
        afp.writeModcaSFNamed("BOG", imageName);
        modcaOrders.writeSF_OBD(size);
        modcaOrders.writeSF_OBP(origin, order_m, rotation);
        afp.writeSF_MapImageObject(mappingOption);
        modcaOrders.writeModcaImageDataDescriptor(image.pixelSize);
        orders.writeFunctionSetIdentification(45);
        afp.writeModcaSF("EOG");
        afp.writeNBytes(0xFFFF000000000000L, 8);
        afp.writeModcaSF("IPD", 31);
        afp.writeIocaLSDF(0x70, 0);
        orders.writeBeginImageContent();
        orders.writeImageSize(image);
        orders.writeImageEncoding(image);
        afp.writeIocaLSDF(0x96, 1);
        afp.writeByte(image.getIDESize());
        image.writeImageData(afp);
        afp.writeModcaSF("IPD", 12);
        orders.writeEndImageData();
        afp.writeIocaLSDF(0x71, 0);
        afp.flush();
        afp.writeModcaSF  ("EIM");
        afp.flush();
    }

    public XPage getPage() {
        return page;
    }

    public final void writeIPO(AFP afp) throws IOException, AFPInternalException {
        afp.writeSF_IPO(origin, afpObjectToken);
    }
}
