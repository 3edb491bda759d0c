/*
 * Keeps one embedded-file stream per distinct URL, keyed by the URL's string form, and writes them
 * all into the PDF. makeEmbeddedFile reserves an object ID on the first request for a URL and
 * returns the same object on later requests. Each EmbeddedFile writes its dictionary in two steps:
 * writeBody only reserves the length ID, and writeTail prints the entries and copies the file
 * content into the stream. writeSubObjects then prints the measured length.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.Image;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.graphics.UnregisteredMIMETypeException;
import com.ixrivia.smil.SMIL;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.URLSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.Enumeration;

class EmbeddedFiles {

    Hashtable embedded_files = new Hashtable();

    /**
     * Repeated calls with the same URL string return the same object, so a file is embedded once
     * however many references point at it.
     */
    EmbeddedFile makeEmbeddedFile(URLSpec url, PDFDocument doc) {
        EmbeddedFile ef = (EmbeddedFile) embedded_files.get(url.toString());
        if (ef == null) {
            ef = new EmbeddedFile(doc.outputPDF.getNextID(), url);
            embedded_files.put(url.toString(), ef);
        }
        return ef;
    }

    void write(PDFOutputStream out) {
        // Keys are stored as strings, so each one is parsed back into a URLSpec before its entry
        // is looked up and written.
        Enumeration en = embedded_files.keys();
        while (en.hasMoreElements()) {
            URLSpec url = null;
            String s = (String) en.nextElement();

            try {
                url = new URLSpec(s);
            } catch (MalformedURLException e) {
                out.doc.errorHandler.error("MalformedURLException on '" + s
                        + "' must have been detected earlier.");
            }

            EmbeddedFile ef = (EmbeddedFile) embedded_files.get(url.toString());
            ef.write(out);
        }
    }

    static class EmbeddedFile extends PDFObject {
        final URLSpec url;

        IndirectObject length_id;

        int length; // length of the stream

        EmbeddedFile(IndirectObject theID, URLSpec url) {
            super(theID);
            this.url = url;
        }

        @Override
        String getType() {
            return "EmbeddedFile";
        }

        void copyContent(PDFOutputStream out) {

            if (out.compression)
                out.println("/Filter [/FlateDecode]");

            out.println("/Length " + length_id.toStringR());

            // Figure out Subtype string
            String subtype;
            // The MIME type is guessed from the file name alone. A slash is escaped as #2F for the
            // PDF name, so "image/png" becomes "image#2Fpng", and a name with no known type falls
            // back to "text#2Fplain".
            String strSubtype = URLConnection.guessContentTypeFromName(url
                    .toString());
            if (strSubtype == null)
                subtype = "text#2Fplain";
            else
                subtype = strSubtype.replace("/", "#2F");

            out.println("/Subtype /" + subtype);

            out.println(">>"); // end of dict
            out.println("stream");
            // pos is taken before startStream, so the recorded length covers only the stream data
            // written between startStream and finishStream.
            int pos = out.size();

            out.startStream();

            // If it's an smil animation, then copy smil data to stream
            SMIL psmil = null;
            // SMIL data is copied by the SMIL object itself. An I/O, format or MIME-type failure
            // before a SMIL object is found leaves psmil null, and the raw bytes are copied
            // instead; an I/O failure while the SMIL object copies its data is reported.
            try {
                Image img = out.doc.imageFactory.makeImage(url);
                if (img instanceof SMIL) {
                    psmil = (SMIL) img;
                    psmil.copyData(out.getCurrentOutputStream());
                }
            } catch (IOException e) {
                if (psmil != null)
                    out.exception("Cannot copy the contents of '" + url + "'",
                            e);
            } catch (ImageFormatException e) {
            } catch (UnregisteredMIMETypeException e) {
            }
            // When no SMIL object was found, the raw bytes are read through the image factory's
            // cache in 8192-byte chunks. The input stream is closed in finally even if a write
            // fails, and any I/O failure is reported through out.exception.
            if (psmil == null) {
                // Otherwise, copy input stream, through cache, to output stream
                try {
                    InputStream i = out.doc.imageFactory.cache.openStream(url,
                            out.doc.errorHandler);
                    byte[] buf = new byte[8192];
                    int l;
                    try {
                        OutputStream pos2 = out.getCurrentOutputStream();
                        while ((l = i.read(buf)) != -1)
                            pos2.write(buf, 0, l);
                    } finally {
                        i.close();
                    }
                } catch (IOException e) {
                    out.exception("Cannot copy the contents of '" + url + "'",
                            e);
                }
            }
            out.finishStream();
            length = out.size() - pos;

            out.println("\nendstream");
            out.println("endobj");
        }

        @Override
        void writeBody(PDFOutputStream out) {
            // Only the length ID is reserved here; writeTail later calls copyContent, which needs
            // length_id to already be set when it prints /Length.
            length_id = out.getNextID();
        }

        @Override
        void writeTail(PDFOutputStream out) {
            copyContent(out);
        }

        @Override
        void writeSubObjects(PDFOutputStream out) {
            out.printLength(length_id, length);
        }
    }
}
