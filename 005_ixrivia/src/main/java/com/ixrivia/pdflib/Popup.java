/*
 * Writes a popup annotation linked to a parent annotation and optionally shown open.
 */
package com.ixrivia.pdflib;

/**
 * PDF Popup Annotation
 */

public class Popup extends Annot
{

	IndirectObject p_id;
	boolean open = false;
	
    Popup(IndirectObject popup_id, boolean open, float[] coords) {
        // The rectangle spans x 612 to 792, and y from 102 below to 18 above coords[1]; e.g.
        // coords[1] = 500 gives y 398 to 518.
        super(popup_id, 612, coords[1]-102, 792, coords[1]+18);
        this.open=open;
    }

    String getSubType()
    {
        return "Popup";
    }
    void setParentID(IndirectObject p_id)
    {
    	this.p_id=p_id;
    }

    void writeAnnotBody(PDFOutputStream pw)
    {
    	if(p_id!=null)
    	{
    		pw.print("/Parent "+p_id.toStringR());
    	}
    	if(open)
    	{
    		pw.print("/Open true");
    	}
    }

    void writeSubObjects(PDFOutputStream pw)
    {
    }
}
