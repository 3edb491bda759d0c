/*
 * Writes rich media settings. The activation dictionary holds a condition name, a linear animation
 * with the play count, an optional transparent presentation and an optional configuration
 * reference. A deactivation dictionary with its own condition follows. ac and dc are written as
 * PDF names after escapeName.
 */
package com.ixrivia.pdflib;

/**
 * PDF Rich Media Settings object.
 */

class RichMediaSettings extends PDFObject
{
	IndirectObject conf_id = null;
	boolean transparency = false;
	String ac;
	String dc;
	/**
	 * Written as -1 when setPlayCount is never called.
	 */
	int pc=-1;

    RichMediaSettings(IndirectObject id)
    {
        super(id);    	
    }

    String getType() {
        return "RichMediaSettings";
    }
    
    void setConfigurationID(IndirectObject conf_id){
    	this.conf_id = conf_id;
    }
    
    void setTransparency(boolean transparency) {        
        this.transparency = transparency;
    }

    void setActivation(String ac){
    	this.ac = ac;
    }

    void setDeactivation(String dc){
    	this.dc = dc;
    }
    
    void setPlayCount(int pc) {        
        this.pc = pc;
    }    

    void writeBody(PDFOutputStream pw)
    {    	
        pw.print("/Activation");
        pw.println("<</Type /RichMediaActivation /Condition /"+escapeName(ac)+" ");
        pw.print("/Animation << /Type /RichMediaAnimation /Subtype /Linear /Speed 1 ");
        pw.println("/PlayCount "+pc+">>");        
        if(transparency)
        	pw.println("/Presentation <</Transparent true>> ");
        if(conf_id != null)
        	pw.print("/Configuration " + this.conf_id.toStringR());
        pw.println(">> ");
        pw.println("/Deactivation");
        pw.print("<</Type /RichMediaDeactivation /Condition /"+escapeName(dc)+">>");
    }

    private static String escapeName(String s)
    {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Characters outside printable ASCII, and PDF delimiters, become '#' plus two hex
            // digits of the char's low byte; e.g. a space gives "#20" and "/" gives "#2F".
            if (c < 0x21 || c > 0x7e || "#()<>[]{}/%".indexOf(c) >= 0)
            {
                String hex = Integer.toHexString(c & 0xff).toUpperCase();
                sb.append('#');
                if (hex.length() < 2)
                    sb.append('0');
                sb.append(hex);
            }
            else
                sb.append(c);
        }
        return sb.toString();
    }

    void writeSubObjects(PDFOutputStream pw){
    }    
}
