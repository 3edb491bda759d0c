/*
 * Writes a Flash rich media configuration with a single instance that points at the media asset
 * and carries a binding and Flash variables. Variables are collected through the inner
 * MediaParams, optionally Base64-decoded on the way in. They are written as one name=value string
 * joined by '&', with each name and value URL-encoded. The transparency flag selects foreground
 * binding over background.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Base64InputStream;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;

/**
 * PDF Rich Media Configuration object.
 */

class RichMediaConfiguration extends PDFObject
{
	final IndirectObject media_id;
	MediaParams mp = null;
	boolean transparency = false;

	RichMediaConfiguration(IndirectObject id, IndirectObject media_id)
    {
    	super(id);
    	this.media_id = media_id;
    	this.mp = new MediaParams();    	    	
    }

    String getType() {
        return "RichMediaConfiguration";
    }

    void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }

    void writeBody(PDFOutputStream pw)
    {    	
        pw.print("/Subtype/Flash");
        pw.print("/Instances[<<");
        pw.print("/Type/RichMediaInstance/Subtype/Flash");
        pw.print("/Asset " + this.media_id.toStringR());
        if(transparency)
        	pw.print("/Params <</Binding /Foreground /Type /RichMediaParams");
        else
        	pw.print("/Params <</Binding /Background /Type /RichMediaParams");
        // An empty table omits /FlashVars. Otherwise variables a=1 and b=2 produce "/FlashVars
        // (a=1&b=2)", in the hash table's key order.
        if(!mp.flashVars.isEmpty()){
            pw.print(" /FlashVars (");
            for(Enumeration e = mp.flashVars.keys(); e.hasMoreElements(); ){
                String name = (String)e.nextElement();
                pw.print(URLUtil.urlEncode(name));
                pw.print('=');
                pw.print(URLUtil.urlEncode((String) mp.flashVars.get(name)));
                // The separator is printed only when another key follows, so no trailing '&' is
                // written.
                if(e.hasMoreElements())
                    pw.print('&');
            }
            pw.print(") ");
        }
        pw.print(">>");
        pw.print(">>]");
    }

    void writeSubObjects(PDFOutputStream pw){
    }    

    class MediaParams
    {
        Hashtable flashVars;

        public MediaParams()
        {                        
            flashVars = new Hashtable();
        }

        /**
         * With decode set, the value is read as Base64 text and the decoded string is stored
         * instead. A later call with the same name overwrites the earlier value.
         */
        void addFlashVar(String name, String value, boolean decode) throws IOException
        {
            if (decode)
            {
                flashVars.put(name, decodeContent(value));
            }
            else
            {
                flashVars.put(name, value);
            }
        }

        private String decodeContent(String str) throws IOException
        {
            ByteArrayOutputStream bos;
            Base64InputStream b64;
            StringReader sr;
            byte[] ib;            

            sr = new StringReader(str);
            b64 = new Base64InputStream(sr);
            bos = new ByteArrayOutputStream();

            int l;
            ib = new byte[8192];
            // Copies the decoded bytes in 8 KB chunks until end of stream; bos.toString turns them
            // into text using the platform default charset.
            while ((l=b64.read(ib)) != -1)
            {
                bos.write(ib, 0, l);
            }            
            String result=bos.toString();
            b64.close();
            bos.close();            
            return result;
        }
    }
}
