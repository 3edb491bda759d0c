package com.ixrivia.graphics;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 * @see com.ixrivia.graphics.Flash
 *
 */

public abstract class Media extends Image {

  protected final double DEFAULT_RESOLUTION = 120.0;
  protected final double MINIMUM_RESOLUTION = 1.0;

  //parsed image info
  public long pxWidth = 0;              //width in pixels
  public long pxHeight = 0;             //height in pixels
  public double horzResolution = DEFAULT_RESOLUTION;    //horizontal resolution
  public double vertResolution = DEFAULT_RESOLUTION;    //vertical resolution
  public boolean noResolution = true;   //true if no resolution was specified
  public boolean canCopyData = false;

  abstract public void parse() throws IOException, ImageFormatException;

  public double getDefaultResolution() {
    return DEFAULT_RESOLUTION;
  }

  // Computing output width and height using the
  // information of resolution
  protected void setDimensions() {
    //fall back to 100x100 pixels when no size was found
    if (pxWidth == 0 && pxHeight == 0) {
      pxWidth = 100;
      pxHeight = 100;
    }
    //compute the output size in points
    width = pxWidth / horzResolution * 72.0;
    height = pxHeight / vertResolution * 72.0;
  }

  public final void copyData(OutputStream out)
      throws IOException, ImageFormatException {
    copyData(out, null);
  }

  public abstract void copyData(OutputStream out, ObjectRecordCoordinator coord)
      throws IOException, ImageFormatException;

  public String toString() {
    return
        super.toString() + ",pxWidth=" + pxWidth +
        ",pxHeight=" + pxHeight + ",horzResolution=" + horzResolution +
        ",vertResolution=" + vertResolution;
  }
}
