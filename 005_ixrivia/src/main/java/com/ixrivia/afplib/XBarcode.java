/*
 * Writes one barcode as an AFP bar code object. The constructor takes origin, rotation, size and
 * the barcode from BarcodeParams, and it maps the barcode's type name through BARCODE_TYPES to an
 * AFP type byte, throwing IOException for unknown names. writeToAFP emits the begin, OBD, OBP,
 * BDD, end-of-group, BDA and end fields in a fixed order inside an accumulation on the AFP
 * serializer, and it rolls back if a step raises AFPInternalException. encBarcode must be set
 * through setEncBarcode before writeToAFP, because the BDA field takes its length and payload from
 * it.
 */
package com.ixrivia.afplib;

import com.ixrivia.afplib.barcodes.BarcodeParams;
import com.ixrivia.afplib.barcodes.BarcodeTag;
import com.ixrivia.graphics.vector.Barcode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * writes a barcode as an AFP bar code object.
 * Supported types: EAN-13 / EAN-8 / UPC-A / UPC-E / Code 39 / Code 128 / Codabar / i2of5 / Au post
 */
public class XBarcode extends XYObject {

	protected Barcode barcode;
	protected Point2D size;
	protected byte[] encBarcode;
	protected byte  type; //in the AFP barcode format
	protected String nameBarcode = "Unsupported";
	protected XPage page;

	//barcode type name -> AFP barcode type
	public static final Map BARCODE_TYPES = new HashMap();

	public static final String EAN_13_SIGN = "EAN-13";	
	public static final String EAN_8_SIGN = "EAN-8";	
	public static final String UPC_A_SIGN = "UPC-A";	
	public static final String UPC_E_SIGN = "UPC-E";	
	public static final String CODE_39_SIGN = "code39";	
	public static final String CODE_128_SIGN = "code128";	
	public static final String CODEBAR_SIGN = "codabar";	
	public static final String INTERLIVED_25_SIGN = "i2of5";	
	public static final String STATE_AU_SIGN = "au_post";	

	//expected number of barcode symbols, -1 when variable
	public static final int TYPE_EAN_13_LENGHT = 13;
	public static final int TYPE_EAN_8_LENGHT = 8;
	public static final int TYPE_UPC_A_LENGHT = 12;
	public static final int TYPE_UPC_E_LENGHT = 10;
	public static final int TYPE_CODE_39_LENGHT = -1;
	public static final int TYPE_CODE_128_LENGHT = -1;
	public static final int TYPE_CODEBAR_LENGHT = -1;
	public static final int TYPE_INTERLIVED_25_LENGHT = -1;
	public static final int TYPE_STATE_AU_LENGHT = 8;
	
	protected int heightMultipler = 4;
	protected Point2D extent = new Point2D(0, 0);
	protected int elementHeight = 256;
	protected int typeBarcode = 0;
	protected int typeModifier = 2;
	protected int color = 8;//liveDisplayColour
	protected int fontID = 255;
	protected int moduleWidth = 255;
	protected int widthToNarrowDefault = 0;
	
	//data validation
	protected String standardSymbols="0123456789";
	
	// correction ratio applied to the X axis of the object area
	protected double X_AXIS_CORRECTION_RATIO = 1.3;
	
	public BarcodeParams params;

	public static int codeTypeLength = 0;
	
	private ConfigManager optionsManager;

	/**
	 * writeFlagsInByte packs these eight booleans into the single BDA flags byte.
	 */
	protected boolean[] flagsBda = {false, false, false, false, false, false, false, false};

	static {
		BARCODE_TYPES.put(EAN_13_SIGN, new Byte((byte) 9));
		BARCODE_TYPES.put(EAN_8_SIGN, new Byte((byte) 8));
		BARCODE_TYPES.put(UPC_A_SIGN, new Byte((byte) 3));
		BARCODE_TYPES.put(UPC_E_SIGN, new Byte((byte) 5));
		BARCODE_TYPES.put(CODE_39_SIGN, new Byte((byte) 1));
		BARCODE_TYPES.put(CODE_128_SIGN, new Byte((byte) 17));
		BARCODE_TYPES.put(CODEBAR_SIGN, new Byte((byte) 13));
		BARCODE_TYPES.put(INTERLIVED_25_SIGN, new Byte((byte) 12));
		BARCODE_TYPES.put(STATE_AU_SIGN, new Byte((byte) 31));
	}
	
	public  Barcode getBarcode() {
		return barcode;
	}

	public  void setBarcode(Barcode bCode) {
		barcode = bCode;
	}

	public  byte[] getEncBarcode() {
		return encBarcode;
	}

	public  void setEncBarcode(byte[] eBarcode) {
		encBarcode = eBarcode;
	}

	public  byte getType() {
		return type;
	}

	public  void setType(byte barcodeType) {
		type = barcodeType;
	}
	
	public BarcodeTag getBarcodeTag() {
		return new BarcodeTag(this.getBarcode().getCode(), this.getBarcode().getType());
	}

	public XBarcode(BarcodeParams params, ConfigManager optionsManager) throws IOException {
		super(params.getOrigin(), params.getRotation());
		this.size = params.getSize();
		this.barcode = params.getBarcode();
		this.params = params;

		String code = this.barcode.getType();

		// The lookup is exact and case-sensitive, so "Code39" or "ean-13" is rejected.
		Byte value = (Byte)BARCODE_TYPES.get(code);
		if (value != null) {
			this.type = value.byteValue();
		} else {
			throw new IOException("Unsupported barcode type");
		}
		this.optionsManager = optionsManager;
	}

	public void writeToAFP(AFP serializer) throws IOException {
		// rollback discards everything written since startAccumulation, so a barcode that fails
		// with AFPInternalException leaves no partial object. An IOException skips the catch and
		// propagates to the caller.
		serializer.startAccumulation();
		try {
			serializer.writeModcaSF("BBC", 8);
			serializer.writeModcaSF("BOG", 8);
			writeSF_OBD(serializer);
			writeSF_OBP(serializer);
			writeSF_BDD(serializer, 31);
			serializer.writeModcaSF("EOG", 8);
			writeSF_BDA(serializer, 13);
			serializer.writeModcaSF("EBC", 8);
			serializer.stopAccumulation();
		} catch(AFPInternalException e) {
			serializer.errorHandler.warning("Exception writing barcode,"+nameBarcode);
			e.printStackTrace();
			serializer.rollback();
		}
	}

	protected byte[] encodeBarcode(String k, int typeLength) throws IOException {
		// k must have exactly typeLength characters; testSymbol then checks the barcode's own code
		// against standardSymbols.
		if (k.length() != typeLength) {
			throw new IOException("WRONG BARCODE LENGTH");
		}
		
		if (! testSymbol()) {
			throw new IOException("Wrong symbols, "+barcode.getCode());
		}

		byte[] ocd = new byte[k.length()];
		for (int i=0;i<k.length();i++) {
			// digits are encoded as 0xF0..0xF9
			byte value = (byte) ( 
				Byte.parseByte(""+ k.charAt(i), 10) + 
				240
			);
			ocd[i] = value;
		}

		return ocd;
	}

	protected void writeSF_BDA(AFP serializer, int lengthSF) throws IOException, AFPInternalException {
		// lengthSF covers the fixed part (13 from writeToAFP) and the encoded data length is added
		// to it, so 13 data bytes give 26.
		serializer.writeModcaSF("BDA", lengthSF+this.encBarcode.length);

		//flags
		serializer.writeFlagsInByte(this.flagsBda);

		//data offset
		Point2D offset = new Point2D(0, 0);
		serializer.writePoint2bytes(offset);

		//data
		serializer.writeBytes(this.encBarcode, 0, this.encBarcode.length);
	}

	//BDD I
	protected void writeSF_BDD(AFP serializer, int lengthSF) throws IOException, AFPInternalException {
		// With typeBarcode at its default of 0, writeBytes copies modifiers[0..2], which gives
		// 0x00 0x00 and then the type byte, for example 00 00 09 for EAN-13.
		byte[] modifiers = {0,0,this.type, 0,0,0,0,0};

		// The caller fixes the length (31 from writeToAFP), and it must match the bytes written
		// below, so adding or removing a field means changing it.
		serializer.writeModcaSF("BDD", lengthSF);
		serializer.writeMeasurementUnitBytes();
		serializer.writeResolutionBytes();
		serializer.writePoint2bytes(this.extent); // all bits must be set to 0

		serializer.writeBytes(modifiers, this.typeBarcode, 3);

		serializer.writeByte(this.typeModifier);
		serializer.writeByte(this.fontID);
		serializer.writeShort(this.color);

		serializer.writeByte(this.moduleWidth);
		serializer.writeShort(this.elementHeight);
		serializer.writeByte(this.heightMultipler);
		serializer.writeShort(this.widthToNarrowDefault);
	}

	//OBD II
	protected void writeSF_OBD(AFP serializer) throws IOException, AFPInternalException {
		serializer.writeModcaSF("OBD");

		serializer.writeModcaTripletHeader(67, 3);

		serializer.writeByte(1);
		serializer.writeTriplet_MeasurementUnits();
		// Passes this.size itself, so writing the descriptor scales the stored width and may swap
		// its axes before writeSF_OBP reads it.
		writeObjectAreaSize(this.size, serializer);
	}

	//OBP III
	protected void writeSF_OBP(AFP serializer) throws IOException, AFPInternalException {
		serializer.writeModcaSF("OBP");
		serializer.writeByte(1);
		serializer.writeByte(23);
		// Moves the stored origin in place: for 180 both axes shift by the size, so origin (100,
		// 200) with size (50, 30) becomes (150, 230); for 270 only x shifts, by size.y; 90 leaves
		// it unchanged. Each call adds the shift again, and size already reflects the scaling done
		// in writeSF_OBD.
		if(this.rotation == 90){//for rotated barcodes
		}else if(this.rotation == 180){
			this.origin.x += size.x;
			this.origin.y += size.y;
		}else if(this.rotation == 270){
			this.origin.x += size.y;
		}
		serializer.writePoint(this.origin);
		serializer.writeRotationBytes(this.rotation);
		serializer.writeByte(0);
		serializer.writeZeroPoint();
		serializer.writeRotationBytes(0);
		serializer.writeByte(0);
	}

	/**
	 * @param objSize is the size of the area to be coded in barcode.
	 */
	public void writeObjectAreaSize(Point2D objSize, AFP serializer) throws IOException, AFPInternalException {
		serializer.writeModcaTripletHeader(76, 9);

		serializer.writeByte(2);//OA specific subtype

		 //apply correction ratio to X axis
		objSize.x = (int) ((double)objSize.getX() * X_AXIS_CORRECTION_RATIO);
		objSize.y = objSize.getY();
		
		// fix for rotated barcodes
		rotateBarcodeCoordinates( objSize, objSize.x, objSize.getY());
		serializer.writePoint(objSize);//write OA size
		
	}
	
	// fix for rotated barcodes
	private void rotateBarcodeCoordinates( Point2D objSize, int x ,int y ){
		// Only 90 and 270 swap the axes; any other rotation leaves the point unchanged.
		if(this.rotation == 90 ||this.rotation == 270){
			objSize.x = y;
			objSize.y =x;
		}
	}

	private void calcModuleWidth() {
		int areaSize = size.x; // will be divided
		if(this.rotation == 90 ||this.rotation == 270){
			areaSize = size.y;
		}
		// Integer arithmetic truncates at each division. A size of 1300 with 13 encoded bytes and
		// resolution 240 gives 1300/16 = 81, times 1000 = 81000, divided by 240 = 337. The
		// resolution must not be zero.
		moduleWidth = (areaSize/(encBarcode.length+3) * 1000)/optionsManager.getResolution();
	}

	protected boolean testSymbol () {
		for (int i=0;i<barcode.getCode().length();i++) {
			// Any character not in standardSymbols rejects the code, and an empty code passes.
			if (standardSymbols.indexOf(barcode.getCode().charAt(i)) == -1) {
				return false;
			}
		}
		return true;
	}
}
