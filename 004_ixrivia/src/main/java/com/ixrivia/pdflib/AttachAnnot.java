package com.ixrivia.pdflib;

/**
  * Attach Annotation <br>
  * writes a file specification with an embedded file reference <br>
 */
class AttachAnnot extends Annot
{
    /**
     * Index into icon_names. The constructor never sets it, and the value 2 writes no /Name entry.
     */
    int icon;
    String filename;
    String contents;
    String mimetype;
    String title;

    AttachAnnot(
          IndirectObject id, float x1, float y1, float x2, float y2, 
          int page, float x, float y, String fn, String cont, String mt, String t)
    {
        super(id, x1, y1, x2, y2);
        filename = fn;
        contents = cont;
        mimetype = mt;
        title = t;
    }

    String getSubType()
    {
        return "FileAttachment";
    }

    void writeAnnotBody(PDFOutputStream out)
    {
        // Icon
        if (icon != 2)
            out.println("/Name /"+icon_names[icon]+"\n");
        if (title != null)
        {
            out.println("/T ");
            out.print_annotation(title);
            out.println("\n");
        }
        if (contents != null)
        {
            out.println("/Contents ");
            out.print_annotation(contents);
            out.println("\n");
        }
        // Annotation flags 28 = 4 + 8 + 16, meaning Print, NoZoom and NoRotate.
        int fl = 28;
        out.println("/F "+fl+"\n");
        
        out.println("/FS ");
        out.begin_dict();
        {
        out.println("/Type/FileSpec\n");
        out.print("/F ");
        out.printStringPDFEncoding(filename);
        out.println();
        out.println("/EF << /F "+obj_id.toStringR()+">>\n");
        }
        out.end_dict();
    }
    
    void writeSubObjects(PDFOutputStream out) 
    {
    }
}
