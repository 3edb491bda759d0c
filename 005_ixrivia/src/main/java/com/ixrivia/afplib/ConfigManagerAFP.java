/*
 * Reads AFP output settings from configuration <option/> elements into the inherited optionsMap
 * and serves them back as typed values. Each known option name is mapped to a short code in the
 * inherited static optab, which every subclass shares. setOptionFromConfig looks up that code and
 * hands the raw string to a parse helper of the matching type, and the getters read the stored
 * value back. The constructor must run resetOptions before any option is set or read, because the
 * boolean and double setters fall back to the value already stored, and the getters cast map
 * entries that would otherwise be missing.
 */
package com.ixrivia.afplib;

import com.ixrivia.xep.lib.Session;

import java.util.HashMap;

public class ConfigManagerAFP extends ConfigManagerBase{

    static final short O_AFPLOGLEVEL   = 2;
    static final short O_AFP_RESOURCE_FILE  = 5;
    private static final short O_USE_SHADING_PATTERNS   = 6;
    private static final short O_USE_REPLICATE_AND_TRIM = 7;
    private static final short O_SHADING_PATTERN_RESOLUTION= 8;
    private static final short O_TRY_USING_TIFF_COMPRESSION= 9;
	private static final short O_RESOLUTION             = 10;
	private static final short O_PTOCA_LEVEL            = 11;//required version of Presentation Text Object Content Architecture
	private static final short O_GOCA_LEVEL             = 12;//required version of Graphics Object Content Architecture
	static final  short O_BCOCA_LEVEL                   = 13;//required version of Bar Code Object Content Architecture
    private static final short O_UNKNOWN_SYMBOL         = 14;
    private static final short O_ALL_IMAGES_TO_RESOURCE = 15;

    /** The names of the options and constants that are used to identify them **/
    static{
        optab.put("AFPLOGLEVEL",        new Short(O_AFPLOGLEVEL));
        optab.put("AFPLOGLEVEL",        new Short(O_AFPLOGLEVEL));
        optab.put("RESOURCE",             new Short(O_AFP_RESOURCE_FILE));
        optab.put("USE_SHADING_PATTERNS", new Short(O_USE_SHADING_PATTERNS));
        optab.put("USE_REPLICATE_AND_TRIM", new Short(O_USE_REPLICATE_AND_TRIM));
        optab.put("TRY_USING_TIFF_COMPRESSION", new Short(O_TRY_USING_TIFF_COMPRESSION));
        optab.put("SHADING_PATTERN_RESOLUTION", new Short(O_SHADING_PATTERN_RESOLUTION));
		optab.put("RESOLUTION",         new Short(O_RESOLUTION));
		optab.put("USE_PTOCA_LEVEL",    new Short(O_PTOCA_LEVEL));
		optab.put("USE_GOCA_LEVEL",     new Short(O_GOCA_LEVEL));
		optab.put("USE_BCOCA_LEVEL",    new Short(O_BCOCA_LEVEL));
        optab.put("UNKNOWN_SYMBOL",     new Short(O_UNKNOWN_SYMBOL));
        optab.put("ALL_IMAGES_TO_RESOURCE", new Short(O_ALL_IMAGES_TO_RESOURCE));
    }

    /**
     * Creating the map and then filling it with defaults means every getter works before any
     * config is read, for example getResolution returns 14400.
     */
    public ConfigManagerAFP(Session s) {
      session=s;
      optionsMap = new HashMap();
      resetOptions();
    }

    // processing of <option/> elements
    public boolean setOptionFromConfig(String name, String value){
        // An unknown name returns false so the caller knows the option was not handled. A known
        // name returns true even when its value was rejected and a fallback was stored.
        Object objConst=optab.get(name);
        if(objConst==null){
            return false;
        }
        switch(((Short)objConst).shortValue()){
          case O_AFPLOGLEVEL:
            // An out-of-range number such as "5" quietly becomes 1. Text that is not a number,
            // such as "x", logs a warning and also ends as 1.
            setOptionInt(value, "AFPLOGLEVEL", 1, new int[]{0,1,2,3});
            break;
          case O_AFP_RESOURCE_FILE:
            // The path is stored trimmed with no check, so " a.afp " is kept as "a.afp".
            optionsMap.put("RESOURCE", value.trim());
            break;
          case O_USE_SHADING_PATTERNS:
            // An unparsable flag keeps the value already stored, which is false after
            // resetOptions.
            setOptionBoolean(value, "USE_SHADING_PATTERNS");
            break;
          case O_TRY_USING_TIFF_COMPRESSION:
            setOptionBoolean(value, "TRY_USING_TIFF_COMPRESSION");
            break;
          case O_USE_REPLICATE_AND_TRIM:
            setOptionBoolean(value, "USE_REPLICATE_AND_TRIM");
            break;
          case O_SHADING_PATTERN_RESOLUTION:
            // On a bad number the current value, 0.25 by default, is kept.
            setOptionDouble(value, "SHADING_PATTERN_RESOLUTION");
            break;
		  case O_RESOLUTION:
			  // The value is read in tenths of the stored unit and multiplied by 10 before
			  // storing, so "1440" becomes 14400. The fallback is the current value divided by 10,
			  // so bad input keeps the current value: 14400 / 10 = 1440, and 1440 * 10 = 14400.
			  int res = parseInt(value, "RESOLUTION",   getOptionInt("RESOLUTION") / 10);
			  optionsMap.put("RESOLUTION", new Integer(res * 10));
			  break;
		  case O_PTOCA_LEVEL:
			setOptionInt(value, "USE_PTOCA_LEVEL", 1, new int[] {1,2,3});
			break;
		  case O_GOCA_LEVEL:
			setOptionInt(value, "USE_GOCA_LEVEL", 0, new int[] {0,1});
			break;
		  case O_BCOCA_LEVEL:
			setOptionInt(value, "USE_BCOCA_LEVEL", 0, new int[] {0,1});
			break;
          case O_UNKNOWN_SYMBOL:
            // The match is case-sensitive, so "blank" logs a warning and stores "Question".
            setOptionEnum(value, "UNKNOWN_SYMBOL", "Question", new String[] {"Question", "Blank", "Ignore"});
            break;
          case O_ALL_IMAGES_TO_RESOURCE:
            setOptionBoolean(value, "ALL_IMAGES_TO_RESOURCE");
            break;
        }
        return true;
    }

    /**
     * This returns null when no resource was configured, because resetOptions stores null. Any
     * exception thrown while reading the value is also turned into null.
     */
    public String getResourceFile(){
      try{
        return getOptionString("RESOURCE");
      }catch(Exception ex){
        return null;
      }
    }

    public boolean isUseShadingPatterns(){
      return getOptionBoolean("USE_SHADING_PATTERNS");
    }
    public boolean isReplicateAndTrim(){
      return getOptionBoolean("USE_REPLICATE_AND_TRIM");
    }
    public boolean isTryUsingTiffCompression(){
      return getOptionBoolean("TRY_USING_TIFF_COMPRESSION");
    }
    public double getShadingPatternResolution(){
      return getOptionDouble("SHADING_PATTERN_RESOLUTION");
    }
    /**
     * The stored value is already the multiplied one from setOptionFromConfig, not the number
     * written in the config.
     */
    public int getResolution(){
        return getOptionInt("RESOLUTION");
    }
	public int getPtocaLevels(){
		return getOptionInt("USE_PTOCA_LEVEL");
	}
	public int getGocaLevels(){
		return getOptionInt("USE_GOCA_LEVEL");
	}
	public int getBcocaLevels(){
		return getOptionInt("USE_BCOCA_LEVEL");
	}

    public String getActionUnrecognizedChar(){
      return getOptionString("UNKNOWN_SYMBOL");
    }

    public boolean isAllImagesToResource(){
        return getOptionBoolean("ALL_IMAGES_TO_RESOURCE");
    }
}
