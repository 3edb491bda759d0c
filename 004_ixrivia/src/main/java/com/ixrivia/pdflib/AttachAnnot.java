/*
 * Writes a FileAttachment annotation whose file specification embeds a file. writeAnnotBody writes
 * the entries and reserves the object number of the embedded file stream in file_id, so it must
 * run before writeSubObjects, which opens that stream and copies the file bytes into it.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.URLSpec;

import java.io.IOException;
import java.io.InputStream;

/**
  * Attach Annotation <br>
  * writes a file specification with an embedded file reference, and the embedded file stream <br>
 */
class AttachAnnot extends Annot
{
    int icon;
    String filename;
    String contents;
    String mimetype;
    String title;
    /** The embedded file stream; its length object takes the next number. */
    IndirectObject file_id;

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
        // Annotation flags 28 are 4+8+16, the PDF Print, NoZoom and NoRotate bits.
        int fl = 28;
        out.println("/F "+fl+"\n");
        
        out.println("/FS ");
        out.begin_dict();
        {
        out.println("/Type/FileSpec\n");
        out.print("/F ");
        out.printStringPDFEncoding(filename);
        out.println();
        file_id = out.getNextID();
        out.getNextID();
        out.println("/EF << /F "+file_id.toStringR()+">>\n");
        }
        out.end_dict();
    }
    
    void writeSubObjects(PDFOutputStream out) 
    {
        out.beginStream(file_id);
        try {
            // The file name is resolved as a URL and read through the document's image cache in 8
            // KB blocks.
            InputStream in = out.doc.imageFactory.cache.openStream(new URLSpec(filename), out.doc.errorHandler);
            try {
                byte[] buf = new byte[8192]; int k;
                while ((k = in.read(buf)) != -1) out.print(buf, 0, k);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            out.exception("Cannot embed the file '" + filename + "'", e);
        }
        out.endStream();
    }
}
