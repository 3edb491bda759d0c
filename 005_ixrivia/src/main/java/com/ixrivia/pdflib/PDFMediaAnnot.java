/*
 * Writes a Screen annotation with an optional action and an optional poster appearance. The
 * setters must be called before writing. writeAnnotBody decides whether a MediaAppearance wrapper
 * is needed and creates it, and writeSubObjects then writes the action and that wrapper, so the
 * body must be written first.
 */
package com.ixrivia.pdflib;

/**
 * PDF Media Annotation object.
 */

class PDFMediaAnnot extends Annot
{
    IndirectObject parent_page_id;

    PDFActionObject actionObject;
    IndirectObject pid;
    String pname;
    String type;
    MediaAppearance ap;

    PDFMediaAnnot(IndirectObject id, float[] coords) {
        super(id, coords[0], coords[1], coords[2], coords[3]);
    }

    String getSubType()
    {
        return "Screen";
    }

    void setParentPageID(IndirectObject parent_page_id) {
        this.parent_page_id = parent_page_id;
    }

    void setPoster(IndirectObject poster_id, String name, String type)
    {
        pid = poster_id;
        pname = name;
        this.type = type;
    }

    void setAction(PDFActionObject actionObject) {
        this.actionObject = actionObject;
    }

    void writeAnnotBody(PDFOutputStream pw)
    {
    	pw.println("/BS<</S/S/W 0/Type/Border>>");
    	if(actionObject != null)
    		pw.println("/A " + actionObject.getID().toStringR());
    	pw.print("/MK<<>>");

    	pw.print("/AP<<");
    	if(pid != null)
    	{
    		// Vector posters are referenced directly, others get a wrapping appearance
    		if(type.equals("image/svg+xml") || type.equals("image/svg") || type.equals("application/pdf"))
    			pw.print("/N " + pid.toStringR());
    		else
    		{
		    	// The wrapper's object number is reserved now so its /N reference can be printed
		    	// before writeSubObjects writes the object itself.
		    	ap = new MediaAppearance(pw.getNextID());
		    	ap.setPoster(pid, pname, this.rect);
		    	pw.print("/N " + ap.getID().toStringR());
    		}
    	}
    	pw.print(">>");

    	if(parent_page_id != null)
    	{
        	pw.print("/P " + parent_page_id.toStringR());
    	}
        pw.print("/Type/Annot");
    }

    void writeSubObjects(PDFOutputStream pw)
    {
    	if(actionObject != null)
    		actionObject.write(pw);
    	if(ap != null)
    		ap.write(pw);
    }
}
