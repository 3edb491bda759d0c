/*
 * Holds the document catalog settings, filled by setters that turn keyword strings into constants
 * or PDF fragments, and writes them as the Catalog dictionary in writeBody. The page tree,
 * outlines, name tree, structure tree and metadata appear only as indirect references. Of these,
 * writeSubObjects writes only the page tree and the metadata. writeBody also builds the
 * /PageLabels number tree from each page's number string. It resolves an automatic page mode into
 * a concrete one and stores the result back into pageMode.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;

import java.util.Enumeration;

/**
 * Catalog related stuff.
 */

public 
class Catalog extends PDFObject {

    public Pages pages;
    public Outlines outlines;
    
    public Names names;
    
    public StructTreeRoot structTreeRoot;
    public XMPInfo metadata;

    /**
     * Index of the last stored output intent. It starts at -1, so the first addOutputIntent uses
     * key 0, and printVector receives -1 when none were added.
     */
    int outputintentsCount;
    Hashtable outputintentsID;
    Hashtable acroFormFonts;
    
    List viewerPreferences;

    final String getType() { return "Catalog"; }

    Catalog(IndirectObject id) {
        super(id);
        outlines = null;
        names = null;
        structTreeRoot = null;
        metadata = null;
        outputintentsCount = -1;
        outputintentsID = new Hashtable();
        acroFormFonts = new Hashtable();
        viewerPreferences = new List();
    }

    /**
     * Keys are consecutive Integers from 0 in call order, matching the count handed to
     * printVector.
     */
    void addOutputIntent(IndirectObject id) {
        outputintentsCount++;
        outputintentsID.put(new Integer(outputintentsCount), id);
    }

    /** Auto */
    public static final int MODE_AUTO = 0; 
    /** Outlines */
    public static final int MODE_OUTLINES = 1; 
    /** Thumbnails */
    public static final int MODE_THUMBNAILS = 2; 
    /** None */
    public static final int MODE_NONE = 3; 
    /** Full Screen */
    public static final int MODE_FULLSCREEN = 4; 

    /** Page mode. */
    public int pageMode = MODE_AUTO;

    /**
     * Constants defined below are used to indicate different marking modes in
     * MarkInfo entry of the Document Catalog.
     */
    public static final int MARKED_NONE = 0;
    public static final int MARKED_FALSE = 1;
    public static final int MARKED_TRUE = 2;

    /**
     * Is the document marked as Tagged PDF in the MarkInfo entry of the 
     * Document Catalog.
     */
    public int markInfoMode = MARKED_NONE;
    
    String language; 
        
    String initialDestination = null;
    
    boolean logicalPageNumbering = true;
    
    /** Auto */
    public static final int LAYOUT_AUTO = 0; 
    /** Single page */
    public static final int LAYOUT_SINGLE_PAGE = 1; 
    /** One column */
    public static final int LAYOUT_ONE_COLUMN = 2; 
    /** Two columns left */
    public static final int LAYOUT_TWO_COLUMNS_LEFT = 3; 
    /** Two columns right */
    public static final int LAYOUT_TWO_COLUMNS_RIGHT = 4; 

    /** 
     * Page layout. Defaults to <code>LAYOUT_SINGLE_PAGE</code>.
     */
    public int pageLayout = LAYOUT_SINGLE_PAGE;

    /**
     * Any keyword outside the five listed, including null, throws PDFException and leaves pageMode
     * unchanged.
     */
    void setViewMode(String viewMode) throws PDFException {
        if ("auto".equals(viewMode)) {
            pageMode = MODE_AUTO;
        } else if ("show-bookmarks".equals(viewMode)) {
            pageMode = MODE_OUTLINES;
        } else if ("show-thumbnails".equals(viewMode)) {
            pageMode = MODE_THUMBNAILS;
        } else if ("show-none".equals(viewMode)) {
            pageMode = MODE_NONE;
        } else if ("full-screen".equals(viewMode)) {
            pageMode = MODE_FULLSCREEN;
        } else {
            throw new PDFException("Wrong value for view mode: "+viewMode);
        }
    }

    /**
     * "fit" builds /Fit, "fit-width" builds /FitH with y, "fit-height" builds /FitV with x, and
     * anything else builds an /XYZ destination at (x, y). A null zoom counts as "auto". Auto
     * returns with a zoom operand of 0. A numeric zoom rebuilds the string with its own factor.
     */
    void setOpenAction(IndirectObject page, float x, float y, String zoom) 
        throws PDFException {
        if (zoom == null)
            zoom = "auto";
        zoom = zoom.trim();
        if ("fit".equals(zoom)) {
            initialDestination = 
                "["+page.toStringR()+" /Fit]";
        } else if ("fit-width".equals(zoom)) {
            initialDestination =
                "["+page.toStringR()+" /FitH " + PDFOutputStream.pdf_float_coarse(y) + "]";
        } else if ("fit-height".equals(zoom)) {
            initialDestination =
                "["+page.toStringR()+" /FitV " + PDFOutputStream.pdf_float_coarse(x) + "]";
        } else {
            initialDestination = 
                "["+page.toStringR()
                    +" /XYZ "+PDFOutputStream.pdf_float_coarse(x)+" "+PDFOutputStream.pdf_float_coarse(y)
                    +" 0]";
            if ("auto".equals(zoom))
                return;
            float z = 0;
            try {
                // A trailing percent sign divides by 100, so "150%" gives 1.5 and "2" gives 2.0.
                // Text that doesn't parse becomes a PDFException naming the zoom value.
                if (zoom.endsWith("%"))
                    z = ((Float.valueOf(zoom.substring(0, zoom.length()-1)))).floatValue() / 100F;
                else 
                    z = ((Float.valueOf(zoom))).floatValue();
            } catch (NumberFormatException e) {
                throw new PDFException("Wrong value for zoom factor: "+zoom);
            }
            initialDestination = 
                "["+page.toStringR()
                    +" /XYZ "+PDFOutputStream.pdf_float_coarse(x)+" "+PDFOutputStream.pdf_float_coarse(y)
                    +" "+PDFOutputStream.pdf_float(z)+"]";
        }
    }

    /**
     * Anything other than "true" or "false", null included, resets to MARKED_NONE, so writeBody
     * emits no /MarkInfo.
     */
    void setMarkInfo(String marked) {
        if ("true".equals(marked)) {
            markInfoMode = MARKED_TRUE;
        } else if ("false".equals(marked)) {
            markInfoMode = MARKED_FALSE;
        } else {
            markInfoMode = MARKED_NONE;
        }
    }

    void setLanguage(String lang) {
        this.language = lang;
    }

    void setPageNumbering(boolean isLogical) {
        logicalPageNumbering = isLogical;
    }

    /**
     * Maps layout keywords to LAYOUT_ constants; an unknown keyword throws PDFException and keeps
     * the previous layout.
     */
    void setPageLayout(String layout) {
        if ("auto".equals(layout)) {
            pageLayout = LAYOUT_AUTO;
        } else if ("single-page".equals(layout)) {
            pageLayout = LAYOUT_SINGLE_PAGE;
        } else if ("continuous".equals(layout)) {
            pageLayout = LAYOUT_ONE_COLUMN;
        } else if ("facing".equals(layout)) {
            pageLayout = LAYOUT_TWO_COLUMNS_LEFT;
        } else if ("continuous-facing".equals(layout)) {
            pageLayout = LAYOUT_TWO_COLUMNS_RIGHT;
        } else {
            throw new PDFException("Wrong value for view mode: "+layout);
        }
    }

    /**
     * Names are appended in call order without checking for repeats, so the same setting given
     * twice prints twice.
     */
    void setViewerSetting(String setting) {
        if ("hide-toolbar".equals(setting)) {
            viewerPreferences.append("HideToolbar");
        } else if ("hide-menubar".equals(setting)) {
            viewerPreferences.append("HideMenubar");
        } else if ("hide-window-ui".equals(setting)) {
            viewerPreferences.append("HideWindowUI");
        } else if ("fit-window".equals(setting)) {
            viewerPreferences.append("FitWindow");
        } else if ("center-window".equals(setting)) {
            viewerPreferences.append("CenterWindow");
        } else if ("display-document-title".equals(setting)) {
            viewerPreferences.append("DisplayDocTitle");
        } else {
            throw new PDFException("Wrong setting for viewer preferences: "+setting);
        }
    }

    void writeBody(PDFOutputStream out) {
        
        // pages must be assigned before writeBody runs, since its ID is read unconditionally.
        out.println("/Pages "+pages.getID().toStringR());
        
        // A label range starts with /S/D whenever the offset between the logical number and the
        // page index changes. A page whose number is not a positive integer gets a /P prefix label
        // and breaks the run. For example, pages numbered "i", "1", "2" give "0 <</P (i)>>" and "1
        // <</S/D>>", with nothing more for index 2, because its offset 2-2=0 matches. A page with
        // a null number is treated as index+1.
        if (logicalPageNumbering) {
            out.println("/PageLabels << /Nums  [");
            boolean numericMode = false;
            int numericGap = 1;
            for(int i=0; i<=pages.getPagesCount(); i++) {
                Page p = (Page)pages.pages.get(new Integer(i));
                int pageno = i+1;
                if (p.number != null) {
                    try {
                        pageno = Integer.parseInt(p.number.trim());
                        if (pageno<=0)
                            throw new NumberFormatException();
                    } catch (NumberFormatException e) {
                        out.print(" "+i+" <</P ");
                        out.print_annotation(p.number);
                        out.println(">>");
                        numericMode = false;
                        continue;
                    }
                }
                // A numeric run continues only while numbering stays contiguous with the index.
                // /St is omitted when the range starts at 1, since a start of 1 is what /S/D gives
                // without it.
                if (!numericMode ||numericGap !=pageno-i) {
                    numericMode = true;
                    numericGap = pageno-i;
                    out.println(" "+i+" <</S/D"+
                              (pageno ==1 ? "" : "/St "+pageno) +">>");
                }
            }
            out.println("] >>");
        }
        if (names != null)
            out.println("/Names "+names.getID().toStringR());

        // Each stored setting becomes a "/Name true" entry inside one ViewerPreferences
        // dictionary.
        if (!viewerPreferences.isEmpty()) {
            out.print("/ViewerPreferences <<");
            for(Enumeration e = viewerPreferences.elements(); e.hasMoreElements(); ) {
                String setting = (String)e.nextElement();
                out.print("/"+setting+" true ");
            }
            out.println(">>");
        }
        
        // LAYOUT_AUTO prints no /PageLayout entry, leaving the choice to the viewer.
        switch (pageLayout) {
        case LAYOUT_SINGLE_PAGE:
            out.println("/PageLayout /SinglePage");
            break;
        case LAYOUT_ONE_COLUMN:
            out.println("/PageLayout /OneColumn");
            break;
        case LAYOUT_TWO_COLUMNS_LEFT:
            out.println("/PageLayout /TwoColumnLeft");
            break;
        case LAYOUT_TWO_COLUMNS_RIGHT:
            out.println("/PageLayout /TwoColumnRight");
            break;
        case LAYOUT_AUTO:
            break;
        }
        
        // Auto becomes UseOutlines when outlines exist and UseNone otherwise. The result is kept
        // in pageMode, so the switch below never sees MODE_AUTO.
        if (pageMode == MODE_AUTO) {
            pageMode = outlines == null ? MODE_NONE : MODE_OUTLINES;
        }
        
        switch (pageMode) {
        case MODE_NONE:
            out.println("/PageMode /UseNone");
            break;
        case MODE_OUTLINES: 
            out.println("/PageMode /UseOutlines");
            break;
        case MODE_THUMBNAILS: 
            out.println("/PageMode /UseThumbs");
            break;
        case MODE_FULLSCREEN: 
            out.println("/PageMode /FullScreen");
            break;
        case MODE_AUTO:
            // already processed before;
        }
        if (outlines != null)
            out.println("/Outlines "+outlines.getID().toStringR());

        if (initialDestination != null)
            out.println("/OpenAction " + initialDestination);

        if (structTreeRoot != null)
            out.println("/StructTreeRoot " + structTreeRoot.getID().toStringR());

        if (metadata != null)
            out.println("/Metadata " + metadata.getID().toStringR());

        // MARKED_NONE writes nothing, so the catalog has /MarkInfo only after setMarkInfo received
        // "true" or "false".
        switch (markInfoMode) {
        case MARKED_FALSE:
            out.println("/MarkInfo <</Marked false>>");
            break;
        case MARKED_TRUE:
            out.println("/MarkInfo <</Marked true>>");
            break;
        case MARKED_NONE:
            break;
        }
        
        // The language tag is printed as a PDF string through print_annotation, which handles the
        // escaping.
        if( language != null ) {
            out.print("/Lang ");
            out.print_annotation(language);
            out.println();
        }
        out.printVector("OutputIntents", outputintentsID, outputintentsCount);
    }
    
    void addPage(Page page) {
        pages.addPage(page);
    }
    
    /**
     * Writes the page tree and then the metadata after the catalog. The tag lines go to
     * PDFOutputStream.dump only when it is set.
     */
    void writeSubObjects(PDFOutputStream out) {
        if(PDFOutputStream.dump != null)
            PDFOutputStream.dump.println("<writepages>");
        pages.write(out);
        if(PDFOutputStream.dump != null)
            PDFOutputStream.dump.println("</writepages>");
        if(PDFOutputStream.dump != null)
            PDFOutputStream.dump.println("<writemetadata>");
        if (metadata != null)
            metadata.write(out);
        if(PDFOutputStream.dump != null)
            PDFOutputStream.dump.println("</writemetadata>");
    }
    
}
