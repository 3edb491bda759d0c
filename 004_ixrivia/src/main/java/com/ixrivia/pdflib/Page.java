/*
 * Builds one page object. It holds the page size, numbered maps of resource, content and
 * annotation references, and page boundary settings. writeBody writes the page dictionary with its
 * boxes, and puts in /Contents, under key 0, a content stream numbered by the current
 * out.lastObjectNumber. writeSubObjects later writes the resources and then opens that stream,
 * which clips to the bleed box. addResources must run before the resource adders and before
 * writing, since resources is otherwise null.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;


public class Page extends PDFObject {


    IndirectObject parent_id;
    int resourcesCount;
    Hashtable resourceID;

    int contentsCount;
    Hashtable contentID;

    int annotsCount;
    Hashtable annotID;



    int markedContentsCount;
    int structParents;

    Hashtable pageboundaries;
    List printermarks;

    Resources resources;


    float width, height;

    String number;


    Page(IndirectObject id, float x, float y, String number) {
        super(id);

        width = x;
        height = y;

        resourceID = new Hashtable();
        // Each counter starts at -1 and is incremented before its put, so keys run from 0 to the
        // counter, and -1 means an empty map.
        resourcesCount = -1;

        contentID = new Hashtable();
        contentsCount = -1;

        annotID= new Hashtable();
        annotsCount= -1;

        markedContentsCount = -1;
        structParents = -1;

        pageboundaries = new Hashtable();
        printermarks = new List();

        this.number = number;
    }

    String getType() {
        return "Page";
    }

    void addResources(IndirectObject id) {
        resources = new Resources(id);
    }

    void addResourcesID(IndirectObject id) {
        resourcesCount++;
        resourceID.put(new Integer(resourcesCount), id);
    }

    void addContentID(IndirectObject id) {
        contentsCount++;
        contentID.put(new Integer(contentsCount), id);
    }

    void addLinkID(IndirectObject id) {
        annotsCount++;
        annotID.put(new Integer(annotsCount), id);
    }

    void setMarkedContentID() {
        markedContentsCount++;
    }

    int getMarkedContentID() {
        return markedContentsCount;
    }

    void setStructParents(int key) {
        structParents = key;
    }

    int getStructParents() {
        return structParents;
    }

    void setSize(int x, int y) {
    }

    /**
     * The resource adders build a "/name reference" entry and need addResources to have run first.
     */
    void addFont(String fontName, IndirectObject fontID) {
        resources.addFont("/" + fontName + " " + fontID.toStringR());
    }

    void addImage(String imageName, IndirectObject imageID) {
        resources.addImage("/" + imageName + " " + imageID.toStringR());
    }

    void addSpotColor(String spotColorName, IndirectObject spotcolorID) {
        resources.addSpotColor("/" + spotColorName + " " + spotcolorID.toStringR());
    }

    void addFillOpacity(String fillOpacityName, IndirectObject fillopacityID) {
        resources.addFillOpacity("/" + fillOpacityName + " " + fillopacityID.toStringR());
    }

    void addStrokeOpacity(String strokeOpacityName, IndirectObject strokeopacityID) {
        resources.addStrokeOpacity("/" + strokeOpacityName + " " + strokeopacityID.toStringR());
    }

    void addAIS(String AISName, IndirectObject AIS_ID) {
        resources.addAIS("/" + AISName + " " + AIS_ID.toStringR());
    }


    void writeBody(PDFOutputStream out) {
        out.println("/Parent "+parent_id.toStringR());

        float[] bleed = getBleeds();
        float[] crop = getCropOffsets();
        // MediaBox and CropBox reach past the trim size by the crop offsets, ordered left, bottom,
        // right, top: a 595 by 842 page with offsets of 10 gives [-10 -10 605 852].
        out.println("/MediaBox [" + PDFOutputStream.pdf_float(-crop[0]) + " " + PDFOutputStream.pdf_float(-crop[1]) +
                    " " + PDFOutputStream.pdf_float(width + crop[2]) + " " +
                    PDFOutputStream.pdf_float(height + crop[3]) + "]");
        out.println("/CropBox [" + PDFOutputStream.pdf_float(-crop[0]) + " " + PDFOutputStream.pdf_float(-crop[1]) +
                    " " + PDFOutputStream.pdf_float(width + crop[2]) + " " +
                    PDFOutputStream.pdf_float(height + crop[3]) + "]");
        // BleedBox uses the bleeds the same way; TrimBox is the page size itself.
        out.println("/BleedBox [" + PDFOutputStream.pdf_float(-bleed[0]) + " " +
                    PDFOutputStream.pdf_float(-bleed[1]) +
                    " " + PDFOutputStream.pdf_float(width + bleed[2]) + " " +
                    PDFOutputStream.pdf_float(height + bleed[3]) + "]");
        out.println("/TrimBox [0 0 " + PDFOutputStream.pdf_float(width) + " " + PDFOutputStream.pdf_float(height) +
                    "]");

        // Shifts each content reference up one key so the clipping stream can take key 0; with no
        // contents the loop is skipped and only key 0 remains.
        for (int i = contentsCount; i >= 0; i--) {
            IndirectObject id = (IndirectObject)(contentID.get(new Integer(i)));
            contentID.put(new Integer(i + 1), id);
        }
        contentsCount++;
        contentID.put(new Integer(0),new IndirectObject(out.lastObjectNumber));
        out.println("/Resources "+resources.getID().toStringR());
        out.printVector("Contents", contentID, contentsCount);

        out.printVector("Annots",annotID,annotsCount);

        // -1 means no structure parent key was set.
        if (structParents != -1) {
            out.println("/StructParents "+structParents);
        }
    }

    void writeSubObjects(PDFOutputStream out) {
        resources.write(out);

        float[] bleedbox = getBleeds();

        // The extra stream draws a rectangle around the bleed box and makes it the clip with W n;
        // no Q restores the state, so the clip stays in effect for whatever the page draws after
        // it.
        out.lastObjectNumber = out.beginStream(new IndirectObject(out.lastObjectNumber)).num;
        out.println("q");
        out.println(PDFOutputStream.pdf_float(-bleedbox[0]) + " " + PDFOutputStream.pdf_float(-bleedbox[1]) + " m");
        out.println(PDFOutputStream.pdf_float(width + bleedbox[2]) + " " + PDFOutputStream.pdf_float( -
                                                         bleedbox[1]) + " l");
        out.println(PDFOutputStream.pdf_float(width + bleedbox[2]) + " " + PDFOutputStream.pdf_float(height +
                                                         bleedbox[3]) + " l");
        out.println(PDFOutputStream.pdf_float(-bleedbox[0]) + " " + PDFOutputStream.pdf_float(height + bleedbox[3]) +
                    " l");
        out.println("h");
        out.println("W n");
        out.endStream();
    }

    public float [] getBleeds() {
        float [] bleeds = new float[4];
        for (int i=0; i<bleeds.length; i++) bleeds[i] = 0.0f;

        // BLEED is expected to be a float[4] in left, bottom, right, top order; without it all
        // bleeds are 0.
        if (pageboundaries.containsKey("BLEED")) {
            bleeds = (float [])pageboundaries.get("BLEED");
        }

        return bleeds;
    }

    public float [] getCropOffsets() {
        int i;
        float [] crop_offsets = new float[4];
        for (i=0; i<crop_offsets.length; i++) crop_offsets[i] = 0.0f;

        if (pageboundaries.containsKey("CROP_OFFSET")) {
            crop_offsets = (float[])pageboundaries.get("CROP_OFFSET");
        }

        float [] bleeds = getBleeds();
        for (i=0; i<crop_offsets.length; i++) {
            // Each crop offset is raised to at least its bleed, so the crop box never lies inside
            // the bleed box: crop 5 with bleed 8 gives 8.
            if (crop_offsets[i] < bleeds[i]) crop_offsets[i] = bleeds[i];
        }

        return crop_offsets;
    }

    /**
     * Mark widths are stored as strings; a missing key gives 0, and text that is not a number
     * throws NumberFormatException.
     */
    public float getBleedMarkWidth() {
        return pageboundaries.containsKey("BLEED_MARK_WIDTH") ?
            (new Float((String)pageboundaries.get("BLEED_MARK_WIDTH"))).floatValue() :
            0;
    }

    public float getCropMarkWidth() {
        return pageboundaries.containsKey("CROP_MARK_WIDTH") ?
            (new Float((String)pageboundaries.get("CROP_MARK_WIDTH"))).floatValue() :
            0;
    }

}
