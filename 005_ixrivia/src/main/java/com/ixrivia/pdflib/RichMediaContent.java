/*
 * Writes the rich media content dictionary, which references an optional configuration and an
 * optional asset name tree and writes both as its sub-objects. Assets maps URL-encoded file names
 * to object ids and writes them as a flat /Names array of name and reference pairs.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.URLUtil;

import java.util.Enumeration;

/**
 * PDF Rich Media Content object.
 */

class RichMediaContent extends PDFObject
{	
	Assets assets;
	RichMediaConfiguration rmconf = null;

    RichMediaContent(IndirectObject id)
    {
        super(id);
        assets = null;    	
    }

    String getType() {
        return "RichMediaContent";
    }
    
    void setAssets(Assets assets){
    	this.assets = assets;
    }
    
    /**
     * Requires setAssets to have been called first; otherwise assets is null here.
     */
    Hashtable getAssets(){
    	return assets.assets;
    }
        
    void setConfiguration(RichMediaConfiguration rmconf){
    	this.rmconf = rmconf;
    }

    void writeBody(PDFOutputStream pw)
    {
        if(rmconf != null)
        	pw.print("/Configurations [" + this.rmconf.getID().toStringR() + "]");
        if(assets != null)
        	pw.print("/Assets " + this.assets.getID().toStringR());
    }

    void writeSubObjects(PDFOutputStream pw)
    {
        if(rmconf != null)
        	this.rmconf.write(pw);
        if(assets != null)
        	this.assets.write(pw);               
    }
    
    static class Assets extends PDFObject
    {
    	Hashtable assets;
    	
        Assets(IndirectObject id)
        {
            super(id);
            assets = new Hashtable();
        }
        
        void addAsset(String name, IndirectObject id){
            // Names are URL-encoded when stored, so lookups through getAssets must use the encoded
            // form. Adding the same encoded name again replaces its id.
            assets.put(URLUtil.urlEncode(name), id);
        }     

        void writeBody(PDFOutputStream pw)
        {
            // No /Names entry is written when no asset was added; otherwise entries follow the
            // hash table's key order.
            if(!assets.isEmpty())
            {
                pw.print("/Names [");
                String name;                
                for(Enumeration e = assets.keys(); e.hasMoreElements(); )
                {
                    name = (String)e.nextElement();
                    pw.print(" (");
                    pw.print(name);
                    pw.print(") ");
                    pw.print(((IndirectObject) assets.get(name)).toStringR());
                }
                pw.println("]");
            }
        }

        void writeSubObjects(PDFOutputStream pw){                                    
        }
    
    }
}
