/*
 * Writes a media rendition dictionary that references an optional clip data object and sets play
 * parameters: controller visibility, duration, repeat count and volume. The clip data is written
 * as this object's sub-object, so setClipData must be called before write.
 */
package com.ixrivia.pdflib;

/**
 * PDF Rendition object.
 */

class PDFRendition extends PDFObject
{
	boolean show_controls;
    PDFMediaClipData mcd;
    String policy;
    String duration;
    float pm;
    int volume;

    PDFRendition(IndirectObject id, boolean show_controls, String duration, float pm, int volume)
    {
        super(id);
        this.show_controls = show_controls;
        this.duration = duration;
        this.pm = pm;
        this.volume = volume;
    }

    void setClipData(PDFMediaClipData mcd) {
        this.mcd = mcd;
    }

    String getType()
    {
        return "Rendition";
    }

    void writeBody(PDFOutputStream pw)
    {
    	if(mcd != null)
    		pw.print("/C " + mcd.getID().toStringR());
        pw.print("/P<</BE<<");
        if(show_controls)
        	pw.print("/C true");
        // duration must be non-null. "intrinsic" gives /S/I, "infinity" gives /S/F, and any other
        // string is written unchanged as a timespan value, e.g. "12.5" gives "/D <</S/T/T<</S/S/V
        // 12.5>>>>".
        if(duration.equals("intrinsic"))
        {
        	pw.print("/D <</S/I>>");
        }
        else if(duration.equals("infinity"))
        {
        	pw.print("/D <</S/F>>");
        }
        else
        {
        	pw.print("/D <</S/T/T<</S/S/V " + duration + ">>>>");
        }
        pw.print("/RC " + pm);
        pw.print("/V " + volume);
        pw.print(">>>>/S/MR");
    }

    void writeSubObjects(PDFOutputStream pw)
    {
    	if(mcd != null)
    		mcd.write(pw);
    }
}
