/*
 * Writes a PDF comment annotation together with the form XObjects that give it its look.
 * writeAnnotBody fills in defaults for the subtype and icon, prints the annotation entries, and
 * creates the normal appearance. At opacity 1.0 that appearance is a PDFCommentAppearance;
 * otherwise it is a ResObject that applies the opacity through an ExtGState. writeSubObjects then
 * writes whichever appearance was created, so it must run after writeAnnotBody. On the
 * transparency path the chain is ResObject, then SubObject, then PDFCommentAppearance.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.PDFIcons;

class PDFComment extends Annot {
    
    String subType;
    String icon;
    String contents = "";
    String title = "";
    float opacity ;
    IndirectObject fid;

    IndirectObject parent_page_id, pop_id;
    String DEFAULT_COMMENT_TYPE = "Note";
    PDFCommentAppearance ap;
    Popup pop;
    ResObject reso;
    
    PDFComment(IndirectObject theID, float x1, float y1, float x2, float y2) {
      super(theID, x1, y1, x2, y2);
    }
    
    void setSubType(String st) {
      subType = st;
    }
    String getSubType() {
      return subType;
    }
    
    void setParentPageID(IndirectObject pid) {
        parent_page_id = pid;
    }
    
    void setPopupID(IndirectObject pid) {
        pop_id = pid;
    }
    
    /**
     * Matching ignores case and stores the spelling from icon_names. A name that matches nothing
     * leaves icon unchanged, so writeAnnotBody may later pick a default.
     */
    void setIcon(String s) {
       for (int i = 0; i < icon_names.length; i++) {
        if (icon_names[i].equalsIgnoreCase(s))
          icon = icon_names[i];
    }
    }   
    
    void setOpacity(float val) {
        opacity  = val;
    }
    
    void setFID(IndirectObject id) {
        fid = id;
    }
    
    void writeAnnotBody(PDFOutputStream out) {
        if (subType == null)
          subType = DEFAULT_COMMENT_TYPE;  
        // An icon is needed before any appearance is built, because both appearance classes look
        // up its size and drawing in PDFIcons by this name.
        if (icon == null) {
            if (subType.equals("Text"))
                icon = icon_names[6];
            else
                icon = icon_names[2];
        }
        
        out.print("/Name /" + icon + " ");
        if (pop_id != null) {
            out.print("/Popup " + pop_id.toStringR());
        }
        
        // /Contents is printed in every case, as an empty string "()" when contents is null.
        out.print("/Contents ");
        if (contents != null)
            out.print_annotation(contents);
        else
            out.print("()");
        
        
         if (title != null) {
            out.print("/T ");
            out.print_annotation(title);
        }
       out.print("/AP<<");
       // opacity starts at 0 until setOpacity is called, so this branch is taken unless the value
       // is set to exactly 1.0.
       if (opacity != 1.0f) {
         IndirectObject k = out.getNextID();   
         // The box is the icon's width and height from PDFIcons.size; it is reused as the BBox of
         // both the ResObject and its SubObject.
         reso = new ResObject(k, (float[]) PDFIcons.size.get(icon));
         out.print("/N " + k.toStringR());
         out.print(">>");
         // /CA sets the opacity on the annotation as well, in addition to the ExtGState inside the
         // appearance stream.
         out.print("/CA " + opacity );  
       }
       else {      
        ap = new PDFCommentAppearance(out.getNextID(), icon,  getColor()  );
        out.print("/N " + ap.getID().toStringR());
        out.print(">>");
       }
         if (fid != null) {
      
         out.print("/FS " + fid.toStringR());  
       }
         
        if (parent_page_id != null) {
            out.print("/P " + parent_page_id.toStringR());
        }
        out.print("/Type/Annot");       
    }
    
    /**
     * Only the appearance made in writeAnnotBody is written: reso on the transparency path, ap on
     * the full-opacity path. The opacity test keeps ap from being written again when SubObject has
     * created and written it.
     */
    void writeSubObjects(PDFOutputStream out){
        if (reso != null) {  // if special transparency
            reso.write(out);
        }
        if (ap != null && opacity == 1.0f) {
          ap.write(out);
        }
    }
    
    /**
     * A form XObject in a transparency group that draws the icon appearance, so ResObject's alpha
     * applies to the icon as one unit. Its writeBody assigns a new PDFCommentAppearance to the
     * enclosing comment's ap, and its own writeSubObjects writes it.
     */
    class SubObject extends PDFObject {
        float[] box;
        private IndirectObject length_id;
        private int length;
   
        
        
        SubObject(IndirectObject theID, float[] box) {
            super(theID);
            this.box = box;
        }
        
        String getType() {
            return "XObject";
        }
        
       
    
    void writeBody(PDFOutputStream out) {
        
        out.println("/Subtype/Form");
        length_id = out.getNextID();
        // box holds width then height, so the BBox is [0 0 width height] rather than a difference
        // of rectangle corners.
        out.println("/BBox [0 0 "+box[0] +" " + box[1]+"]");
        out.println("/Length " + length_id.toStringR());
        out.print("/FormType 1/Resources <</ProcSet [/PDF]/");
        
        ap = new PDFCommentAppearance(out.getNextID(), icon,  getColor() );
        if (ap != null) {
           out.print("XObject<</Form " + ap.getID().toStringR() +">>>>"); 
        }            
        out.println("/Group <</S/Transparency>>");  
        if (out.compression) {
             out.println("/Filter /FlateDecode"); 
        }
        out.println(">>"); // end of dict  
        out.println("stream");    
        int pos = out.size();
        
        out.startStream();  
        // The content only invokes the icon appearance registered as /Form in this object's
        // resources.
        out.println("/Form Do");  
        out.finishStream(); 
        length = out.size()- pos;
        out.println("\nendstream");
        out.println("\nendobj");
    }
    
    void writeSubObjects(PDFOutputStream out) {
        
        out.printLength(length_id, length);  
        if (ap != null) {
           ap.write(out); 
        }
        
    }
    }
    /**
     * The outer appearance on the transparency path. Its resources define ExtGState R0, which
     * applies the comment's opacity to both stroking (CA) and filling (ca). Its content selects R0
     * and then draws the SubObject registered as MWFOForm. That SubObject is created in writeBody
     * with an ID reserved there, and it is written by writeSubObjects after the length.
     */
    class ResObject extends PDFObject {
        float[] box;
        private IndirectObject length_id;
        private int length;
        
        SubObject so;
 
        ResObject(IndirectObject theID, float[] box) {
            super(theID);
            this.box = box;
        }
        
        String getType() {
            return "XObject";
        }        
   
    void writeBody(PDFOutputStream out) {
        
            String n = "MWFOForm";
            IndirectObject soid = out.getNextID();
            so = new SubObject(soid, box);
            out.println("/Subtype/Form");
            length_id = out.getNextID();
            out.println("/BBox [0 0 "+box[0]  +" " + box[1] +"]"); 
            out.println("/Length " + length_id.toStringR());
            out.print("/FormType 1/Resources ");
           out.print("<</ExtGState<</R0<</AIS false/CA " + opacity + "/Type/ExtGState/ca " + opacity +  ">>>>" );
          out.print("/ProcSet[/PDF]/XObject" + "<</" +n+ " " + soid.toStringR()+">>>>" );
        if (out.compression)
            out.println("/Filter /FlateDecode");
        out.println(">>"); // end of dict
        out.println("stream");
        int pos = out.size();
        out.startStream();
        out.println("/R0 gs");
        out.println("/" + n +" Do");
        out.finishStream();
        length = out.size() - pos;
        out.println("\nendstream");
        out.println("\nendobj");
    }
    
    void writeSubObjects(PDFOutputStream out) {
        out.printLength(length_id, length);
        if (so != null) {
            so.write(out);      
        }
    }
    }
}
