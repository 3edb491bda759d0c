/*
 * Stores a bullet image's origin, rotation and size, and keeps the base64 source next to the text
 * that AFP.convertBase64ToString decodes from it.
 */
package com.ixrivia.afplib;

import com.ixrivia.graphics.Image;

import java.io.IOException;

public class XBullet extends XYObject {

    private String src, base64Src;
    private Point2D size;
	
    public XBullet(Image image, String base64Src,
		   String mimeType, String xmlbase,
		   Point2D origin, float scale_x, float scale_y, Point2D size, int rotation,
		   Point2D clipFrom, Point2D clipTill)
	  throws IOException {
	  super(origin, rotation);
		
	  this.src = AFP.convertBase64ToString(base64Src);
	  this.base64Src = base64Src;	  
	  this.size = size;
  }


}
