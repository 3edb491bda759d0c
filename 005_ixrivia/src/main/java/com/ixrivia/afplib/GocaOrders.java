package com.ixrivia.afplib;

import com.ixrivia.graphics.Image;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.xep.pre.Attr;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Class for Graphics Object Content Architecture (GOCA) orders.
 * It realize the listing GOCA prosessor functions.
 * Each method create different GOCA order (sequence carry out some GOCA function).
 */
public class GocaOrders {

    public static final short GDD_ORDER_SUBDET = 0xf7; //Graphics Data Descriptor subparam
    public static final short WINDOW_SPECIFICATION = 0xf6;
    public static final short GEAR_ORDER_CODE = 0x60; //GOCA
    public static final short GBAR_ORDER_CODE = 0x68;
    public static final short GFLT_ORDER_CODE = 0xC5;
    public static final short GLINE_ORDER_CODE = 0xC1;
    public static final short GSAP_ORDER_CODE = 0x22;
    public static final short GFARC_ORDER_CODE = 0xC7;
    public static final short GSLW_ORDER_CODE = 0x19;
    public static final short END_SEGMENT_ORDER_CODE = 0x71;
    public static final short BSI_ORDER_CODE = 0x70;
    public static final short GSCECOL_ORDER_CODE = 0x26;
    public static final short GSPCOL_ORDER_CODE = 0xB2;
    public static final short CHST_ORDER_CODE = 0xC3;
    public static final short GBOX_ORDER_CODE = 0xC0;
    public static final short GSCC_ORDER_CODE = 0x33;
    public static final short GSCS_ORDER_CODE = 0x38;
    public static final short GSCR_ORDER_CODE = 0x39;
    public static final short GSCA_ORDER_CODE = 0x34;
    private AFP afp = null;
    private ErrorHandler logger = null;
    static final String ERROR_BAD_PRIMITIVE_COORDINATES
            = "Primitives' coordinate out of range";
    /**
     * Holds the last color emitted and is used only to suppress repeated color orders. null means
     * none has been emitted yet.
     */
    private Attr.Color currentColor = null;
    //character precision modes for GSCR
    public static final short GSCR_MODE_DRAWING_DEFAULT = 0;
    public static final short GSCR_MODE_STRING_PRECISION = 1;
    public static final short GSCR_MODE_CHARACTER_PRECISION = 2;
    /**
     * Set by writeGOCABegin and reused by writeGOCAEnd, so EGR carries the same name as BGR and
     * BOG.
     */
    String nameGocaSegment;

    /**
     * Creates new Instance of GocaOrders class
     * @param afp
     */
    public GocaOrders(AFP afp, ErrorHandler logger) {
        super();
        this.afp = afp;
        this.logger = logger;
        // Because the cache starts empty, the first setColor after construction is always written.
        resetColor();
    }

    private boolean isValidPoints(Point2D[] points) {
        return isValidPoints(points, ERROR_BAD_PRIMITIVE_COORDINATES);
    }

    /**
     * Rejects null points and any coordinate above 0xFFFF; negative coordinates are not checked.
     * The array itself must not be null. A failure only logs a warning, and the calling writer
     * then skips its order entirely.
     */
    private boolean isValidPoints(Point2D[] points, String errorMessage) {
        for (int i = 0; i < points.length; i++) {
            if ((points[i] == null)
                    || (points[i].x > 0xFFFF || points[i].y > 0xFFFF)) {
                logger.warning(errorMessage);
                return false;
            }
        }

        return true;
    }

    /**
     * Text given StartPoint
     * Not draw the text, show where begin draw text.
     * @param startPoint
     * @param text
     * @throws AFPInternalException
     */
    public void writeTextGivenPosition(Point2D startPoint, String text)
            throws AFPInternalException {

        Point2D[] coordinates = new Point2D[]{startPoint};
        if (!isValidPoints(coordinates)) {
            return;
        }

        // This is one byte per text character plus four for the start point, so "ABC" gives 7. The
        // length is a single byte, so text longer than 251 characters does not fit.
        int dataLength = 4 + text.length();

        afp.writeByte(CHST_ORDER_CODE);
        afp.writeByte(dataLength);
        afp.writePoint2bytes(startPoint);
        // Encoding failures are logged, not thrown. By then the order code, length and start point
        // have already been written.
        try {
            afp.writeText(text);
        } catch (AFPException ae) {
            logger.error(ae.toString());
        } catch (UnsupportedEncodingException uee) {
            logger.error(uee.toString());
        }
    }

    /**
     * Set Character Cell Extension (GSCC)
     * @param height
     * @throws AFPInternalException
     */
    public void writeGSCC_SetCharacterCell(double height)
            throws AFPInternalException {
        afp.writeByte(GSCC_ORDER_CODE);
        afp.writeByte(0x04);
        //Set the Width and Height of the Cell extension
        //as the same value, so they present a square.
        afp.writeShort((int) height);
        afp.writeShort((int) height);
    }

    /**
     * Set Character Set (GSCS) for AFP
     * @param csn the number of character set
     * @throws AFPInternalException
     */
    public void writeGSCS_SetCharacterSet(int csn)
            throws AFPInternalException {
        afp.writeByte(GSCS_ORDER_CODE);
        afp.writeByte(csn);
    }

    /**
     * Set Character Precision (GSCR).
     * @param mode  the character precision value (OCA mode).
     * @throws AFPInternalException
     */
    public void writeGSCR_SetCharacterPrecision(int mode)
            throws AFPInternalException {
        afp.writeByte(GSCR_ORDER_CODE);
        afp.writeByte(mode);
    }

    /**
     * Set Character Angle (GSCA)
     * @param degrees  angle of the text, must be 0, 90, 180 or 270
     * @throws AFPInternalException
     */
    public void writeGSCA_SetCharacterAngle(int degrees)
            throws AFPInternalException {
        afp.writeByte(GSCA_ORDER_CODE);
        afp.writeByte(0x04); // length of the fields

        // The angle is sent as a direction vector of length 10: 0° → (10, 0), 90° → (0, 10), 180°
        // → (-10, 0), 270° → (0, -10). Any other angle logs a warning and falls back to 0°.
        int x = 0;
        int y = 0;
        if (degrees == 0) {
            x = 10;
        } else if (degrees == 90) {
            y = 10;
        } else if (degrees == 180) {
            x = -10;
        } else if (degrees == 270) {
            y = -10;
        } else {
            logger.warning("This angle not support: " + degrees);
            x = 10;
        }
        afp.writeShort(x);
        afp.writeShort(y);
    }

    /**
     * Draw a Box given coodinates
     * Creates a rectangle between two corner points, wrapped in an area.
     * @param startPoint
     * @param endPoint
     * @throws AFPInternalException
     */
    public void writeGBOX_Box(Point2D startPoint, Point2D endPoint)
            throws AFPInternalException {
        Point2D[] coordinates = new Point2D[]{startPoint, endPoint};
        if (!isValidPoints(coordinates)) {
            return;
        }
        // The box must be written between GBAR and GEAR in exactly this order.
        writeGBAR_BeginArea();
        afp.writeByte(GBOX_ORDER_CODE);
        afp.writeByte(0x0A); // length of the fields
        afp.writeFlagsInByte(new boolean[]{false, false, true, false, false,
                    false, false, false});
        afp.writeByte(0x00); // reserved
        afp.writePoint2bytes(startPoint);
        afp.writePoint2bytes(endPoint);
        writeGEAR_EndArea();
    }

    /**
     * Begin Area
     * This AFP function indicates to the AFP that a closed polygon will be generated,
     * thus outlining an area of arbitrary dimension. Any draw order following this one will visually outline the area
     */
    public void writeGBAR_BeginArea() throws AFPInternalException {
        afp.writeByte(GBAR_ORDER_CODE);
        afp.writeByte(0x01);
    }

    /**
     * Write GOCA order for finish draw of area
     */
    public void writeGEAR_EndArea() throws AFPInternalException {
        afp.writeByte(GEAR_ORDER_CODE);
        afp.writeByte(0x00);// length of the fields
    }

    public void writeCurveLine(Point2D startPoint,
                               Point2D endPoint,
                               Point2D[] controlPoints) throws AFPInternalException {
        Point2D[] endpoints = new Point2D[]{startPoint, endPoint};
        if (!isValidPoints(endpoints)) {
            return;
        }
        // controlPoints must not be null. An empty array is accepted and yields a curve of start
        // and end only.
        if (!isValidPoints(controlPoints)) {
            return;
        }

        // Start, control and end points take four bytes each, so two control points give (2 + 2) ×
        // 4 = 16. The length is a single byte, so at most 61 control points fit.
        int dataLength = (controlPoints.length + 2) * 4;
        afp.writeByte(GFLT_ORDER_CODE);
        afp.writeByte(dataLength);
        afp.writePoint2bytes(startPoint);
        for (int i = 0; i < controlPoints.length; i++) {
            afp.writePoint2bytes(controlPoints[i]);
        }
        afp.writePoint2bytes(endPoint);
    }

    /**
     * Draw Line
     * This order cause a series of lines of the line thickness defined to be drawn
     * connecting points until the last point specified
     * @param points
     */
    public void writeGLINE_LineGivenPosition(Point2D[] points)
            throws AFPInternalException {
        // Each point takes four bytes, so three points give 12. points must be non-empty, since
        // points[0] is read unconditionally.
        int dataLength = points.length * 4;
        int ind2 = points.length - 1;

        if (!isValidPoints(points)) {
            return;
        }

        afp.writeByte(GLINE_ORDER_CODE);
        afp.writeByte(dataLength);
        afp.writeShort(points[0].x); // X start
        afp.writeShort(points[0].y); // Y start
        for (int i = 1; i < ind2; i++) {
            afp.writeShort(points[i].x);
            afp.writeShort(points[i].y);
        }
        if (ind2 > 0) {
            afp.writeShort(points[ind2].x); // X end
            afp.writeShort(points[ind2].y); // Y end
        }
    }

    /**
     * Set arc parameters (GSAP)
     * @param startPoint
     * @param anInnerPoint
     * @param endPoint
     * @throws AFPInternalException
     */
    public void writeGSAP_SetArcParameters(Point2D startPoint,
                                           Point2D anInnerPoint,
                                           Point2D endPoint)
            throws AFPInternalException {

        Point2D[] coordinates =
                new Point2D[]{startPoint, anInnerPoint, endPoint};
        if (!isValidPoints(coordinates)) {
            return;
        }

        // dist1 is the start-to-end distance and dist2 the inner-to-end distance, both rounded to
        // whole units. For example, start (0,0), inner (30,0) and end (30,40) give dist1 50 and
        // dist2 40.
        double dist1 = Math.sqrt(Math.pow(endPoint.x - startPoint.x, 2)
                                 + Math.pow(endPoint.y - startPoint.y, 2));
        double dist2 = Math.sqrt(Math.pow(endPoint.x - anInnerPoint.x, 2)
                                 + Math.pow(endPoint.y - anInnerPoint.y, 2));
        dist1 = Math.round(dist1);
        dist2 = Math.round(dist2);
        // In that example sinus is 30/50 = 0.6 and cosinus is 40/50 = 0.8. When start equals end,
        // dist1 is 0, both ratios are NaN, and Math.round turns every derived value into 0.
        double sinus = Math.abs(endPoint.x - startPoint.x) / dist1;
        double cosinus = Math.abs(endPoint.y - startPoint.y) / dist1;

        // lSinus comes back to the horizontal span (30 in the example), and lSinus1 scales the
        // same ratio to dist2 (0.6 × 40 = 24).
        long lSinus = Math.round(sinus * dist1);
        long lSinus1 = Math.round(sinus * dist2);

        afp.writeByte(GSAP_ORDER_CODE);
        // Four 2-byte values follow.
        afp.writeByte(0x08); //length of fields
        afp.writeShort((int) lSinus);
        afp.writeShort((int) lSinus1);

        // The signs of the last two values depend on the direction from start to end: when dx and
        // dy have opposite signs, the cosine terms swap. The example, with both positive, takes
        // the else branch and writes -32 and 40.
        if (((endPoint.x < startPoint.x) && (endPoint.y > (startPoint.y)))
            || ((endPoint.x > startPoint.x) && (endPoint.y < startPoint.y))) {
            afp.writeShort((int)  Math.round(cosinus * dist2));
            afp.writeShort((int)  Math.round(-cosinus * dist1));
        } else {
            afp.writeShort((int)  Math.round(-cosinus * dist2));
            afp.writeShort((int) Math.round(cosinus * dist1));
        }
    }

    public void writeGFARC_FullArc(Point2D startPoint)
            throws AFPInternalException {

        Point2D[] coordinates = new Point2D[]{startPoint};
        if (!isValidPoints(coordinates)) {
            return;
        }

        afp.writeByte(GFARC_ORDER_CODE);
        // The six bytes are the four bytes of the start point plus the two trailing bytes.
        afp.writeByte(0x06); //length of fields
        afp.writePoint2bytes(startPoint);
        afp.writeByte(0x01);
        afp.writeByte(0x00);
    }

    /**
     * Method for Write Graphics Data Descriptor subparam and subparams "Window Specification "
     * @param size - size of data structure
     * @throws IOException, AFPInternalException
     */
    public void writeSF_GDD(Point2D size)
            throws IOException, AFPInternalException {
        //Graphics Data Descriptor (GDD) subfield
        //Window Specification subparam (WINDOW_SPECIFICATION)

        Point2D[] coordinates = new Point2D[]{size};
        if (!isValidPoints(coordinates)) {
            return;
        }

        afp.writeModcaSF("GDD", 0x25);

        afp.writeByte(GDD_ORDER_SUBDET);
        // Seven bytes follow: 0xB0, one 2-byte field and four single bytes.
        afp.writeByte(0x07); //length of fields
        afp.writeByte(0xB0);
        afp.writeShort(0x0000);
        afp.writeByte(0x02);
        afp.writeByte(0x00);
        afp.writeByte(0x01);
        afp.writeByte(0x00);

        //Writing sub_field "Window Specification "(WINDOW_SPECIFICATION)
        afp.writeByte(WINDOW_SPECIFICATION);
        afp.writeByte(0x12);//length of fields
        afp.writeFlagsInByte(new boolean[]{false, false, false, true, false, false, false, false});
        afp.writeByte(0x00);
        afp.writeByte(0x00);
        afp.writeByte(0x00);
        afp.writeResolutionBytes();
        afp.writeShort(0x7000);
        afp.writeShort(0x0000);//Window Clip Left
        // The clip window spans 0..size.x horizontally and 0..size.y vertically.
        afp.writeShort(size.x);//Window Clip Right (width)
        afp.writeShort(0x0000);//Window Clip Bottom
        afp.writeShort(size.y);//Window Clip Top (height)

        afp.flush();
    }

    /**
     * Write Object ara position (OBP) structured field
     * @param startPoint (include also the rotation)
     */
    public void writeSF_OBP(Point2D startPoint)
            throws IOException, AFPInternalException {
        Point2D[] coordinates = new Point2D[]{startPoint};
        if (!isValidPoints(coordinates)) {
            return;
        }

        afp.writeModcaSF("OBP");
        afp.writeByte(0x01);//coordinate system
        afp.writeByte(0x17);// length of fields

        //Object Area Position
        afp.writePoint(startPoint); //object area origin
        afp.writeRotationBytes(0); //set drawing with 0 degree angle
        afp.writeByte(0x00); //reserved

        //Reference Point
        afp.writeZeroPoint();
        afp.writeRotationBytes(0);
        afp.writeByte(0x00); //resereved

        afp.flush();
    }

    /**
     * Write Set Line width (GSLW) for draw the line
     * @param width - line width, 1 to 255; 0 writes nothing
     */
    public void writeGSLW_SetLineWidth(int width)
            throws AFPInternalException {
        // Only 1..255 fit the one-byte operand. A width of 0 writes nothing without a warning,
        // while negative or larger values write nothing and log.
        if (width > 0 && width < 0x100) {
            // Write Graphics Set Line Width Order
            afp.writeByte(GSLW_ORDER_CODE);
            afp.writeByte(width);
        } else if (width != 0) {
            logger.warning("wrong line thickness:" + width);
        }
    }

    /**
     * Method for Write order - End Segment(ESG) which end Segments(Figures)
     * @throws IOException, AFPInternalException
     */
    public void writeEndSegment()
            throws IOException, AFPInternalException {

        afp.writeByte(END_SEGMENT_ORDER_CODE);
        afp.writeByte(0x00);
    }

    /**
     * Method for Write order - Begin Segment(BSG) which create Segments(Figures).
     * @throws IOException, AFPInternalException
     */
    public void writeBeginSegment()
            throws IOException, AFPInternalException {

        //BSG
        afp.writeByte(BSI_ORDER_CODE);
        // Twelve bytes follow: two 2-byte fields, the sub-parameter id, one flag byte and three
        // 2-byte values.
        afp.writeByte(0x0C); //length of fields
        afp.writeShort(0x0000); //name must be 0
        afp.writeShort(0x0000);//must be 0 (in GDD must be 0 also)
        //writing the sub_field in BSG(Begin Segment structure field)
        afp.writeByte(0x00); //sub_param id
        afp.writeFlagsInByte(
                new boolean[]{false, false, false, true, false, false, false, false}); //intrepretation
        afp.writeShort(0x000A); //width
        afp.writeShort(0x0000); //bottom
        afp.writeShort(0x000A); //height
    }

    /**
     * Method for Write Object Area Descriptor structured field.
     * Structured field describing the area of the page that the GOCA Object can affect when invoked on a page
     * @param size - size of data structure
     * @throws IOException, AFPInternalException
     */
    public void writeSF_OBD(Point2D size)
            throws IOException, AFPInternalException {
        Point2D[] coordinates = new Point2D[]{size};
        if (!isValidPoints(coordinates)) {
            return;
        }
        // Write Object Area Descriptor structured field
        afp.writeModcaSF("OBD");

        // Triplet 0x43
        afp.writeModcaTripletHeader(0x43, 0x03);
        afp.writeByte(0x01);
        afp.flush();
        afp.writeTriplet_MeasurementUnits();

        // Triplet 0x4C: Object Area Size
        writeObjectAreaSize(size, afp);

        // flush buffer
        afp.flush();
    }

    /**
     * Method for writing Object Area Size triplet
     * @param size - size of data structure
     * @throws IOException, AFPInternalException
     */
    private void writeObjectAreaSize(Point2D size, AFP afp)
            throws IOException, AFPInternalException {
        Point2D[] coordinates = new Point2D[]{size};
        if (!isValidPoints(coordinates)) {
            return;
        }
        // Triplet 4C
        afp.writeModcaTripletHeader(0x4C, 0x09);
        // OBJECT AREA SIZE
        afp.writeByte(0x02); // object area size and units
        size.x = size.getX();
        size.y = size.getY();
        afp.writePoint(size);
        afp.flush();
    }

    public void resetColor() {
        currentColor = null; // unset
    }

    public void setColor(Attr.Color c) throws AFPInternalException {
        if (c == null) {
            return;
        }
        // A color equal to the last one written is skipped. resetColor clears this cache, forcing
        // the next setColor to be emitted.
        if (c.equals(this.currentColor)) {
            //same color as the last one -> skip
            return;
        }
        currentColor = c;

        // currentColor is updated before this check, so when neither GOCA level is supported the
        // color is cached but no order is written.
        if (afp.isGocaLevelSupported(3)) {
            // The extra 1 counts the 0x00 byte written ahead of the color sequence.
            int dataLen = 1 + afp.getExtendedColorSequenceLength(c);
            afp.writeByte(GSPCOL_ORDER_CODE); //GSPCOL: Graphics Set Process Color
            afp.writeByte(dataLen);
            afp.writeByte(0x00);
            afp.writeExtendedColorSequence(c);
        } else if (afp.isGocaLevelSupported(1)) {
            writeGSCECOL_SetExtendedColor(c);
        }
    }

    /**
     * Method wite order for set "Extended Color"
     * @param c - color to set
     * @throws AFPInternalException
     */
    protected void writeGSCECOL_SetExtendedColor(Attr.Color c)
            throws AFPInternalException {

            if (c == null) {
                return;
            }
            afp.writeByte(GSCECOL_ORDER_CODE);
            afp.writeByte(0x02);
            short i = AFP.extendedColorToOCAColorIndex(c);
            // Only index 16 is remapped; every other index is written as returned, in a 2-byte
            // field.
            if (i == 16) {
                i = 7; // "Neutral (White)" in OCA
            }
            afp.writeShort(i);
    }

    /**
     * Begin Graphics object, begin the document for graphic in GOCA
     * @param obj - object (figure)
     * @param imageSize - image size in AFP metrics
     * @param imagePosition - image position in AFP metrics
     * @throws IOException, AFPInternalException
     */
    public void writeGOCABegin(Image obj, Point2D imageSize,
                               Point2D imagePosition)
            throws IOException, AFPInternalException {
        // Unlike the other writers, invalid points throw here, before any part of the object is
        // written.
        Point2D[] coordinates = new Point2D[]{imageSize, imagePosition};
        if (!isValidPoints(coordinates)) {
            throw new AFPInternalException(
                    ERROR_BAD_PRIMITIVE_COORDINATES);
        }

        nameGocaSegment = afp.genImageName(obj);
        afp.writeModcaSFNamed("BGR", nameGocaSegment);
        afp.writeModcaSFNamed("BOG", nameGocaSegment);
        writeSF_OBD(imageSize);
        writeSF_OBP(imagePosition);
        writeSF_GDD(imageSize);
        afp.writeModcaSF("EOG", 0x08);
        // Accumulation begins just before GAD, and writeGOCAEnd closes it with
        // writeAccumulatedLength. Every order written between writeGOCABegin and writeGOCAEnd
        // therefore falls inside this GAD.
        afp.startAccumulation();
        afp.writeModcaSF("GAD");
        writeBeginSegment();
    }

    /**
     * Write GOCA order for finish figure.
     * @throws IOException
     */
    public void writeGOCAEnd() throws IOException, AFPInternalException {
        // Must follow a writeGOCABegin on this instance, since it completes the length of the GAD
        // opened there.
        afp.writeAccumulatedLength(1);
        afp.flush();

        // Without a preceding writeGOCABegin no name is stored, so EGR is written with a fixed hex
        // name instead.
        if (nameGocaSegment != null) {
            afp.writeModcaSFNamed("EGR", nameGocaSegment);
        } else {
            // write a dummy thru writeModcaSFNamedHex
            afp.writeModcaSFNamedHex("EGR", "FFFF000000000000");
        }
    }

} // End of class
