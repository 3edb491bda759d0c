/*
 * Models one PDF page: it collects indirect-object references for resources, content streams and
 * link annotations, along with page-boundary settings, and writes them out as a page dictionary.
 * writeBody prints the Parent reference, the four page boxes (derived from width, height and the
 * BLEED and CROP_OFFSET entries) and a Contents array. Before printing that array, it puts a new
 * reference at the front, numbered by pdf.lastObjectNumber. writeSubObjects then writes the
 * resources and opens a stream under that same number, which clips drawing to the bleed box.
 * addResources must be called before any resource add method or writeBody, because they all
 * dereference resources.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;

/**
 * Class Page represents the PDF page object.
 * 
 * @see com.ixrivia.pdflib.PDFObject 
 */
public class Page extends PDFObject{
    /**
     * Never assigned in this class, so package code must set it before writeBody, which
     * dereferences it.
     */
    IndirectObject parent_id;
    /**
     * Each counter starts at -1 to mean empty. Every add increments it first and then stores under
     * that index, so the keys run from 0 to the count.
     */
    int resourcesCount;
    Hashtable resourceID;
    int contentsCount;
    Hashtable contentID;
    int annotsCount;
    Hashtable annotID;
    
    int markedContentsCount;
    int structParents;
    /**
     * Holds float[4] values under "BLEED" and "CROP_OFFSET", ordered left, bottom, right, top. It
     * also holds numeric strings under "BLEED_MARK_WIDTH" and "CROP_MARK_WIDTH".
     */
    Hashtable pageboundaries;
    List printermarks;
    Resources resources;
    //Dimensions
    float width, height;
    //page number
    String number;
    
    Page(IndirectObject id, float width, float height, 
	String number ){
	super( id );
	this.width = width; this.height = height;
	resourceID = new Hashtable();
	resourcesCount = -1;
	contentID = new Hashtable();
	contentsCount = -1;
        annotID = new Hashtable();
        annotsCount = -1;
	
	markedContentsCount = -1;
	structParents = -1;
	pageboundaries = new Hashtable();
	printermarks = new List();
        this.number = number;
    }
    
    String getType(){
        return "Page";
    }
    
    void addResources( IndirectObject resources ){
        this.resources = new Resources( resources );
    }
  
    void addResourcesID(IndirectObject id){
	resourcesCount++;
	resourceID.put(new Integer(resourcesCount), id);
    }
    void addContentID( final IndirectObject id ){
	this.contentsCount++;
	this.contentID.put(new Integer(this.contentsCount), id);
    }
    void addLinkID( final IndirectObject id ){
        this.annotsCount++;
        this.annotID.put(new Integer(this.annotsCount), id);
    }

    /**
     * Because the counter starts at -1, the first call makes getMarkedContentID return 0.
     */
    void setMarkedContentID(){
	markedContentsCount++;
    }
    int getMarkedContentID(){
	return markedContentsCount;
    }
    void setStructParents(int sp){
	structParents = sp;
    }
    int getStructParents(){
	return structParents;
    }
    
    void setSize( int width, int height) {}
    
    /**
     * Each of these builds a "/name reference" entry from the name and the object's toStringR form
     * and hands it to resources.
     */
    void addFont( String fontName, IndirectObject fontId ){
        resources.addFont("/" + fontName + " " +fontId.toStringR() );
    }
    void addImage( String imageName, IndirectObject imageId ){
        resources.addImage( "/" + imageName + " " + imageId.toStringR() );
    }
    void addSpotColor( String colorName, IndirectObject colorId ){
        resources.addSpotColor( "/" + colorName + " " + colorId.toStringR() );
    }
    void addFillOpacity( String name, IndirectObject id ){
        resources.addFillOpacity( "/" + name + " " + id.toStringR() );
    }
    void addStrokeOpacity( String name, IndirectObject id ){
        resources.addStrokeOpacity( "/" + name + " " + id.toStringR() );
    }
    void addAIS( String name, IndirectObject id ){
        resources.addAIS( "/" + name + " " + id.toStringR() );
    }
    
    void writeBody(PDFOutputStream pdf){
	     
	//Parent
	pdf.println( "/Parent " + parent_id.toStringR() );

        float bleeds[] = getBleeds();
        float offsets[] = getCropOffsets();
        // The MediaBox is the page grown by the crop offsets on each side; for example, a 595 by
        // 842 page with all offsets 9 gives -9 -9 604 851.
        pdf.println( "/MediaBox [" + PDFOutputStream.pdf_float(-offsets[0]) + " " + 
                PDFOutputStream.pdf_float(-offsets[1]) + " " + 
                PDFOutputStream.pdf_float(width + offsets[2] ) + " " + 
                PDFOutputStream.pdf_float(height + offsets[3]) + "]" );

	//Boxes
	//Crop Box = Media Box
        pdf.println( "/CropBox [" + PDFOutputStream.pdf_float(-offsets[0]) + " " + 
                PDFOutputStream.pdf_float(-offsets[1]) + " " + 
                PDFOutputStream.pdf_float(width + offsets[2] ) + " " + 
                PDFOutputStream.pdf_float(height + offsets[3]) + "]" );
        pdf.println( "/BleedBox [" + PDFOutputStream.pdf_float(-bleeds[0]) + " " + 
                PDFOutputStream.pdf_float(-bleeds[1]) + " " + 
                PDFOutputStream.pdf_float(width + bleeds[2] ) + " " + 
                PDFOutputStream.pdf_float(height + bleeds[3]) + "]" );
        // The TrimBox is always the bare page size anchored at the origin.
        pdf.println( 
            "/TrimBox [" + 
            "0 0 " +
            PDFOutputStream.pdf_float(width) + " " + PDFOutputStream.pdf_float(height) + "]"
        );
       
        // global content stream, inserted before other streams
        for (int j = contentsCount; j >= 0; j--) {
              IndirectObject content = (IndirectObject) contentID.get(new Integer(j));
              contentID.put( new Integer(j+1), content );
        }
        contentsCount ++;
        contentID.put( new Integer(0), new IndirectObject(pdf.lastObjectNumber));
	//Resources
	pdf.println( "/Resources " 
	+ resources.getID().toStringR() );
	//Contents
        // (global content stream's object is already allocated)
        pdf.printVector( "Contents", contentID, contentsCount );
	//Annots
        pdf.printVector( "Annots", annotID, annotsCount );
        // -1 means no value was set, so the entry is left out.
        if( structParents != -1){
            pdf.println( "/StructParents " + structParents );
        }
    }

    void writeSubObjects(PDFOutputStream pdf){
        resources.write( pdf );
        //global content stream: clip to the bleed box
        float bleeds[] = getBleeds();
        // The path runs from the bleed box's lower-left corner round to its upper-left corner, and
        // "h" closes it. "W n" makes it the clip without painting anything. No "Q" follows the
        // "q", so the clip stays in effect for the content streams that come after this one.
        pdf.lastObjectNumber = pdf.beginStream(new IndirectObject(pdf.lastObjectNumber)).num;
        pdf.println( "q" );
        pdf.println( 
            PDFOutputStream.pdf_float(-bleeds[0]) + " " + 
            PDFOutputStream.pdf_float(-bleeds[1]) + " m"
        );
        pdf.println( 
            PDFOutputStream.pdf_float(width + bleeds[2]) + " " + 
            PDFOutputStream.pdf_float(-bleeds[1]) + " l"
        );
        pdf.println( 
            PDFOutputStream.pdf_float(width + bleeds[2]) + " " + 
            PDFOutputStream.pdf_float(height + bleeds[3]) + " l"
        );
        pdf.println(  
            PDFOutputStream.pdf_float(-bleeds[0]) + " " + 
            PDFOutputStream.pdf_float(height + bleeds[3]) + " l" 
        );
        pdf.println( "h" );
        pdf.println( "W n" );
        pdf.endStream();
    }
	
    public float[] getBleeds(){
	float[] result = new float[4];
	for( int i=0; i<result.length; i++) result[i] = 0;
	if( pageboundaries.containsKey( "BLEED" ) ){
	    result = (float[])pageboundaries.get( "BLEED" );
	}
	return result;
    }
    /**
     * Each side is raised to at least its bleed; for example, a bleed of 3 with a crop offset of 0
     * gives 3, so the MediaBox always contains the BleedBox.
     */
    public float[] getCropOffsets(){
        float[] result = new float[4];
        for( int i=0; i<result.length; i++) result[i] = 0;
        if( pageboundaries.containsKey( "CROP_OFFSET" ) ){
            result = (float[])pageboundaries.get( "CROP_OFFSET" );
        }
        float[] bleeds = getBleeds();
        for( int i=0; i<result.length; i++) {
            if( result[i] < bleeds[i]){
                result[i] = bleeds[i];
            }
        }
        return result;
    }

    /**
     * The value is stored as a string and parsed here, so text that is not a number throws
     * NumberFormatException.
     */
    public float getBleedMarkWidth() {
        if( pageboundaries.containsKey( "BLEED_MARK_WIDTH" ) ){
	    return new Float((String)pageboundaries.get("BLEED_MARK_WIDTH")).floatValue();
	} else {
            return 0.0f;
        }
    }
    public float getCropMarkWidth() {
        if( pageboundaries.containsKey( "CROP_MARK_WIDTH" ) ){
	    return new Float((String)pageboundaries.get("CROP_MARK_WIDTH")).floatValue();
	} else {
            return 0.0f;
        }
    }


}
