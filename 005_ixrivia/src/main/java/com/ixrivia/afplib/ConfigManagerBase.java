package com.ixrivia.afplib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.Session;

import java.util.HashMap;
import java.util.Properties;

/** The object that reads user-changeable constants from the configuration 
* file(s), also assigns various data types to the IOCA compression algorithms 
*/

public abstract class ConfigManagerBase{
    /**
    * An object that allows displaying diagnostic messages
    */
    protected Session session = null;
    
    /**
     * Holds boxed values keyed by option name; the typed getters cast and unbox them, so a missing
     * key or a wrong type throws.
     */
    protected HashMap optionsMap; 

    public Hashtable dataTypes; 

    /**
     * Static and shared by all subclasses and instances; subclasses fill it in their static
     * initialisers.
     */
    protected static final Hashtable optab = new Hashtable(); 

    /**
     * After this, every typed getter throws until resetOptions is called again.
     */
    public void reset(){
      optionsMap.clear(); 
    }

    public Session getLogger(){
        return session;
    }

    // processing of <option/> elements
    public abstract boolean setOptionFromConfig(String name, String value); 

    protected void setOptionEnum(String optionValue, String optionKey, String def, String[] values){
        int i=0;
        for(i=0; i<values.length; i++){
            if(values[i].equals(optionValue)){
                optionsMap.put(optionKey, optionValue);
                return;
            }
        }

        session.warning("Invalid "+optionKey+" value: " + optionValue +"; setting ignored; default value of "+def+" applied");
        optionsMap.put(optionKey, def);
    }

    protected void setOptionInt(String valueStr, String optionKey, int def, int values[]){
        int value = parseInt(valueStr, optionKey, def, values);
        optionsMap.put(optionKey, new Integer(value));
    }

    public void setOptionBoolean(String valueStr, String optionKey){
        // The current value is the fallback, so an invalid string keeps the earlier setting and
        // does not restore the default.
        boolean value = parseBoolean(valueStr, optionKey, getOptionBoolean(optionKey));
        optionsMap.put(optionKey, new Boolean(value));
    }

    protected void setOptionDouble(String valueStr, String optionKey){
        double value = parseFloat(valueStr, optionKey, getOptionDouble(optionKey));
        optionsMap.put(optionKey, new Double(value));
    }

    public void setOption(String key, Object value){
        optionsMap.put(key, value);
    }

    public int getOptionInt(String key){
        return ((Integer)optionsMap.get(key)).intValue();
    }

    public double getOptionDouble(String key){
        return ((Double)optionsMap.get(key)).doubleValue();
    }

    public boolean getOptionBoolean(String key){
        return ((Boolean)optionsMap.get(key)).booleanValue();
    }

    public String getOptionString(String key){
        String value = (String)optionsMap.get(key);
        return value;
    }

    public void resetOptions(){
        setOption("AFPLOGLEVEL", new Integer(1));
        setOption("RESOURCE", null);
        setOption("USE_SHADING_PATTERNS", new Boolean(false));
        setOption("USE_REPLICATE_AND_TRIM", new Boolean(false));
        setOption("TRY_USING_TIFF_COMPRESSION", new Boolean(false));
        setOption("SHADING_PATTERN_RESOLUTION", new Double(1/4.0));
        setOption("RESOLUTION", new Integer(14400));
        setOption("USE_PTOCA_LEVEL", new Integer(1));
        setOption("USE_GOCA_LEVEL", new Integer(0));
        setOption("USE_BCOCA_LEVEL", new Integer(0));
        setOption("UNKNOWN_SYMBOL", "Question");
        setOption("ALL_IMAGES_TO_RESOURCE", new Boolean(false));

        // Replaces any table loaded by readDataTypes, so resetOptions must be called before
        // readDataTypes, not after.
        dataTypes = new Hashtable();
        Conf.DataType lcc =  new Conf.DataType("Uncompressed", true, 3, /* 1 */ 1);
        dataTypes.put("Uncompressed", lcc);

        // the G4 type also serves as the default data type
        lcc = new Conf.DataType("G4 MMR modified",true, 130, /* 1 */ 1);
        // The empty-string key is the default entry that getDefaultDataType looks up.
        dataTypes.put("", lcc);
        dataTypes.put("G4 MMR modified", lcc);
    }

    public int getLogLevel(){
        return getOptionInt("AFPLOGLEVEL");
    }

    private int parseInt(String valueStr, String optionKey, int def, int values[]){
        // A number not listed in values silently becomes def. For example, with values {0,1} and
        // def 0, an input of "5" gives 0.
        int value=parseInt(valueStr, optionKey, def);
        for(int i=0; i<values.length; i++){
            if(values[i]==value){
                return value;
            }
        }
        return def;
    }

    protected int parseInt(String valueStr, String optionKey, int def){
        int value=def;
        try{
            value=Integer.parseInt(valueStr.trim());
        }catch(NumberFormatException ex){
            session.warning("Invalid "+optionKey+" value: " + valueStr +"; setting ignored; default value of "+def+" applied");
        }
        return value;
    }

    private double parseFloat(String valueStr, String optionKey, double def){
        double value=def;
        try{
            // Unlike parseInt, the value is not trimmed, so surrounding spaces make it invalid.
            value=Double.parseDouble(valueStr);
        }catch(NumberFormatException ex){
            session.warning("Invalid "+optionKey+" value: " + valueStr +"; setting ignored; default value of "+def+" applied");
        }
        return value;
    }

    private boolean parseBoolean(String valueStr, String optionKey, boolean def){
        boolean value=def;
        try{
            value=Util.parseBoolean(valueStr);
        }catch(IllegalArgumentException ex){
            session.warning("Invalid " + optionKey +" value: " + valueStr +"; setting ignored; default value of "+def+" applied");
        }
        return value;
    }


    /** Reads data type names and associated attributes from the given set of
    * properties.
    * The data type information is used to obtain the format-specific properties
    * of the image to be included in the AFP file, based on knowing the image's 
    * MIME type.
    * @param prop the set of data type definitions
    */
    public void readDataTypes(Properties prop) {
        Hashtable dataTypes = (Hashtable)prop.get("DATATYPES");
        // The whole table is replaced, so a default exists afterwards only if the new table has an
        // "" key.
        if (dataTypes != null) this.dataTypes = dataTypes;
        // else: just return quietly, leaving the table unchanged
    }

   /** Retrieves the DataType object corresponding to the given MIME type.
    * <p>The readDataTypes() method should be called first to fill the data 
    * type information table.</P>
    * @param mimeType the name of the MIME type
    * @return the DataType object that corresponds to the given MIME type, 
    * or null if not found
    */
    public Conf.DataType getDataType(String mimeType){
        return (Conf.DataType) dataTypes.get(mimeType);
    }
 
    public Conf.DataType getDefaultDataType() {
        return getDataType("");
    }

}
