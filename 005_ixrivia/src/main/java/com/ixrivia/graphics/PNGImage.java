package com.ixrivia.graphics;

import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A PNG image (extends {@link BitmapImage BitmapImage}).
 *
 */

public class PNGImage extends BitmapImage {
  /*
   ****************************************************************
   *   Private data fields
   ****************************************************************
   */
  private long dataOffset = -1L;                  // Pointer to the first IDAT chunk.

  private boolean interlaced = false;             // If interlaced PNG.

  private int bitDepth   = 0;                     // Image bit depth.
  private int bitsPerPixel = 0;                   // Bits per pixel
  private int colorType  = 0;                     // Image data type,

  private static final double SRGB_GAMMA      = 2.2;
  private static final double GAMMA_TOLERANCE = 0.05;
  private double gammaExponent = 1.0;
  boolean needsGammaCorrection = false;

  /*
   ****************************************************************
   *   Static PNG data attributes
   ****************************************************************
   */
  private static final int PNG_COLOR_GRAY = 0,
                           PNG_COLOR_RGB = 2,
                           PNG_COLOR_PALETTE = 3,
                           PNG_COLOR_GRAY_ALPHA = 4,
                           PNG_COLOR_RGB_ALPHA = 6;

  /**
   * PNG data types.
   */
  private static final String[] colorTypeNames = {
                                   "Grayscale", "Error",
                                   "Truecolor", "Index",
                                   "Grayscale with alpha", "Error",
                                   "Truecolor with alpha"
                                 };

  /**
   * PNG filter types.
   */
  private static final String[] filterTypeNames = {
                                   "None", "Sub", "Up", "Average", "Paeth"
                                   };

  /*
   *******************************************************************
   *   Constructor
   *******************************************************************
   */

  /**
   * Constructor.
   */
  public PNGImage() {
    mimetype = "image/png";
  }

  /*
   *******************************************************************
   *   Private methods
   *******************************************************************
   */

  /**
   * Computes a gamma-corrected value for a given color value.
   * @param in input value
   * @return an 8-bit gamma-corrected output value.
   */
  byte computeGammaCorrection(int in) {
    return (byte)Math.round(Math.pow((((double)(in&0xFF))/255.0), gammaExponent)*255.0);
  }

  /**
   * Parses the given image object. The parser reads PNG chunks in accordance
   * with the PNG format specification to determine the basic image properties
   * and location of the image data. The dimensions of the image are determined.
   * The entire image data stream is not read.
   * <p>
   * The compressed data can only be copied directly for non-interlaced grayscale,
   * truecolor or palette images of at most 8 bits per sample that need no gamma
   * correction (palette images are corrected in the color table).
   *
   * @throws IOException in case of an I/O error.
   * @throws ImageFormatException in case of an incorrect or unrecognized format of
   *                              the image data.
   * @see BitmapImage#parse
   */
  @Override
  public void parse() throws IOException, ImageFormatException {
    canExpandData = true;
    canCopyData = false;
    compressionMethod = 2;
    predictor = 2;

    SeekableInput in = openSeekableImageStream();
    try {                                     // Unroll the stream at the end.

      byte[] b = new byte[8];
      in.readFully(b);
      if((b[0]&0x0FF)!=0x89 || (b[1]&0x0FF)!='P' || (b[2]&0x0FF)!='N' || (b[3]&0x0FF)!='G' ||
         (b[4]&0x0FF)!='\r' || (b[5]&0x0FF)!='\n' || (b[6]&0x0FF)!='\032' || (b[7]&0x0FF)!='\n')
        throw new ImageFormatException("Corrupt signature in PNG image "+toDisplayString());

      int len;
      byte[] type = new byte[4];
      do {
        dataOffset = in.getFilePointer();

        len = in.readInt();
        in.readFully(type);

        if(type[0]=='I' && type[1]=='H' && type[2]=='D' && type[3]=='R') 
          parse_IHDR_chunk(in, len);
        else if(type[0]=='P' && type[1]=='L' && type[2]=='T' && type[3]=='E') 
          parse_PLTE_chunk(in, len);
        else if(type[0]=='t' && type[1]=='R' && type[2]=='N' && type[3]=='S') 
          parse_tRNS_chunk(in, len);
        else if(type[0]=='p' && type[1]=='H' && type[2]=='Y' && type[3]=='s') 
          parse_pHYs_chunk(in, len);
        else if(type[0]=='g' && type[1]=='A' && type[2]=='M' && type[3]=='A') 
          parse_gAMA_chunk(in, len);
        else if(type[0]=='I' && type[1]=='D' && type[2]=='A' && type[3]=='T') {

          setDimensions();
          canCopyData = (bitDepth<=8) && 
                        (colorType==PNG_COLOR_GRAY || colorType==PNG_COLOR_RGB || colorType==PNG_COLOR_PALETTE) &&
                        !interlaced &&
                        (!needsGammaCorrection || colorType==PNG_COLOR_PALETTE);
          return;
        } 
        else if(type[0]=='I' && type[1]=='E' && type[2]=='N' && type[3]=='D') 
          throw new ImageFormatException("Premature IEND chunk in PNG image "+
                                         toDisplayString()+": no data chunks found");
        else {
          if((type[0]&0x0020)==0)
            throw new ImageFormatException("Unknown critical chunk type ["+
                                           Integer.toHexString(type[0])+"h "+
                                           Integer.toHexString(type[1])+"h "+
                                           Integer.toHexString(type[2])+"h "+
                                           Integer.toHexString(type[3])+"h] in PNG image "+
                                           toDisplayString());
          in.skipBytes(len+4);
        }
      } while(true);  

    } finally { in.close(); }
  }

  /**
   * Parses PNG_IHDR chunk. This chunk sets essential image properties:
   * dimensions, bit depth and color type.
   */
  private void parse_IHDR_chunk(SeekableInput in, long len) 
                                throws IOException, ImageFormatException {
    pxWidth = in.readInt();
    pxHeight = in.readInt();
    if(pxWidth<=0 || pxHeight<=0)
      throw new ImageFormatException("Invalid image dimensions "+pxWidth+"x"+pxHeight+" in PNG image "+
                                     toDisplayString());

    bitDepth = in.readUnsignedByte();
    colorType = in.readUnsignedByte();

    switch(colorType) {
    case PNG_COLOR_GRAY:                      // Five legal depths with no alpha channel.
      if(bitDepth!=1 && bitDepth!=2 && bitDepth!=4 && bitDepth!=8 && bitDepth!=16)
        throw new ImageFormatException("Invalid bit depth "+bitDepth+" for color type "+colorType+" ("+
                                       colorTypeNames[colorType]+") in PNG image "+toDisplayString());
      bitsPerComponent = bitDepth<16? bitDepth: 8;
      bitsPerPixel = bitDepth;
      colorSpace = 4;                         // Gray.
      break;

    case PNG_COLOR_RGB:                       // Two acceptable depths with no alpha channel.
      if(bitDepth!=8 && bitDepth!=16)
        throw new ImageFormatException("Invalid bit depth "+bitDepth+" for color type "+colorType+" ("+
                                       colorTypeNames[colorType]+") in PNG image "+toDisplayString());
      bitsPerComponent = 8;
      bitsPerPixel = 3*bitDepth;
      colorSpace = 1;                         // RGB.
      break;

    case PNG_COLOR_PALETTE:                   // Four acceptable depths with no alpha channel.
      if(bitDepth!=1 && bitDepth!=2 && bitDepth!=4 && bitDepth!=8)
        throw new ImageFormatException("Invalid bit depth "+bitDepth+" for color type "+colorType+" ("+
                                       colorTypeNames[colorType]+") in PNG image "+toDisplayString());
      bitsPerPixel = bitsPerComponent = bitDepth;
      colorSpace = 6;                         // Palette.
      break;

    case PNG_COLOR_GRAY_ALPHA:                // Separate alpha channel. Two acceptable depths.
      separatedAlphaChannel = true;
      if(bitDepth!=8 && bitDepth!=16)
        throw new ImageFormatException("Invalid bit depth "+bitDepth+" for color type "+colorType+" ("+
                                       colorTypeNames[colorType]+") in PNG image "+toDisplayString());
      bitsPerComponent = 8;
      bitsPerPixel = 2*bitDepth;
      colorSpace = 4;                         // Gray.
      break;

    case PNG_COLOR_RGB_ALPHA:                 // Separate alpha channel. Two acceptable depths.
      separatedAlphaChannel = true;
      if(bitDepth!=8 && bitDepth!=16)
        throw new ImageFormatException("Invalid bit depth "+bitDepth+" for color type "+colorType+" ("+
                                       colorTypeNames[colorType]+") in PNG image "+toDisplayString());
      bitsPerComponent = 8;
      bitsPerPixel = 3*bitDepth+bitDepth;
      colorSpace = 1;                         // RGB.
      break;

    default:                                  // Error: invalid color type.
      throw new ImageFormatException("Invalid color type "+colorType+" in PNG image "+toDisplayString());
    }

    if((long)pxWidth*bitsPerPixel+7>Integer.MAX_VALUE || (long)pxHeight+7>Integer.MAX_VALUE)
      throw new ImageFormatException("Image dimensions "+pxWidth+"x"+pxHeight+" too large in PNG image "+
                                     toDisplayString());

    int i = in.readByte();                    // PNG defines only "deflate" (value 0) as the
                                              // compression method used.
    if(i!=0)
      throw new ImageFormatException("Unknown (non-standard) compression method in PNG image "+
                                     toDisplayString());

    i = in.readByte();                        // PNG defines only adaptive filtering (value 0) as
                                              // the filtering method used.
    if(i!=0)
      throw new ImageFormatException("Unknown (non-standard) filtering method in PNG image "+
                                     toDisplayString());

    i = in.readUnsignedByte();                // PNG interlace method.
    if(i>1)
       throw new ImageFormatException("Unknown (non-standard) interlace method in PNG image "+
                                     toDisplayString());
    interlaced = i==1;

    in.skipBytes(4);                        // Skip CRC.
  }

  /**
   * Parses PNG_PLTE chunk.
   */
  private void parse_PLTE_chunk(SeekableInput in, int len) 
                                throws IOException, ImageFormatException {
    if(colorType!=PNG_COLOR_PALETTE)
      in.skipBytes(len);
    else {
      colorTable = new byte[len];
      in.readFully(colorTable);
      if(needsGammaCorrection) {
        for(int i=0; i<len; i++)
          colorTable[i] = computeGammaCorrection(colorTable[i]);
        needsGammaCorrection = false;
      }
    }
    in.skipBytes(4);                        // Skip CRC.
  }

  /**
   * Parses PNG_gAMA chunk.
   */
  private void parse_gAMA_chunk(SeekableInput in, int len) 
                                throws IOException, ImageFormatException {
    double gamma = (((double)(in.readInt()&0x0FFFFFFFFL))/100000.0);
    if(gamma==0.0)
      throw new ImageFormatException("Zero gamma in PNG image "+toDisplayString());
    gammaExponent = 1.0/(SRGB_GAMMA*gamma);
    needsGammaCorrection = Math.abs(gammaExponent-1.0)>GAMMA_TOLERANCE;
    if(colorSpace!=6 && bitsPerComponent<8)
      needsGammaCorrection = false;
    in.skipBytes(4);                        // Skip CRC.
  }

  /**
   * Parses PNG_tRNS chunk.
   */
  private void parse_tRNS_chunk(SeekableInput in, int len) 
                                throws IOException, ImageFormatException {
    int i;

    switch(colorType) {
    case PNG_COLOR_GRAY:
      transparentColor = new byte[1];
      if(bitDepth==16) { transparentColor[0] = in.readByte(); in.skipBytes(1); }
      else { in.skipBytes(1); transparentColor[0] = in.readByte(); }
      if(!rightRange(transparentColor[0]))
        transparentColor = null;
      break;

    case PNG_COLOR_RGB:
      transparentColor = new byte[3];
      if(bitDepth==16) {
        transparentColor[0] = in.readByte(); in.skipBytes(1);
        transparentColor[1] = in.readByte(); in.skipBytes(1);
        transparentColor[2] = in.readByte(); in.skipBytes(1);
      } else {
        in.skipBytes(1); transparentColor[0] = in.readByte(); in.skipBytes(1);
        transparentColor[1] = in.readByte(); in.skipBytes(1);
        transparentColor[2] = in.readByte();
      }
      if(!rightRange(transparentColor[0]) || !rightRange(transparentColor[1]) || !rightRange(transparentColor[2]))
        transparentColor = null;
      break;

    case PNG_COLOR_PALETTE:
      for(i=0; i<len; i++) {
        if(i>=256)                          // Just in case...
          break;
        if(in.readByte()==0) {              // Index of transparent palette color.
          transparentColor = new byte[1];
          transparentColor[0] = (byte)i;
          in.skipBytes(len-i-1);
          break;
        }
      }
      break;

    case PNG_COLOR_GRAY_ALPHA:
    case PNG_COLOR_RGB_ALPHA:
      in.skipBytes(len);
      break;

    default:
      break;
    }
    in.skipBytes(4);                        // Skip CRC.
  }

  /**
   * Parses PNG_pHYs chunk.
   */
  private void parse_pHYs_chunk(SeekableInput in, int len) 
                                throws IOException, ImageFormatException {
    double xLen = in.readInt()&0x0FFFFFFFFL;
    if(xLen==0.0)
      throw new ImageFormatException("Zero horizontal resolution in PNG image "+toDisplayString());
    double yLen = in.readInt()&0x0FFFFFFFFL;
    if(yLen==0.0)
      throw new ImageFormatException("Zero vertical resolution in PNG image "+toDisplayString());
    int units = in.readUnsignedByte();

    if(units==0) {                          // X and Y pixels have aspect ratio
      double ratio = Math.sqrt(yLen/xLen);  // indicated by [HV]Resolution and
      horzResolution /= ratio;              // then take geometric mean to define
      vertResolution *= ratio;              // 1-to-1 pixels.
      noResolution = false;
    } 
    else if(units==1) {                     // Resolution in pixels per meter.
      horzResolution = xLen*0.0254;
      vertResolution = yLen*0.0254;
      noResolution = false; 
    }
    else                                    // Error: invalid unit type.
      throw new ImageFormatException("Invalid unit type "+units+" in PNG image "+toDisplayString());

    in.skipBytes(4);                        // Skip CRC.
  }

  /*
   *******************************************************************
   *   Image stream copy/expand
   *******************************************************************
   */

  /**
   * {@inheritDoc BitmapImage.copyData}
   */
  @Override
  public void copyData(OutputStream out, ObjectRecordCoordinator recordCoord)
    throws IOException, ImageFormatException {
    if(!canCopyData)
      throw new ImageFormatException("Cannot copy compressed stream with alpha channel and/or 16-bit color "+
                                     "from PNG image "+toDisplayString());

    SeekableInput in = openSeekableImageStream();
    try {                                     // Unroll the stream at the end.

      byte[] b;
      int n;

      in.seek(dataOffset);
      b = new byte[recordCoord!=null? recordCoord.getRecordLength(): 8192];
      do {
        int len = in.readInt();
        byte[] type = new byte[4];
        in.readFully(type);

        if(type[0]!='I' || type[1]!='D' || type[2]!='A' || type[3]!='T')
          return;
        else {
          while(len>0) {
            n = len>b.length? b.length: len;
            in.readFully(b, 0, n);
            if(recordCoord!=null)
              recordCoord.beginRecord(out, n);
            out.write(b, 0, n);
            if(recordCoord!=null)
              recordCoord.endRecord(out, n);
            len -= n;
          }
          in.skipBytes(4);                        // Skip CRC.
        }
      } while(true);
    } finally { in.close(); }
  }

  /**
   * Expands and copies the image data stream without the alpha channel.
   * The data chunks are inflated, the PNG filtering and interlacing are
   * undone, 16-bit samples are reduced to 8 bits and gamma correction is
   * applied where needed.
   * @param out output image stream.
   * @param recordCoord record coordinator; not used when expanding.
   * @throws IOException in case of an I/O error.
   * @throws ImageFormatException in case of an incorrect or unrecognized format of
   *                              the image data.
   * @see BitmapImage#expandData
   */
  @Override
  public void expandData(OutputStream out, ObjectRecordCoordinator recordCoord) 
                         throws IOException, ImageFormatException {
    expandData(out, recordCoord, false);
  }

  /**
   * Expands and copies the image data stream. The data chunks are inflated,
   * the PNG filtering and interlacing are undone, 16-bit samples are reduced
   * to 8 bits and gamma correction is applied where needed. Either the color
   * data or the alpha channel alone is written.
   * @param out output image stream.
   * @param recordCoord record coordinator; not used when expanding.
   * @param alpha if <code>true</code>, write the alpha channel instead of the color data.
   * @throws IOException in case of an I/O error.
   * @throws ImageFormatException in case of an incorrect or unrecognized format of
   *                              the image data.
   * @see BitmapImage#expandData
   */
  public void expandData(OutputStream out, ObjectRecordCoordinator recordCoord, boolean alpha) 
                         throws IOException, ImageFormatException {
    SeekableInput in = openSeekableImageStream();
    Inflater inflater = new Inflater(false);
    inflater.reset();
    try {                                     // Unroll the stream at the end.

      in.seek(dataOffset);

      PNGDecoder decoder;
      if(interlaced)
        decoder = new PNGInterlacedDecoder(out, alpha);
      else
        decoder = new PNGSequentialDecoder(out, alpha);

      int n;
      byte[] type = new byte[4];
      byte[] ib = new byte[8192];
      byte[] ob = new byte[8192];

      do {
        int len = in.readInt();
        in.readFully(type);

        if(type[0]!='I' || type[1]!='D' || type[2]!='A' || type[3]!='T')
          break;
        else {
          while(len>0) {
            n = len>ib.length? ib.length: len;
            in.readFully(ib, 0, n);

            if(inflater.finished())
              throw new ImageFormatException("Too much data in PNG image "+toDisplayString());
            if(inflater.needsDictionary()) {
              throw new ImageFormatException("Incorrect compressed data format (dictionary required) in PNG image "+
                                             toDisplayString());
            }
            inflater.setInput(ib, 0, n);

            int count;
            try {
              while((count=inflater.inflate(ob))>0)
                decoder.write(ob, 0, count);
            } catch(DataFormatException e) {
              throw new ImageFormatException("Bad data stream in PNG image "+toDisplayString()+": "+e.toString());
            }

            len -= n;
          }
          in.skipBytes(4);                        // Skip CRC.
        }
      } while(true);

      if(!inflater.finished())
        throw new ImageFormatException("Premature end of data in PNG image "+toDisplayString());

    } finally {
      in.close();
      inflater.end();
    }
  }

  /*
   *******************************************************************
   *   Internal (protected) methods
   *******************************************************************
   */

  /**
   * Checks that the value fits into bitDepth bits.
   * @param c input value
   * @return <strong>true</strong> if value is correct.
   */
  protected boolean rightRange(int c) {
    return ((c&0x0FF)>>bitDepth)==0;
  }

  /*
   *******************************************************************
   *   The main()
   *******************************************************************
   */

  public static void main(String[] args) {

    PNGImage image = new PNGImage();

    if(args.length==0) {
      System.err.println("Usage: "+image.getClass().getName()+
                         " <image file name>");
      return;
    }

    try {

      image.source = new URLSpec(args[0]);
      image.factory = new ImageFactory(null, new URLCache(), null);
      image.parse();

      System.out.println(image.toString());

    }catch(IOException e) {
      System.err.println(e);
    } catch(ImageFormatException e) {
      System.err.println(e);
    }
  }

  /*
   *******************************************************************
   *   Class PNGInterlacedDecoder
   *******************************************************************
   */

  /**
   * PNG image interlaced decoder.
   */
  class PNGInterlacedDecoder extends PNGDecoder {
    int pass = 0;                           // Current pass.
    int lineno = 0;                         // Line number.
    byte[][] accumulator = null;            // Image accumulation buffer.
    int pixelsPerByte = 1;                  // Pixels per byte.
    int mask = 0;                           // Pixel mask inside byte.
    int[] pixelMasks = {                    // Pixel masks, by bit depth.
      0x00, 0x80, 0xC0, 0xE0, 0xF0, 0xF8, 0xFC, 0xFE, 0xFF
    };                                      

    int[] size_x = new int[7];              // Pass sizes.
    int[] size_y = new int[7];

    int[] offset_x = {0, 4, 0, 2, 0, 1};   // Pass offsets.
    int[] offset_y = {0, 0, 2, 0, 1, 0};   

    int[] step_x = {8, 8, 4, 4, 2, 2};      // Pass steps.
    int[] step_y = {4, 4, 4, 2, 2, 1};

    /**
     * Constructor.
     * @param out final output stream.
     * @param alpha if <code>true</code>, expand the alpha channel.
     */
    public PNGInterlacedDecoder(OutputStream out, boolean alpha) {
      super(out, alpha);
      
      pixelsPerByte = 8/bitsPerComponent;
      mask = pixelMasks[bitsPerComponent];

      size_x[0] = (pxWidth+7)/8;            // Pass sizes.
      size_y[0] = (pxHeight+7)/8;

      size_x[1] = (pxWidth+3)/8;
      size_y[1] = (pxHeight+7)/8;

      size_x[2] = (pxWidth+3)/4;
      size_y[2] = (pxHeight+3)/8;

      size_x[3] = (pxWidth+1)/4;
      size_y[3] = (pxHeight+3)/4;

      size_x[4] = (pxWidth+1)/2;
      size_y[4] = (pxHeight+1)/4;

      size_x[5] = pxWidth/2;
      size_y[5] = (pxHeight+1)/2;

      size_x[6] = pxWidth;
      size_y[6] = pxHeight/2;

      accumulator = new byte[(pxHeight+1)/2][(pxWidth*(bitsPerComponent*elementSize)+7)/8];
      for(int j=0; j<accumulator.length; j++)
        for(int i=0; i<accumulator[j].length; i++)
          accumulator[j][i] = 0;

      pass = 0;
      lineno = 0;
      initLines(size_x[pass]);
    }

    /**
     * {@inheritDoc PNGDecoder.terminateScanline}
     */
    @Override
    protected void terminateScanline() throws IOException, ImageFormatException {
      if(pass==6) {                           // Direct output.
        writeLine(readyLine);
        // Then the next accumulated row:
        if(++lineno<accumulator.length)
          writeLine(accumulator[lineno]);                        
      }
      else {                                 // Accumulate.
        int x = offset_x[pass]*elementSize;
        int step = step_x[pass]*elementSize;
        byte[] line = accumulator[offset_y[pass]+step_y[pass]*lineno];

        if(elementSize==3) {
          for(int i=0; i<readyLine.length; i+=3) {
            line[x]   = readyLine[i];
            line[x+1] = readyLine[i+1];
            line[x+2] = readyLine[i+2];
            x += step;
          }
        } else if(bitsPerComponent==8) {
          for(int i=0; i<readyLine.length; i++) {
            line[x] = readyLine[i];
            x += step;
          }
        } else {                              // Bit-per-pixel graphics is distributed from left to right inside a byte.
          for(int i=0; i<readyLine.length; i++) {
            for(int b=0; b<8 && x<pxWidth; b+=bitsPerComponent) {
              int o = (readyLine[i]<<b)&mask;
              line[x/pixelsPerByte] |= (o>>((x%pixelsPerByte)*bitsPerComponent));
              x += step;
            }
          }
        }

        if(++lineno==size_y[pass])
          nextPass();
      }
    }

    protected void nextPass() throws IOException, ImageFormatException {
      while(++pass<6 && (size_x[pass]==0 || size_y[pass]==0));
      if(pass==6) {
        writeLine(accumulator[0]);            // First accumulated row.
        if(size_x[pass]==0 || size_y[pass]==0)
          return;
      }
      lineno = 0;
      initLines(size_x[pass]);
    }
  }

  /*
   *******************************************************************
   *   Class PNGSequentialDecoder
   *******************************************************************
   */

  /**
   * PNG image sequential decoder.
   *
   */
  class PNGSequentialDecoder extends PNGDecoder {
    /**
     * Constructor.
     * @param out final output stream.
     * @param alpha if <code>true</code>, expand the alpha channel.
     */
    public PNGSequentialDecoder(OutputStream out, boolean alpha) {
      super(out, alpha);
      initLines(pxWidth);
    }

    /**
     * {@inheritDoc PNGDecoder.terminateScanline}
     */
    @Override
    protected void terminateScanline() throws IOException {
      writeLine(readyLine);
    }
  }

  /*
   *******************************************************************
   *   Class PNGDecoder
   *******************************************************************
   */

  /**
   * PNG image decoder.
   *
   */
  abstract class PNGDecoder {
    OutputStream out = null;                // Final output stream.
    byte[] currentLine = null;              // Line being decoded.
    byte[] readyLine = null;                // Line just decoded
    int elementSize = 1;                    // 1 byte per pixel, 3 for RGB.
    int lineSize = 1;                       // Line size.
    int cursor = 0;                         // Internal line cursor.
    int byteCount = 0;                      // Count of bytes received.
    boolean[] byteSieve = new boolean[8];   // Boolean sieve of accepted bytes.
    byte[] gammaLUT = null;                 // Gamma look-up-table.
    PNGPredictor pred = null;               // Current predictor.
    private byte[] gammaTable = null;
    boolean alphaChannel = false;           // <strong>true</strong> if alpha
                                            // channel is being converted into a
                                            // separate stream.

    /**
     * Constructor.
     * @param out final output stream.
     * @param alpha if <code>true</code>, expand the alpha channel.
     */
    public PNGDecoder(OutputStream out, boolean alpha) {
      this.out = out;
      elementSize = colorSpace==1? 3: 1;
      if(alpha) elementSize = 1;
      alphaChannel = alpha;
      initSieve();

      if(bitsPerComponent==8 && needsGammaCorrection) {           
        gammaLUT = new byte[256];
        for(int i=0; i<256; i++)
          gammaLUT[i] = computeGammaCorrection(i);
      }
      if(alpha)                             // Alpha values are not gamma-corrected.
        gammaLUT = null;
    }

    /**
     * Initialize boolean "byte sieve" to distinguish among accepted
     * and rejected bytes.
     */
    public void initSieve() {
      boolean[] sieve = byteSieve;

      if(bitDepth==16) {                    // Remove lower 8 bits of every 16-bit word.
        sieve[7] = true;
        sieve[5] = true;
        sieve[3] = true;
        sieve[1] = true;

        if(colorType==PNG_COLOR_GRAY_ALPHA) {
          if(alphaChannel) {                // Remove color bytes.
            sieve[4] = true;
            sieve[0] = true;
          }
          else {                            // Remove alpha bytes.
            sieve[6] = true;
            sieve[2] = true;
          }
        }
        else if(colorType==PNG_COLOR_RGB_ALPHA) {
          if(alphaChannel) {                // Remove color bytes.
            sieve[4] = true;
            sieve[2] = true;
            sieve[0] = true;
          }
          else                              // Remove alpha bytes.
            sieve[6] = true;
        }
      }
      else {                                // 8-bit samples.
        if(colorType==PNG_COLOR_GRAY_ALPHA) {
          if(alphaChannel) {                // Remove color bytes.
            sieve[6] = true;
            sieve[4] = true;
            sieve[2] = true;
            sieve[0] = true;
          }
          else {                            // Remove alpha bytes.
            sieve[7] = true;
            sieve[5] = true;
            sieve[3] = true;
            sieve[1] = true;
          }
        }
        else if(colorType==PNG_COLOR_RGB_ALPHA) {
          if(alphaChannel) {                // Remove color bytes.
            sieve[2] = true;
            sieve[1] = true;
            sieve[0] = true;
            sieve[6] = true;
            sieve[5] = true;
            sieve[4] = true;
          }
          else {                            // Remove alpha bytes.
            sieve[7] = true;
            sieve[3] = true;
          }
        }
      }
    }

    /**
     * Writes transcoded byte array.
     * @param b input/output array
     * @throws IOException in case of I/O error.
     * @throws ImageFormatException in case of unrecoverable image format error.
     */
    public void write(byte[] b) throws IOException, ImageFormatException {
      write(b, 0, b.length);
    }

    /**
     * Writes transcoded byte array.
     * @param b input/output array
     * @param offset offset inside the array where from the actual data starts.
     * @param len number of bytes to write.
     * @throws IOException in case of I/O error.
     * @throws ImageFormatException in case of unrecoverable image format error.
     */
    public void write(byte[] b, int offset, int len) throws IOException, ImageFormatException {
      while(len>0) {
        write(b[offset]); 
        offset++;
        len--;
      }
    }

    /**
     * Writes a transcoded byte.
     * @param c byte to write.
     * @throws IOException in case of I/O error.
     * @throws ImageFormatException in case of unrecoverable image format error.
     */
    public void write(int c) throws IOException, ImageFormatException {

      if(pred==null && byteCount==0) {
        pred = PNGPredictor.getPredictor(c&0xFF);
        cursor = 0;
      }
      else {                                  // Unfiltering line.
        if(byteSieve[byteCount++&07])         // Filtering inconclusive bytes out.
          if(byteCount==lineSize)
            swapLines();
          else
            return;
        else {
          currentLine[cursor] = pred.decode(c, cursor, readyLine, currentLine, elementSize);
          cursor++;
          if(byteCount==lineSize)
            swapLines();
        }
      }
    }

    /**
     * Swaps current and ready lines.
     * @throws IOException in case of I/O error.
     * @throws ImageFormatException in case of unrecoverable image format error.
     */
    private void swapLines() throws IOException, ImageFormatException {
      byteCount = 0;                          // Reset line counter.
      byte[] swap = readyLine;                // Switch lines.
      readyLine = currentLine;
      currentLine = swap;
      pred = null;                            // For the next line.
      terminateScanline();
    }

    /**
     * Initializes lines' buffers and line attributes.
     */
    void initLines(int w) {
      lineSize = (w*bitsPerPixel+7)/8;

      int bytes = (w*(bitsPerComponent*elementSize)+7)/8;
      currentLine = new byte[bytes];
      readyLine = new byte[bytes];
      
      for(int i=0;i<bytes; i++)
        readyLine[i] = currentLine[i] = 0;

      pred = null;
      byteCount = 0;
      cursor = 0;
    }

    /**
     * Writes line to the output stream; if necessary, perform gamma-correction.
     * @param arr byte array representing line data.
     * @throws IOException in case of I/O error.
     */

    protected void writeLine(byte[] arr) throws IOException {
      if(gammaLUT==null)
        out.write(arr);
      else
        for(int j=0; j<arr.length; j++)
          out.write(gammaLUT[arr[j]&0x000000FF]);
    }

    /**
     * Does line termination and delivery; template pattern method.
     * @throws IOException in case of I/O error.
     * @throws ImageFormatException in case of unrecoverable image format error.
     */

    protected abstract void terminateScanline() throws IOException, ImageFormatException;

  }
}
