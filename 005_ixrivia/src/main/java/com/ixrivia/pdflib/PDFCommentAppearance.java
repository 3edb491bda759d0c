/*
 * Writes the form XObject that draws one comment icon, using the bounding box and drawing
 * operators stored under the icon's name in PDFIcons. writeBody prints the dictionary and the
 * stream and measures the stream's length. writeSubObjects must follow writeBody to print the
 * length object reserved there.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.PDFIcons;

class PDFCommentAppearance extends PDFObject {

    private IndirectObject length_id;
    private int length; 
    public String icon = "Note";
    float[] color= {1.0f, 1.0f, 0.0f}; 
    
    

   PDFCommentAppearance(IndirectObject theID,  String icon,  float[] color) {
         super(theID);
         this.icon = icon;
         this.color = color;
     }

    @Override
    String getType() {
        return "XObject";
    }

    @Override
    void writeBody(PDFOutputStream out) {
        
        out.println("/Subtype/Form");
        length_id = out.getNextID();
        // si holds the icon's width then height, so the box starts at the origin.
        float[] si = (float[]) PDFIcons.size.get(icon);
        out.println("/BBox [0 0 "+ PDFOutputStream.pdf_float(si[0]) +" " + PDFOutputStream.pdf_float(si[1]) +"]"); 
        out.print("/Resources <<>>");
        out.println("/Length " + length_id.toStringR());
        if (out.compression) {
            out.println("/Filter /FlateDecode");
        }
        out.println(">>"); // end of dict
        out.println("stream");
        int pos = out.size();        
        
        out.startStream();
        out.println("q");
        // Most icons are drawn by prefixing the three color components to a single stored operator
        // string. "Graph" is drawn in two parts: the string stored under the plain name is written
        // without color, then the string stored under the name plus "1" is written with the color
        // prefixed.
        if (!icon.equalsIgnoreCase("Graph")) {
            out.println(color[0] +" " + color[1]+ " " + color[2] + " " + PDFIcons.ap.get(icon));
        }
        else {
          out.println("" + PDFIcons.ap.get(icon));
          out.print(color[0] +" " + color[1]+ " " + color[2] + " " + PDFIcons.ap.get(icon + "1"));
        }
        out.println("Q");
        out.finishStream();
        length = out.size() - pos;
        out.print("\nendstream");
        out.println("\nendobj");
    }
    
    @Override
    void writeSubObjects(PDFOutputStream out) {
        out.printLength(length_id, length);
    }

}
