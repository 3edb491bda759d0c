/*
 * Places an image or a colour shading area on an AFP page. One constructor carries an Image with
 * its source, scales, clip box and resource token; the other builds a shading pattern from a
 * colour with type image/tiff and no resource embedding. writeToAFP rejects MIME types that AFP
 * cannot embed. It then either registers the object with the AFPDocument's resources and places a
 * reference to it, or writes the whole image inline with an XImage processor supplying pixel size,
 * encoding and data. Exceptions on either path go to the serializer's error handler and are not
 * thrown.
 */
package com.ixrivia.afplib;

import com.ixrivia.graphics.BitmapImage;
import com.ixrivia.graphics.Image;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.xep.pre.Attr;

import java.io.IOException;

public class XGraphic extends XYObject {

	/**
	 * writeSF_MapImageObject writes one of these codes: mappingOption starts as scale-to-fit, and
	 * clipping switches it to position-and-trim.
	 */
	public static byte MO_POSITION = 0x00;
	public static byte MO_POSITION_AND_TRIM = 0x10;
	public static byte MO_SCALE_TO_FIT = 0x20;
	public static byte MO_CENTER_AND_TRIM = 0x30;
	public static byte MO_POINT_TO_PEL = 0x41;
	public static byte MO_POINT_TO_PEL_DOUBLE_DOT = 0x42;
	public static byte MO_REPLICATE_AND_TRIM = 0x50;
	public static byte MO_SCALE_TO_FILL = 0x60;

	public String src;
	public String xmlbase;
	public String mimeType;
	public float scale_x = 1, scale_y = 1;
	public Point2D size;
	public Point2D clipFrom = new Point2D(0, 0);
	public Point2D clipTill = new Point2D(0, 0);
	public byte mappingOption = MO_SCALE_TO_FIT;

	public String afpObjectToken  = null;
	public boolean embedToResource = true;
	protected AFPDocument document;    

	public Image image;
    private boolean isShadingPattern = false;
	private ConfigManager optionsManager;
    protected XPage page;

	public XGraphic(AFPDocument document, Image image, String src, String xmlbase,
			String mimeType, Point2D origin, 
			float scale_x, float scale_y, Point2D size, int rotation,
			Point2D clipFrom, Point2D clipTill, String afpObjectToken, 
			boolean embedObjectToResource, ConfigManager optionsManager) {
		super(origin, rotation);
		this.document = document;

		this.image = image;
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
		this.embedToResource = embedObjectToResource;
		this.optionsManager = optionsManager;
	}
	

    public XGraphic(XPage page, Attr.Color color, Point2D origin, Point2D size, ConfigManager options  ) {
        super(origin, 0);

        this.page     = page;
        this.document = page.getDocument();
        this.image    = null;
        this.src      = null;
        this.isShadingPattern = true;
        this.xmlbase  = null;
        this.color    = color;
		this.mimeType = "image/tiff";
		this.scale_x = 1;
		this.scale_y = 1;
		this.size = size;
		this.afpObjectToken = null;
		this.embedToResource = false;
		this.optionsManager = options;
    }

    /**
     * @return true if this XGraphic is a RenderX "shading pattern" one
     */
    public final boolean isShadingPattern() {
    	return isShadingPattern;
    }

	public void writeObjectAreaSize(AFP serializer) throws
			ImageFormatException, IOException, AFPInternalException {
		serializer.writeTriplet_ObjectAreaSize( this.size);
	}

    public void writeToAFP(AFP serializer) throws IOException {
		String modcaStreamType = "MO:DCA-P";

		if (AFP.getMoDcaEmbeddableObjectType(this.mimeType) == null) {
			serializer.errorHandler.error(
			    "Can't process graphic object "+this.src+". "+
				"Object format "+this.mimeType+" is not supported."
			);
			// An unsupported type is reported as an error and nothing is written for this object.
			return;
		}
	    try {
		    // The resource path needs both a document that uses resources and a token; otherwise
		    // the image is written inline, whatever embedToResource says.
		    if (document.isUsingResource() && this.afpObjectToken != null) { // EMBEDDED IN MO:DCA-L or REFERENCED

			    modcaStreamType = "MO:DCA-L";
			    if (embedToResource) {
				    document.embedObjectToResources(this);
			    }
			    document.placeReferenceToResourceToAFPDS(this);

		    } else { 

			    // A zero scale silently skips the inline image, with no error report.
			    if (this.scale_x == 0 || this.scale_y == 0) {
				    return;
			    }
			    embedBileveledObjectToMoDcaPStream(serializer);
		    }

	    } catch (Exception e) {
		   serializer.errorHandler.exception(
			"Error while processing graphic object "+this.src+", "+
			"object format "+this.mimeType+". "+
			"MO:DCA stream type is "+modcaStreamType+"." ,
			e);
		}

    }



    public final void embedBileveledObjectToMoDcaPStream(AFP serializer)
	  throws IOException, ImageFormatException, AFPInternalException {
		XImage imageProcessor = XImage.createImageProcessor(this, optionsManager);

		imageProcessor.loadImage();

		if (isShadingPattern()) {
			 // A shading pattern takes its mapping option from the processor's graphic, which
			 // loadImage has just prepared.
			 mappingOption = imageProcessor.graphic.mappingOption;
		}

		double image_res_x = AFP.resolution.x;
		double image_res_y = AFP.resolution.y;

		BitmapImage bi = (BitmapImage)this.image;
		if (bi != null) {
			// A loaded bitmap's resolution times 10 replaces the default AFP.resolution, so 30
			// becomes 300. Any non-null Image that is not a BitmapImage makes the cast throw
			// ClassCastException.
			image_res_x = bi.horzResolution*10d;
			image_res_y = bi.vertResolution*10d;
		}

		short img_scale_x = (short) (image_res_x / this.scale_x);
		short img_scale_y = (short) (image_res_y / this.scale_y);
		
		// An image with zero width or height writes nothing, not even the begin field.
		if (imageProcessor.pixelSize.isZeroAny()) {
			return;
		}

	    if (this.clipTill != null && this.clipFrom != null) {

		  // Trimming applies only when the target area is no larger than the image's pixels on at
		  // least one axis. The width is cut at clipTill.x, so origin.x 100, size.x 500 and
		  // clipTill.x 400 give size.x 300; the height is cut at clipFrom.y the same way. Both
		  // cuts change size in place, so later fields use the trimmed area.
		  if (this.size.x <= imageProcessor.pixelSize.x || this.size.y <= imageProcessor.pixelSize.y) {

	            if (this.clipTill.x > 0) {
	                if (this.origin.x + this.size.x > this.clipTill.x) {
	                    this.mappingOption = MO_POSITION_AND_TRIM;
	                    this.size.x = this.clipTill.x - this.origin.x;
	                }
	            }

	            if (this.clipFrom.y > 0) {
	                if (this.origin.y + this.size.y > this.clipFrom.y) {
	                    this.mappingOption = MO_POSITION_AND_TRIM;
	                    this.size.y = this.clipFrom.y - this.origin.y;
	                }
	            }

	        }

		} // end of clip block

		// The same generated name labels both the BIM and BOG fields.
		String imName = serializer.genImageName(this.image);


		// IMAGE RESOURCE HEADER
		serializer.writeModcaSFNamed("BIM", imName);
		serializer.writeModcaSFNamed("BOG", imName);

		// IMAGE OBJECT DESCRIPTOR
		serializer.writeModcaSF("OBD");
		serializer.writeModcaTripletHeader(67, 3);
		serializer.writeByte(1);
		serializer.flush();
		serializer.writeTriplet_MeasurementUnits();
		writeObjectAreaSize( serializer);
		serializer.flush();

		// Object Area Position
		serializer.writeModcaSF("OBP");
		serializer.writeByte(1);
		serializer.writeByte(23);
		serializer.writePoint(this.origin);
		serializer.writeRotationBytes(this.rotation);
		serializer.writeByte(0);
		serializer.writeZeroPoint();
		serializer.writeRotationBytes(0);
		serializer.writeByte(0);

		serializer.flush();
		// MAP IMAGE OBJECT
		serializer.writeSF_MapImageObject(mappingOption);

		// IMAGE DESCRIPTOR
		serializer.writeModcaSF("IDD");
		serializer.writeByte(0);//Unit base for image resolution
		serializer.writeResolutionBytes();
		// The processor's pixel size is written here and again in the image size parameter below,
		// so both fields carry the same value.
		serializer.writePoint2bytes(imageProcessor.pixelSize);
		serializer.writeIocaLSDF(247, 2);
		serializer.writeByte(1);
		serializer.writeByte(10);

		serializer.writeModcaSF("EOG");
		serializer.writeNBytes(-281474976710656L, 8);

		// IMAGE DATA
		serializer.writeModcaSF("IPD", 31);
		serializer.writeIocaLSDF(112, 0);//Begin segment
		serializer.writeIocaLSDF(145, 1);//Begin image content
		serializer.writeByte(255);
		serializer.writeIocaLSDF(148, 9);//Image size parameter
		serializer.writeByte(0);//Unit base for image resolution
		serializer.writeResolutionBytes();
		serializer.writePoint2bytes(imageProcessor.pixelSize);
		serializer.writeIocaLSDF(149, 2);//Image encoding parameter
		serializer.writeByte(imageProcessor.getIOCAEncodingCode());//Compression algorithm
		serializer.writeByte(1);//Recording algorithm
		serializer.writeIocaLSDF(150, 1);//IDE size parameter
		// The compression code and IDE size come from the same processor that writes the pixel
		// data next.
		serializer.writeByte(imageProcessor.getIDESize());

		imageProcessor.writeImageData(serializer);

		// The closing IPD ends the image content and then the segment before EIM closes the image
		// object.
		serializer.writeModcaSF("IPD", 12);
		serializer.writeIocaLSDF(147, 0);//End image content
		serializer.writeIocaLSDF(113, 0);//End segment
		serializer.flush();

		serializer.writeModcaSF("EIM");
		serializer.flush();

	}

  public XPage getPage() {
    return page;
  }
	
	public final void writeIPO(AFP serializer)
	  throws IOException, AFPInternalException {

	  // Passes this object's origin and afpObjectToken to writeSF_IPO.
	  serializer.writeSF_IPO(origin, afpObjectToken);

	}

}
