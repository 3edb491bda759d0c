/*
 * Writes a GTS_PDFX output intent dictionary with fixed Custom condition strings, and attaches an
 * ICC profile stream read from url. writeBody allocates the profile object, and writeSubObjects
 * writes it afterwards. The profile's length is itself a separate indirect object, emitted only
 * after the stream bytes have been counted.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.URLSpec;

import java.io.InputStream;

public class OutputIntent extends PDFObject
{
    String getType()
    {
        return "OutputIntent";
    }

    URLSpec url = null;

    public OutputIntent(IndirectObject indobj, URLSpec url)
    {
        super(indobj);
        this.url = url;
    }

    void writeBody(PDFOutputStream out)
    {
        out.println("/S /GTS_PDFX");
        out.println("/OutputCondition (Custom)");
        out.println("/OutputConditionIdentifier (Custom)");
        out.println("/Info (Custom)");
        // The profile stream gets the next free object number here, so writeSubObjects has a
        // profile to write only after writeBody has run.
        profile = new DestOutputProfile(new IndirectObject(out.lastObjectNumber++), url);
        out.println("/DestOutputProfile "+profile.getID().toStringR());
    }

    private DestOutputProfile profile;

    void writeSubObjects(PDFOutputStream out)
    {
        if(profile != null)
        {
            profile.write(out);
        }
    }

    class DestOutputProfile extends PDFObject
    {
        URLSpec url = null;
        int length;
        IndirectObject length_id;

        public DestOutputProfile(IndirectObject indobj, URLSpec url)
        {
            super(indobj);
            this.url = url;
        }

        void writeBody(PDFOutputStream out)
        {
            //four colour components
            out.println("/N 4");
            // Length is an indirect object because the byte count is known only after the profile
            // has been copied in writeTail.
            length_id = new IndirectObject(out.lastObjectNumber++);
            out.println("/Length "+length_id.toStringR());
            if(out.compression)
            {
                out.println("/Filter /FlateDecode");
            }
        }

        /**
         * Closes the dictionary itself and copies the profile bytes from url in 8 KB chunks. If
         * opening or reading fails, the error is reported through out.exception and the stream is
         * still finished with whatever bytes were written.
         */
        void writeTail(PDFOutputStream out)
        {
            out.println(">>");
            out.println("stream");
            int from = out.size();
            out.startStream();
            try
            {
                InputStream in = url.openStream();
                try
                {
                    byte[] buf = new byte[8192];
                    int l;
                    while((l = in.read(buf)) != -1)
                    {
                        out.print(buf, 0, l);
                    }
                }
                finally
                {
                    in.close();
                }
            }
            catch(Exception e)
            {
                out.exception("Cannot output DestOutputProfile for '"+url.toString()+"'", e);
            }
            out.finishStream();
            // Counts what reached out after the stream keyword, as measured by out.size(). This
            // count is the value later written to length_id.
            length = out.size() - from;
            out.println("endstream");
            out.println("endobj");
        }

        /**
         * Emits the deferred length object, so it must run after writeTail has set length.
         */
        void writeSubObjects(PDFOutputStream out)
        {
            out.printLength(length_id, length);
        }
    }
}
