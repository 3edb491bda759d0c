/*
 * Writes an output intent dictionary plus a destination output profile stream copied from a URL.
 * The profile object is created only while the intent's body is written, so it takes the next
 * object number then, and writeSubObjects skips it if the body was never written. The stream's
 * length is unknown until the copy ends, so the dictionary points to an indirect length object
 * that writeSubObjects prints afterwards.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.URLSpec;

import java.io.InputStream;

// output intent with a destination output profile read from a URL

public class OutputIntent extends PDFObject {
    URLSpec url;
    private DestOutputProfile profile;
    private String subtype;

    String getType() {
        return "OutputIntent";
    }

    public OutputIntent (IndirectObject id, URLSpec url, String subtype) {
        super(id);
        this.url = url;
        this.subtype = subtype;
    }

    void writeBody (PDFOutputStream out)
    {
        out.println("/S " + subtype);
        out.println("/OutputCondition" + " " + "(Custom)");
        out.println("/OutputConditionIdentifier" + " " + "(Custom)");
        out.println("/Info" + " " +"(Custom)");

   		 profile = new DestOutputProfile (new IndirectObject (out.lastObjectNumber++), url);

        out.println("/DestOutputProfile " + profile.getID ().toStringR ());
	}

    void writeSubObjects (PDFOutputStream out)
    {

        if (profile != null)
                 profile.write (out);
	}


 class DestOutputProfile extends PDFObject
    {
         URLSpec url;
    	 int length;
    	 IndirectObject length_id;

        public DestOutputProfile(IndirectObject id, URLSpec url){
            super (id) ;
            this.url = url;
        }

        void writeBody (PDFOutputStream out)
        {
            // /N declares four colour components for the profile.
            out.println("/N 4");
            length_id = new IndirectObject (out.lastObjectNumber++);
            out.println("/Length " + length_id.toStringR ());
            if (out.compression)
                 out.println ("/Filter /FlateDecode");
        }

    /**
     * Copies the URL contents in 8192-byte chunks between startStream and finishStream, and counts
     * bytes from the offset after the stream keyword. A read failure goes to out.exception; the
     * stream is still finished and its length covers whatever was written.
     */
    void writeTail (PDFOutputStream out)
    {
        out.println (">>");
        out.println ("stream");
    	int soffset = out.size ();
    	out.startStream ();
    	try
    	{
            InputStream fin = url.openStream ();
            try
            {
                byte[] buf = new byte[8192];
                int read;
                while ((read = fin.read (buf)) != -1)
                    out.print (buf, 0, read);
            }
            finally
            {
                fin.close ();
	    }
        }
        catch (Exception e)
        {
            out.exception ("Cannot output DestOutputProfile for '" + url.toString ()
	        	   + "'", e);
    	}
    	out.finishStream ();
    	length = out.size () - soffset;
        out.println ("endstream");
        out.println ("endobj");
        }

        void writeSubObjects (PDFOutputStream out) {
	        out.printLength (length_id, length);
	    }


}
}
