package com.ixrivia.graphics;

import com.ixrivia.graphics.vector.ImageTree;

import java.io.IOException;

/**
 * Root class for vector images.
 */
public abstract class VectorImage extends Image {
	
    //--- image types ---

    /**
     * Default image tree type
     */
    public static int IMAGE_TYPE_DEFAULT = 0;
    /**
     * Image tree type for SVG images in AFP mode
     */
    public static int IMAGE_TYPE_SVG_AFP = 1;
    
	/**
	 * All false by default; a subclass sets the flag for each capability whose method it
	 * overrides.
	 */
	public boolean supportsVectorRendering = false;
	public boolean hasBitmapPreview = false;
	public boolean supportsRasterizing = false;

	public abstract void parse() throws IOException, ImageFormatException;

	/**
	 * Return the bitmap preview of this image.
	 * 
	 * Override the function if hasBitmapPreview is set to true.
	 */
	public BitmapImage getBitmapPreview() throws IOException, ImageFormatException {
		// The base implementations always throw, naming the image type in the message.
		throw new ImageFormatException("Bitmap preview not available for " + mimetype, mimetype);
	}
	
	/**
	 * Render this image at a specified resolution as a bitmap and return the result.
	 * 
	 * Override the function if supportsRasterizing is set to true.
	 */
	public BitmapImage rasterize(double dpi) throws IOException, ImageFormatException {
		throw new ImageFormatException("Rasterization of " + mimetype + " not supported", mimetype);
	}
	
	/**
	 * Convert this image to an image tree.
	 * 
	 * Override the function if supportsVectorRendering is set to true.
	 */
	public ImageTree getImageTree() throws IOException, ImageFormatException {
		throw new ImageFormatException("Vector rendering of " + mimetype + " not supported", mimetype);
	}

	/**
	 * Convert this image to an image tree of the given type.
	 * 
	 * @param imageType one of the IMAGE_TYPE_* values
	 * @param usingSvgLevelParams SVG and barcode usage settings
	 */
	public ImageTree getImageTreeByType(int imageType, SvgLevelParams usingSvgLevelParams) throws IOException, ImageFormatException {
		// The base implementation ignores both arguments.
		throw new ImageFormatException("Vector rendering of " + mimetype + " not supported", mimetype);
	}

}
