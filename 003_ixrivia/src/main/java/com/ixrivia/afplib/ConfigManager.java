/*
 * Holds the AFP renderer's options in a map keyed by option name, with defaults filled in by
 * resetOptions when the object is built. setOptionFromConfig looks a config key up in the static
 * optab table to get a short code, then parses the text value as an int, boolean, double, enum
 * string or plain string and stores it. The typed getters cast whatever the map holds under a
 * name. They expect a value to be present, which resetOptions supplies, and reset() removes it
 * again.
 */
package com.ixrivia.afplib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.lib.Session;

import java.util.HashMap;

/** Holds the AFP-related configuration options and their defaults. */
public class ConfigManager extends Object {
	private Session session = null;
	/**
	 * Each key in optab maps to one of these codes, and setOptionFromConfig switches on the code
	 * to pick the parser and the allowed values.
	 */
	private static final short O_AFPLOGLEVEL = 2;
	private static final short O_AFPUSEGRAYIMAGE = 3;
	private static final short O_AFP_RESOURCE_FILE= 5;
	private static final short O_USE_SHADING_PATTERNS = 6;
	private static final short O_USE_REPLICATE_AND_TRIM = 7;
	private static final short O_SHADING_PATTERN_RESOLUTION = 8;
	private static final short O_TRY_USING_TIFF_COMPRESSION = 9;
	private static final short O_RESOLUTION = 10;
	private static final short O_PTOCA_LEVEL = 11;
	private static final short O_GOCA_LEVEL = 12;
	private static final short O_BCOCA_LEVEL = 13;
	private static final short O_UNKNOWN_SYMBOL = 14;
	
	/**
	 * Maps an option name to an Integer, Double, Boolean or String; RESOURCE maps to null until a
	 * file name is set.
	 */
	private HashMap optionsMap;
	
	// The hashtable for specific options of this renderer
	private static final com.ixrivia.util.Hashtable optab;
	static
	{
		// Maps config keys to the option codes; a key missing here makes setOptionFromConfig
		// return false.
		optab = new com.ixrivia.util.Hashtable();
		optab.put("AFPLOGLEVEL", new Short(O_AFPLOGLEVEL));
		optab.put("AFPLOGLEVEL", new Short(O_AFPLOGLEVEL));
		optab.put("AFPGRAYIMAGE", new Short(O_AFPUSEGRAYIMAGE));
		
		optab.put("RESOURCE", new Short(O_AFP_RESOURCE_FILE));
		optab.put("USE_SHADING_PATTERNS", new Short(O_USE_SHADING_PATTERNS));
		optab.put("USE_REPLICATE_AND_TRIM", new Short(O_USE_REPLICATE_AND_TRIM));
		optab.put("TRY_USING_TIFF_COMPRESSION", new Short(O_TRY_USING_TIFF_COMPRESSION));
		optab.put("SHADING_PATTERN_RESOLUTION", new Short(O_SHADING_PATTERN_RESOLUTION));
		optab.put("RESOLUTION", new Short(O_RESOLUTION));
		optab.put("USE_PTOCA_LEVEL", new Short(O_PTOCA_LEVEL));
		optab.put("USE_GOCA_LEVEL", new Short(O_GOCA_LEVEL));
		optab.put("USE_BCOCA_LEVEL", new Short(O_BCOCA_LEVEL));
			
		optab.put("UNKNOWN_SYMBOL", new Short(O_UNKNOWN_SYMBOL));
	}
	
	public ConfigManager(Session session) {
		super();
		this.session = session;
		this.optionsMap = new HashMap();
		
		// The defaults must be stored first, because the boolean, double and resolution setters
		// read the current value as their fallback.
		resetOptions();
	}
	
	
	/**
	 * Clears the defaults too; resetOptions puts them back.
	 */
	public void reset() {
		optionsMap.clear();
	}

	
	/**
	 @return the session object.
	 */
	public Session getLogger() {
		return session;
	}

	
	public boolean setOptionFromConfig(String key, String value) {
		
		Short opt = (Short)optab.get(key);
		// Only an unknown key gives false; a known key with an unparsable value still gives true
		// after logging a warning and storing a fallback.
		if (opt == null) 
			return false;

		
		switch (opt.shortValue()) {
		
			case O_AFPLOGLEVEL:
				setOptionInt(value, "AFPLOGLEVEL", 1, new int[] {0, 1, 2, 3});
				break;
	
			case O_AFPUSEGRAYIMAGE: 

				setOptionBoolean(value, "AFPGRAYIMAGE");
							
				break;

			case O_AFP_RESOURCE_FILE:
				// a file name to be used as output for AFP Resources
				optionsMap.put("RESOURCE", value.trim());
				break;
				
			case O_USE_SHADING_PATTERNS:
			
					// With no break, the same value is also parsed into
					// TRY_USING_TIFF_COMPRESSION.
					setOptionBoolean(value, "USE_SHADING_PATTERNS");
				// no break;
			case O_TRY_USING_TIFF_COMPRESSION:
			
					setOptionBoolean(value, "TRY_USING_TIFF_COMPRESSION");
					break;
				
			case O_USE_REPLICATE_AND_TRIM:
				
					setOptionBoolean(value, "USE_REPLICATE_AND_TRIM");
					
							
				break;
			
			case O_SHADING_PATTERN_RESOLUTION:

					setOptionDouble(value, "SHADING_PATTERN_RESOLUTION");
					
				break;
				
			case O_RESOLUTION:
			
					// The number is stored times ten, and the fallback is the current value
					// divided by ten. For example, "1440" stores 14400, while "abc" with the
					// default 14400 falls back to 1440 and stores 14400 again.
					int res =
							parseInt(value, "RESOLUTION", getOptionInt("RESOLUTION") / 10);
					optionsMap.put("RESOLUTION", new Integer(res * 10));
							
				break;
			
			case O_PTOCA_LEVEL:
			
			
					// A number outside {1, 2, 3}, e.g. "5", stores the default 1 with no warning,
					// and the earlier value is lost.
					setOptionInt(value, "USE_PTOCA_LEVEL", 1, new int[] {1, 2, 3});

				break;
				
			case O_GOCA_LEVEL:


					
					setOptionInt(value, "USE_GOCA_LEVEL", 0, new int[] {0, 1});

				
				break;
				
			case O_BCOCA_LEVEL:


					
					setOptionInt(value, "USE_BCOCA_LEVEL", 0, new int[] {0, 1});

				
				break;
				
				
			case O_UNKNOWN_SYMBOL:
			
					
					// Only the exact spellings count, so "blank" logs a warning and stores
					// "Question".
					setOptionEnum(value, "UNKNOWN_SYMBOL", "Question", new String[] {"Question", "Blank", "Ignore"});

					
				break;
				
			default:
				break;
		}
		return true;

	}
	
	/**
	 * The match is exact and case-sensitive. With no match, the default value is stored.
	 */
	private void setOptionEnum(String value, String optionName, String defaultValue, String[] values) {
		
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				optionsMap.put(optionName, value);		
				return;
			}
		}
		
		session.warning("Invalid " + optionName + " value: " + value + "; setting ignored; default value of " + defaultValue + " applied");			
		optionsMap.put(optionName, defaultValue);
	}
	
	/**
	 * The fallback here is the given default, not the value stored before.
	 */
	private void setOptionInt(String value, String optionName, int defaultValue, int[] values) {
		
		int res =parseInt(value, optionName, defaultValue, values);
		optionsMap.put(optionName, new Integer(res));		
	}
	
	private void setOptionBoolean(String value, String optionName) {
		
		// The fallback is the value already stored, so bad input leaves the option unchanged.
		boolean b = parseBoolean(value, optionName, getOptionBoolean(optionName));
		optionsMap.put(optionName, b ? Boolean.TRUE : Boolean.FALSE);		
	}
	
	private void setOptionDouble(String value, String optionName) {
		
		// A value that does not parse keeps the current stored double.
		double res =
				parseFloat(value, optionName, getOptionDouble(optionName));
		optionsMap.put(optionName, new Double(res));		
	}
	
	public void setOption(String name, Object value) {
		optionsMap.put(name, value);		
	}
	
	public int getOptionInt(String name) {
		// Casts the stored object, so the name must hold an Integer.
		return ((Integer)optionsMap.get(name)).intValue();		
	}
	
	public double getOptionDouble(String name) {
		
		return  ((Double)optionsMap.get(name)).doubleValue();
		
	}
	public boolean getOptionBoolean(String name) {
		return  ((Boolean)optionsMap.get(name)).booleanValue();
	}
	
	
	public String getOptionString(String name) {
		return ((String)optionsMap.get(name));
	}
	
	public void resetOptions() {
		setOption("AFPLOGLEVEL",  new Integer(1));
		setOption("AFPGRAYIMAGE", new Boolean(false));

		// With no entry set, getResourceFile returns this null.
		setOption("RESOURCE", null);
		setOption("USE_SHADING_PATTERNS", new Boolean(false));
		
		setOption("USE_REPLICATE_AND_TRIM", new Boolean(false));
		setOption("TRY_USING_TIFF_COMPRESSION", new Boolean(false));
		setOption("SHADING_PATTERN_RESOLUTION", new Double(0.25));
		setOption("RESOLUTION", new Integer(14400));
			
		setOption("USE_PTOCA_LEVEL", new Integer(1));
		setOption("USE_GOCA_LEVEL", new Integer(0));
		setOption("USE_BCOCA_LEVEL", new Integer(0));
		setOption("UNKNOWN_SYMBOL", "Question");
		
		
	}

	/** AFPLOGLEVEL	a number from 0 (less log info) up to 3
	 (default: 1).*/
	public int getLogLevel() {return getOptionInt("AFPLOGLEVEL");
	}

	
	/**
	@return true if images should be embedded as greyscale (default: false). */
	public boolean isUseGreyscaleImage() {
		return getOptionBoolean("AFPGRAYIMAGE");
	}

	/**
	 @return filename of the resource file, or null if none is set.
	 */
	public String getResourceFile() {
		try {
			// If setOption stored a non-String under RESOURCE, the cast fails and this method
			// returns null instead.
			return getOptionString("RESOURCE");
		} catch (Exception e) {
			return null;
		}
	}


	/** @return <b>USE_SHADING_PATTERNS</b> (default: false)*/
	public boolean isUseShadingPatterns() {
		return getOptionBoolean("USE_SHADING_PATTERNS");
	}

	
	/** @return <b>USE_REPLICATE_AND_TRIM</b> (default: false) */
	public boolean isReplicateAndTrim() {
		return getOptionBoolean("USE_REPLICATE_AND_TRIM");
	}
	


	/** 
	 * @return <b>TRY_USING_TIFF_COMPRESSION</b> (default: false)
	 * */
	public boolean isTryUsingTiffCompression() {
		return getOptionBoolean("TRY_USING_TIFF_COMPRESSION");
	}

	/** @return <b>SHADING_PATTERN_RESOLUTION</b> (default: 0.25) */
	public double getShadingPatternResolution() {
		return getOptionDouble("SHADING_PATTERN_RESOLUTION");
	}
	
	/** @return <b>RESOLUTION</b>, stored as a multiple of 10 (default: 14400). */
	public int getResolution() {
		return getOptionInt("RESOLUTION");
	}
	
	
	public int getPtocaLevels() {return this.getOptionInt("USE_PTOCA_LEVEL");
	}
	public int getGocaLevels() {return this.getOptionInt("USE_GOCA_LEVEL");
	}
	public int getBcocaLevels() {return this.getOptionInt("USE_BCOCA_LEVEL");
	}
	
	public String getActionUnrecognizedChar() { return getOptionString("UNKNOWN_SYMBOL"); }
	
	// returns the old value if the parsed one is not among the allowed values
	private int parseInt (String value, String oName, int valueOld, int[] values) {
		// A non-numeric value logs a warning and yields valueOld. A numeric value outside the
		// allowed set also yields valueOld, but without a warning.
		int v = parseInt(value, oName, valueOld);
		
		for (int i = 0; i < values.length; i++) {
			if (values[i] == v) {
				return v;			
			}
		}
		return valueOld;
		
	}
	
	
	private int parseInt (String value, String oName, int valueOld) {
		
		int res = valueOld;
		try {
			// Surrounding whitespace is trimmed, so " 2 " parses as 2.
			res = Integer.parseInt(value.trim());
		} catch (NumberFormatException n) {			
			session.warning("Invalid " + oName + " value: " + value + "; setting ignored; default value of " + valueOld + " applied");			
		}
		return res;
	}
	
	
	private double parseFloat (String value, String oName, double valueOld) {
		
		double res = valueOld;
		try {
			res = Double.parseDouble(value);
		} catch (NumberFormatException n) {			
			session.warning("Invalid " + oName + " value: " + value + "; setting ignored; default value of " + valueOld + " applied");			
		}
		return res;
	}
	
	
	
	private boolean parseBoolean (String value, String oName, boolean valueOld) {
		
		boolean res = valueOld;
		// Trimmed and lower-cased, so "YES", " True" and "1" all count as true, and "No" or "0" as
		// false.
		value = value.trim().toLowerCase();
		if ("true".equals(value) || "yes".equals(value) || "1".equals(value)) {
			res = true;
		}  
		else if ("false".equals(value) || "no".equals(value) || "0".equals(value)) {
			res = false;
		}  
			else {
				// Any other word, e.g. "on", keeps valueOld.
				session.warning("Invalid " + oName + " value: " + value + "; setting ignored; default value of " + valueOld + " applied");			
		}
		return res;
	}


}
