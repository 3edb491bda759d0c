/*
 * Collects the media file specifications made for a document and writes them all together. Each
 * makeMedia call adds a new PDFFileSpec with a fresh ID and links it to the shared embedded-file
 * stream for its URL, so the file data is stored only once.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.URLSpec;

import java.util.Enumeration;

public class Media {

    private final List media = new List();

    private final Hashtable names = new Hashtable();

    int nameCount = 0;

    PDFFileSpec makeMedia(
            URLSpec url,
            String mime_type,
            boolean ismp3,
            PDFDocument doc) {
        PDFFileSpec result =
                new PDFFileSpec(
                        doc.outputPDF.getNextID(),
                        url,
                        mime_type,
                        ismp3);
        result.stream_id =
                doc.embeddedFiles.makeEmbeddedFile(url, doc).getID();
        media.append(result);
        return result;
    }

    String makeName(URLSpec key) {
        String val = (String) names.get(key);
        if (val == null) {
            // Names are numbered in order of first request: the first new key gets "Media1", the
            // next "Media2", and a repeated key gets its earlier name back.
            val = "Media" + (++nameCount);
            names.put(key, val);
        }
        return val;
    }

    void write(PDFOutputStream out) {
        Enumeration it = media.elements();
        while (it.hasMoreElements()) {
            ((PDFFileSpec) it.nextElement()).write(out);
        }
    }
}
