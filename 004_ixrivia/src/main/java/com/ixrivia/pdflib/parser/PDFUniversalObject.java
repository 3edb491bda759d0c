/*
 * Wraps one numbered PDF object's data and writes it as "N 0 obj … endobj", first registering its
 * byte offset in the output's cross-reference table. write passes the object number to
 * PDFStream.write for stream data and calls the element's own write for anything else.
 * getIndirectObjects and getType delegate to objdata.
 */
package com.ixrivia.pdflib.parser;

import com.ixrivia.pdflib.IndirectObject;
import com.ixrivia.pdflib.PDFIOException;
import com.ixrivia.pdflib.PDFOutputStream;
import com.ixrivia.util.List;

import java.io.IOException;

/** Practically internal class representing any not-first-level indirect object (then
 * usual objects).
 */

public class PDFUniversalObject {

    public int obj_id;

   public 	PDFElement objdata = null;

    
    public PDFUniversalObject(int id) {
    	obj_id = id;
    }
    
   public String getType() {
	    	if(objdata instanceof PDFDictionary)
	    	    return (((PDFDictionary)objdata).getType());
	    	// Data that is null or not a dictionary has the type "".
	    	return "";
    }

    int getID() {
        return obj_id;
    }

    public void setID(int id) {
        obj_id = id;
    }
  
    /**
     * Has an empty body, and write does not call it.
     */
    void writeBody(com.ixrivia.pdflib.PDFOutputStream out) throws com.ixrivia.pdflib.PDFIOException {
    }

    /** Writes as an indirect object  <br> 
     * e.g. <code>
     * 6 0 obj<br>
     * &lt;&lt;/CA 0.500000/ca 0.500000&gt;&gt;<br>
     * endobj</code><br />*/
    public void write(com.ixrivia.pdflib.PDFOutputStream out, PDFInstance ResourceLookup) throws com.ixrivia.pdflib.PDFIOException {

	if (PDFOutputStream.dump != null) {
		PDFOutputStream.dump.println( "<UniversalObject number=\"" + obj_id + "\">");
	}
	if (PDFOutputStream.dump != null) {
	    if(objdata instanceof PDFDictionary && ((PDFDictionary)objdata).dict.containsKey("/Type")) {
			PDFOutputStream.dump.println( "<type name=\"" + ((PDFDictionary)objdata).dict.get("/Type") + "\"/>");
	    }
	}	

	// The offset is taken before writeHead, so the table entry points at the "N 0 obj" line; the
	// key for this object number is generated before the body is written.
	out.trailer.xref.addObjectOffset(new IndirectObject(obj_id), out.size());
  	out.generateCurrentKey(getID());
  	writeHead(out);
        try {
        if(objdata != null) {
            if(objdata instanceof PDFStream) {
                ((PDFStream)objdata).write(out,ResourceLookup, obj_id);
            } else 
        	objdata.write(out,ResourceLookup);
        }
        } catch (IOException ieo) { out.exception("",ieo); }
        // An IOException from the body goes to out.exception with an empty message, and "endobj"
        // is still written afterwards.
        writeTail(out);
	if (PDFOutputStream.dump != null) {
			PDFOutputStream.dump.println( "</UniversalObject>");
	}	
    }

    public void writeHead(com.ixrivia.pdflib.PDFOutputStream out) throws com.ixrivia.pdflib.PDFIOException {
	out.println(obj_id + " 0 obj");
    }

    void writeTail(com.ixrivia.pdflib.PDFOutputStream out) throws com.ixrivia.pdflib.PDFIOException {
	out.println("\nendobj");
    }

    public List getIndirectObjects() {
        if (objdata != null)
            return  objdata.getIndirectObjects();
        else
            return new List();
    }
    
   
}
