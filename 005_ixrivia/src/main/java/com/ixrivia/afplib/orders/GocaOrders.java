package com.ixrivia.afplib.orders;

import com.ixrivia.afplib.AFP;
import com.ixrivia.afplib.AFPException;
import com.ixrivia.afplib.AFPInternalException;
import com.ixrivia.afplib.Point2D;
import com.ixrivia.graphics.Image;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.xep.pre.Attr;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Writes GOCA drawing orders into the AFP stream. Drawing methods return without writing anything
 * when isValidPoints rejects their points.
 */
public class GocaOrders extends Orders {
  /**
   * This specifies the constants for GOCA.
   */
  //Field Identifier for GDD in BDG
  public static final short GDD_ORDER_SUBDET = (short) 0xf7; //Graphics Data Descriptor
  public static final short WINDOW_SPECIFICATION = (short) 0xf6;

  //GOCA Orders
  public static final short GEAR_ORDER_CODE = (short) 0x60; //End Area
  public static final short GBAR_ORDER_CODE = (short) 0x68; //Begin Area
  public static final short GFLT_ORDER_CODE = (short) 0xc5;
  public static final short GLINE_ORDER_CODE = (short) 0xc1;//LINE
  public static final short GSAP_ORDER_CODE = (short) 0x22;//Set Arc Parameters
  public static final short GFARC_ORDER_CODE = (short) 0xc7;//Full Arc
  public static final short GSLW_ORDER_CODE = (short) 0x19; //Set Line Width
  public static final short END_SEGMENT_ORDER_CODE = (short) 0x71;
  public static final short BSI_ORDER_CODE = (short) 0x70;
  public static final short GSCECOL_ORDER_CODE = (short) 0x26;
  public static final short GSPCOL_ORDER_CODE = (short) 0xB2;
  public static final short CHST_ORDER_CODE = (short) 0xc3;
  public static final short GBOX_ORDER_CODE = (short) 0xc0;

  /**
   * This specifies the character set related constants
   */
  public static final short GSCC_ORDER_CODE = (short) 0x33;//Set Character Cell
  public static final short GSCS_ORDER_CODE = (short) 0x38;//Set Character Set
  public static final short GSCR_ORDER_CODE = (short) 0x39;//Set Character Precision
  public static final short GSCA_ORDER_CODE = (short) 0x34;//Set Character Angle

  public static final short GSCR_MODE_DRAWING_DEFAULT = (short) 0;
  public static final short GSCR_MODE_STRING_PRECISION = (short)1;
  public static final short GSCR_MODE_CHARACTER_PRECISION = (short)2;


  /**
   * Last color written by setColor. Null means none yet, so the next non-null color is always
   * written.
   */
  private Attr.Color currentColor = null;
  private ModcaOrders modcaOrders = null;

  /**
   * Set by writeGOCABegin so that BGR, BOG and the EGR in writeGOCAEnd carry the same name. It is
   * not cleared afterwards.
   */
  String nameGocaSegment;

  /**
   * Specifies the default constructor GocaOrders
   */
  public GocaOrders(AFP afplib, ErrorHandler logger) {
    super(afplib, logger);
    resetColor();
    modcaOrders = new ModcaOrders(afplib, logger);
  }

  public void writeTextGivenPosition(Point2D coord,String text)throws AFPInternalException{

    if(!isValidPoints(new Point2D[]{coord}))return;

    afp.writeByte(CHST_ORDER_CODE);
    // The point takes 4 bytes and each character one, so "abc" gives 7.
    afp.writeByte(4+text.length());
    afp.writePoint2bytes(coord);
    // Encoding errors are logged, not thrown. The code, length and point are already written by
    // then.
    try { afp.writeText(text);}
    catch (AFPException e) { logger.error(e.toString()); }
    catch (UnsupportedEncodingException e) { logger.error(e.toString());}
  }

  /**
   * Specifies the font Metrics
   *
   * @param inlinemetrics
   */

  public void writeGSCC_SetCharacterCell(double inlinemetrics)throws AFPInternalException {
    afp.writeByte(GSCC_ORDER_CODE);
    afp.writeByte((short) 0x4);
    // The metric is truncated to a whole number and used for both cell values. For example, 12.7
    // gives 12 and 12.
    afp.writeShort((int) inlinemetrics);
    afp.writeShort((int) inlinemetrics);
  }

  /**
   * Specifies the character set
   *
   * @param faceID
   */

  public void writeGSCS_SetCharacterSet(int faceID )throws AFPInternalException {
    afp.writeByte(GSCS_ORDER_CODE);
    afp.writeByte(faceID);//Face ID
  }

  /**
   * Set character precision
   *
   * @param mode
   */
  public void writeGSCR_SetCharacterPrecision(int mode)throws AFPInternalException {
    afp.writeByte(GSCR_ORDER_CODE);
    afp.writeByte(mode);
  }

  /**
   * Set character Angle
   *
   * @param angle
   * @throws AFPInternalException
   */
  public void writeGSCA_SetCharacterAngle(int angle) throws AFPInternalException{
    //only multiples of 90deg ok, like 0, 90, 180, 270
    int x = 0, y = 0;
    afp.writeByte(GSCA_ORDER_CODE);
    afp.writeByte(0x04);
    // The angle goes out as a direction vector of length 10. For example, 90 becomes (0, 10).
    if(angle == 0){
      x = 10; y = 0;
    }else if(angle ==90){
      x = 0; y = 10;
    }else if(angle == 180){
      x = -10; y = 0;
    }else if(angle == 270){
      x = 0; y = -10;
    }else{
      // Other values, including 360 or -90, are not normalised. They are logged and drawn as 0
      // degrees.
      logger.warning("This angle not support: " + angle);
      x = 10; y = 0;
    }
    afp.writeShort(x);//Fix Point
    afp.writeShort(y);//Fix Point

  }

  /*
   * <p>
   * This GBOX will draw a rectangular
   * </p>
   *
   * @param coord1 Specifies first GOCA corner
   * @param coord2 Specifies opposite GOCA corner
   * @throws AFPInternalException
   */
  public void writeGBOX_Box(Point2D coord1, Point2D coord2) throws AFPInternalException{
    if(!isValidPoints(new Point2D[]{coord1, coord2}))return;

    // Both corners are checked before Begin Area is written, so a rejected box leaves no unmatched
    // area order.
    writeGBAR_BeginArea();
    afp.writeByte(GBOX_ORDER_CODE);
    afp.writeFlagsInByte(new boolean[]{false, false, true, false, false, false, false});
    afp.writePoint2bytes(coord1);
    afp.writePoint2bytes(coord2);

    writeGEAR_EndArea();
  }
  /**
   * Specifies the GOCA Rectangle landmark
   */

  public void writeGBAR_BeginArea() throws AFPInternalException {
    afp.writeByte(GBAR_ORDER_CODE);
    afp.writeByte((short) 0x1);//Length Excluding the length of GBAR order field(i.e. this field)
  }

  /**
   * write GEAR End Area of GOCA
   */

  public void writeGEAR_EndArea()throws AFPInternalException {
    afp.writeByte(GEAR_ORDER_CODE);
    afp.writeByte((short) 0x0);//Length Excluding the length of GEAR order field(i.e. this field)
  }

  /**
   * Creates a curve Line
   *
   * @param pos1
   * @param pos2
   * @param controls
   */
  public void writeCurveLine(
      Point2D pos1, Point2D pos2, Point2D[] controls) throws AFPInternalException{

    // Nothing is written if either end or any control point is out of range.
    if(!(isValidPoints(new Point2D[]{pos1, pos2})&& isValidPoints(controls)))return;

    // Four bytes per point, both ends included: two control points give (2 + 2) * 4 = 16.
    int len = (controls.length+2)*4;
    afp.writeByte(GFLT_ORDER_CODE);
    afp.writeByte(len);

    afp.writePoint2bytes(pos1);
    for(int i=0; i< controls.length; i++){
      afp.writePoint2bytes(controls[i]);
    }
    afp.writePoint2bytes(pos2);

  }

  /**
   * Write GLINE command given position (X, Y).
   *
   * @param positions
   * @throws AFPInternalException
   */
  public void writeGLINE_LineGivenPosition(Point2D[] positions) throws AFPInternalException {

    int n = positions.length-1;

    if(!isValidPoints(positions))return;

    afp.writeByte(GLINE_ORDER_CODE);
    // Four bytes per point: three points give 12.
    afp.writeByte(positions.length*4);

    afp.writeShort( positions[0].x);
    afp.writeShort( positions[0].y);

    // Interior points only. The first and last are written outside the loop.
    for (int i = 1; i < n; i++) {
      afp.writeShort( positions[i].x);
      afp.writeShort( positions[i].y);
    }
    if (n > 0) {
      afp.writeShort( positions[n].x);
      afp.writeShort( positions[n].y);
    }
  }

  /*The GSAP order command specifies the parameters of an arc
   *measured from the point pos3.
   */
  /**
   * @param pos1
   * @param pos2
   * @param pos3
   * @throws AFPInternalException
   */
  public void writeGSAP_SetArcParameters(Point2D pos1, Point2D pos2,
                                         Point2D pos3) throws AFPInternalException{

    if(!isValidPoints(new Point2D[]{pos1, pos2,pos3}))return;

    // r0 and r1 are the distances from pos3 to pos1 and to pos2, rounded to whole units. alpha and
    // beta are the cosine and sine of the direction from pos3 to pos1. Example: pos3 (0,0), pos1
    // (3,4) and pos2 (0,10) give r0 5, r1 10, JG 3, IG 6, S -8 and T 4.
    double r0 = Math.sqrt(Math.pow(pos3.x-pos1.x, 2) + Math.pow(pos3.y-pos1.y, 2));
    double r1 = Math.sqrt(Math.pow(pos3.x-pos2.x, 2) + Math.pow(pos3.y-pos2.y, 2));

    r0 = Math.round(r0);
    r1 = Math.round(r1);

    // If pos3 equals pos1, r0 is 0 and these ratios are NaN. Math.round turns NaN into 0, so all
    // four values written are 0.
    double alpha = Math.abs(pos3.x-pos1.x) / r0;
    double beta = Math.abs(pos3.y-pos1.y) / r0;
    double alpha1 = r0 * alpha;
    double beta1 = r0 * beta;
    double alpha2 = r1 * alpha;
    double beta2 = r1 * beta;

    int JG = (int)Math.round(alpha1);
    int IG = (int)Math.round(alpha2);
    int S = 0;
    int T = 0;

    afp.writeByte(GSAP_ORDER_CODE);
    // Eight bytes: JG, IG, S and T, each as a short.
    afp.writeByte(8);

    // The signs of S and T follow the offset from pos3 to pos1. When its x and y parts have
    // opposite signs, S is positive and T negative. Otherwise, including when either part is zero,
    // it is the reverse.
    if ((pos3.x < pos1.x && pos3.y > pos1.y) || (pos3.x > pos1.x && pos3.y < pos1.y)) {
      S = (int)Math.round(beta2);
      T = (int)Math.round(-beta1);

      afp.writeShort(JG);
      afp.writeShort(IG);
      afp.writeShort(S);
      afp.writeShort(T);

    } else {
      S = (int)Math.round(-beta2);
      T = (int)Math.round(beta1);

      afp.writeShort(JG);
      afp.writeShort(IG);
      afp.writeShort(S);
      afp.writeShort(T);
    }
  }

  /**
   * @param pos1
   * @throws AFPInternalException
   */
  public void writeGFARC_FullArc(Point2D pos1) throws AFPInternalException {
    if(!isValidPoints(new Point2D[]{pos1}))return;

    afp.writeByte(GFARC_ORDER_CODE);
    // Length 6 is the 4-byte point plus the multiplier and fraction bytes.
    afp.writeByte(0x06);
    afp.writePoint2bytes(pos1);
    afp.writeByte(0x01);//multiplier
    afp.writeByte(0);//fraction
  }

  /*
   * The GDD order is used to specify the extent parameter
   * of the object area.
   */
  public void writeSF_GDD(Point2D point) throws IOException, AFPInternalException {

    if(!isValidPoints(new Point2D[]{point}))return;

    // The 37 is tied to the bytes this method writes, so change the two together.
    afp.writeModcaSF("GDD", 37);
    afp.writeByte(GDD_ORDER_SUBDET);

    // 0x07 counts the seven bytes before the window specification: 0xb0, two zero bytes, 0x02,
    // then 0x00, 0x01 and 0x00.
    afp.writeByte(0x07);
    afp.writeByte(0xb0); //XrgBase
    afp.writeShort(0x00);
    afp.writeByte(0x2);

    afp.writeByte(0x00);
    afp.writeByte(0x01);
    afp.writeByte(0x00);
    //---------------------
    afp.writeByte(WINDOW_SPECIFICATION);
    afp.writeByte(0x12);

    //the bits from left-most treat as MSB.
    afp.writeFlagsInByte(new boolean[]{
        false,//continuation
        false,//discard
        false,//unused
        true, //1: measurement units
        false,//uniform scalling
        false,
        false,
        false,
    });
    afp.writeByte(0);//reserved

    afp.writeByte(0);
    afp.writeByte(0);
    afp.writeByte(0);

    afp.writeResolutionBytes();

    afp.writeShort(28672);
    afp.writeShort(0);
    afp.writeShort(point.x);
    afp.writeShort(0);
    afp.writeShort(point.y);

    afp.flush();
  }

  /**
   * This method specifies the line width.
   *
   * @param width
   */
  public void writeGSLW_SetLineWidth(int width)throws AFPInternalException {

    // Only 1 to 255 fits the single byte. 0 is skipped silently and other values are logged; in
    // both cases no order is written.
    if(width > 0 && width<256) {
      afp.writeByte(GSLW_ORDER_CODE);
      afp.writeByte(width);
    }else if(width !=0){
      logger.warning("wrong line thickness:"+width);
    }

  }

  /**
   * Writes segment end
   */
  public void writeEndSegment() throws IOException, AFPInternalException {

    afp.writeByte(END_SEGMENT_ORDER_CODE);
    afp.writeByte(0x00);//Length of this structured field minus 1.
  }

  /**
   * Writes begin segment of GOCA data.
   */

  public void writeBeginSegment() throws IOException, AFPInternalException {

    afp.writeByte(BSI_ORDER_CODE);
    // 0x0c counts the twelve bytes that follow: two origin shorts, two flag bytes, then offset x,
    // offset y and factor as shorts.
    afp.writeByte((short) 0x0c);//Length of this structured data field minus 1.
    afp.writeShort(0x00);//Origin
    afp.writeShort(0x00);//origin

    //each bit has the following meanings:
    // 0 default styler transform.
    // 0 default styler scale
    // 0 default styler rotation
    // 1 offset values for x and y provided.
    // 4 rest unused
    afp.writeByte(0);//flags
    afp.writeFlagsInByte(new boolean[]{
        false,
        false,
        false,
        true,
        false,
        false,
        false,
        false,

    });//flags

    //arbitrary offset for x and y
    afp.writeShort(10);//offset x
    afp.writeShort(0);//offset y
    afp.writeShort(10);//factor

  }

  /**
   * The method that will reset the color attribute.
   */

  public void resetColor() {
    currentColor = null;
  }

  /**
   * This Specifies the Color for GOCA Graphics
   *
   * @param color The color to set; ignored if null or unchanged
   * @throws AFPInternalException
   */

  public void setColor(Attr.Color color) throws AFPInternalException {
    // A null color writes nothing and does not clear the cached color. A color equal to the cached
    // one also writes nothing.
    if (color == null) return;
    if (color.equals(currentColor)) return;
    // The cache is updated before the level checks. When neither level 3 nor level 1 is supported,
    // nothing is written, yet the color still counts as current.
    currentColor = color; //just save it

    // GOCA colors need not be RRGGBB only;
    // we might have to embrace full support
    // of extended multi-byte color data type
    // in our GOCA dictionary in the
    // future, though (?)
    if(afp.isGocaLevelSupported(3)) {
      // One more than the color sequence, to count the 0x00 byte written before it.
      int Length = afp.getExtendedColorSequenceLength(color) + 1;
      afp.writeByte(GSPCOL_ORDER_CODE); //SPCOL-Set Process Color
      afp.writeByte(Length); //Length
      afp.writeByte(0x00);
      //Specifies whether the color values are to be treated
      //as primary colors, composite colors, or bi-level
      //colors.
      //00=primary colors
      afp.writeExtendedColorSequence(color);
    }else if(afp.isGocaLevelSupported(1))
      writeGSCECOL_SetExtendedColor(color);

  }

  /**
   * Specifies the GOCA Extended color
   *
   * @param color Specifies color information
   * @throws AFPInternalException
   */
  protected void writeGSCECOL_SetExtendedColor(Attr.Color color) throws AFPInternalException {
    if(color == null) return;
    afp.writeByte(GSCECOL_ORDER_CODE);
    // Length 2 covers the color index, written as a short.
    afp.writeByte((short) 0x02);
    short colorIndex = AFP.extendedColorToOCAColorIndex(color);
    if(colorIndex == 16)
      colorIndex = 7;
    afp.writeShort(colorIndex);
  }

  public void writeGOCABegin(Image image, Point2D coord, Point2D wh) throws IOException, AFPInternalException {

    // Unlike the drawing orders, invalid points here throw, so no BGR or BOG is written for them.
    if(!isValidPoints(new Point2D[]{coord, wh}))
      throw new AFPInternalException("Primitives' coordinate out of range");
    nameGocaSegment = afp.genImageName(image);


    //BGR
    afp.writeModcaSFNamed("BGR", nameGocaSegment);
    afp.writeModcaSFNamed("BOG", nameGocaSegment);
    modcaOrders.writeSF_OBD(coord);
    modcaOrders.writeSF_OBP(wh, 1, 0);

    writeSF_GDD(coord);
    afp.writeModcaSF("EOG", 8);

    //--------------------------------
    afp.startAccumulation();
    afp.writeModcaSF("GAD");
    writeBeginSegment();
  }

  public void writeGOCAEnd() throws IOException, AFPInternalException {
    afp.writeAccumulatedLength(1);
    afp.flush();

    // When no name has been set, EGR is written with a fixed hex name instead.
    if (nameGocaSegment != null) {
      afp.writeModcaSFNamed("EGR", nameGocaSegment);
    } else {
      afp.writeModcaSFNamedHex("EGR", "FFFF000000000000");
    }

  }


}
