/*
 * Writes a RichMedia annotation that references its content, optional settings, an optional poster
 * appearance and the parent page. setContent is required, because rmc is used unconditionally by
 * both the body and writeSubObjects. writeAnnotBody may create a MediaAppearance for non-vector
 * posters, and writeSubObjects writes it along with the content and settings, so the body must be
 * written first.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.URLUtil;

/**
 * PDF Rich Media Annotation object.
 */


class RichMediaAnnot extends Annot
{
    IndirectObject parent_page_id;

    IndirectObject pid;
    RichMediaContent rmc;
    RichMediaSettings rms;
    final String fileName;
    String pname;
    String type;
    MediaAppearance ap;

    RichMediaAnnot(IndirectObject id, float[] coords, String name) {
        super(id, coords[0], coords[1], coords[2], coords[3]);
        fileName=name;
    }

    String getSubType()
    {
        return "RichMedia";
    }

    void setParentPageID(IndirectObject parent_page_id) {
        this.parent_page_id = parent_page_id;
    }

    void setContent(RichMediaContent rmc2) {
    	rmc = rmc2;
    }

    void setSettings(RichMediaSettings rms2) {
    	rms = rms2;
    }

    void setPoster(IndirectObject poster_id, String name, String type)
    {
        pid = poster_id;
        pname = name;
        this.type = type;
    }

    void writeAnnotBody(PDFOutputStream pw)
    {
    	pw.print("/Type /Annot ");
    	// The annotation's name is the URL-encoded file name given at construction.
    	pw.print("/NM (" + URLUtil.urlEncode(this.fileName) + ") ");
    	pw.print("/BS<</S/S/W 0/Type/Border>>");
    	pw.print("/AP<<");                     
        if(pid != null)
        {
    		// Vector posters are referenced directly, others get a wrapping appearance
    		if(type.equals("image/svg+xml") || type.equals("image/svg") || type.equals("application/pdf"))
    			pw.print("/N " + pid.toStringR());
    		else
    		{
		    	// Non-vector posters get a fresh wrapping appearance whose id is reserved now and
		    	// which writeSubObjects writes later.
		    	ap = new MediaAppearance(pw.getNextID());
		    	ap.setPoster(pid, pname, this.rect);
		    	pw.print("/N " + ap.getID().toStringR());
    		}
        }
    	pw.print(">>");
    	if (rms != null)
    		pw.print("/RichMediaSettings " + rms.getID().toStringR());
    	pw.print("/RichMediaContent " + rmc.getID().toStringR());
	    if(parent_page_id != null)
	    {
        	pw.print("/P " + parent_page_id.toStringR());        	
	    }
    }

    void writeSubObjects(PDFOutputStream pw)
    {
    	rmc.write(pw);
    	if(rms!=null)
    		rms.write(pw);
    	if(ap != null)
    		ap.write(pw);
    }
}
