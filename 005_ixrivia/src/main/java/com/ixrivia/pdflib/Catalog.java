/*
 * Builds the PDF document catalog dictionary. Setters record the view mode, open action, mark-info
 * flag, language and output intents while the document is assembled. writeBody later turns these
 * into catalog entries, with the page tree, outlines, names and structure tree given as indirect
 * references. writeSubObjects then writes the page tree as a child object. The pages field must be
 * assigned before writeBody, addPage or writeSubObjects run, since each of them dereferences it.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

public class Catalog extends PDFObject
{
    /**
     * Page tree referenced from /Pages and written by writeSubObjects.
     */
    public Pages pages;
    public Outlines outlines = null;
    public Names names = null;
    public StructTreeRoot structTreeRoot = null;
    /**
     * Index of the last output intent added. Starting at -1 makes the first key 0, and the value
     * stays -1 while no intent exists.
     */
    int outputintentsCount = -1;
    Hashtable outputintentsID;
    final String getType()
    {
        return "Catalog";
    }
    public static final int MODE_AUTO = 0;
    public static final int MODE_OUTLINES = 1;
    public static final int MODE_THUMBNAILS = 2;
    public static final int MODE_NONE = 3;
    public static final int MODE_FULLSCREEN = 4;
    /**
     * MODE_AUTO is resolved only in writeBody, once it is known whether outlines exist.
     */
    public int pageMode = MODE_AUTO;
    public static final int MARKED_NONE = 0;
    public static final int MARKED_FALSE = 1;
    public static final int MARKED_TRUE = 2;
    /**
     * MARKED_NONE leaves /MarkInfo out of the catalog altogether.
     */
    public int markInfoMode = MARKED_NONE;
    String language;
    Catalog(IndirectObject indobj)
    {
        super(indobj);
        outputintentsID = new Hashtable();
    }
    void addOutputIntent(IndirectObject outintent)
    {
        outputintentsCount++;
        outputintentsID.put(new Integer(outputintentsCount), outintent);
    }
    /**
     * Maps a view-mode keyword to a page-mode constant. Matching is exact and case-sensitive, and
     * null or any other text throws PDFException.
     */
    void setViewMode(String aValue) throws PDFException
    {
        if("auto".equals(aValue))
        {
            pageMode = MODE_AUTO;
        }
        else if("show-bookmarks".equals(aValue))
        {
            pageMode = MODE_OUTLINES;
        }
        else if("show-thumbnails".equals(aValue))
        {
            pageMode = MODE_THUMBNAILS;
        }
        else if("show-none".equals(aValue))
        {
            pageMode = MODE_NONE;
        }
        else if("full-screen".equals(aValue))
        {
            pageMode = MODE_FULLSCREEN;
        }
        else
        {
            throw new PDFException("Wrong value for view mode: " + aValue);
        }
    }
    /**
     * Destination array for /OpenAction, or null to omit the entry.
     */
    String initialDestination = null;
    /**
     * Builds the /OpenAction destination on page dest. fit ignores both offsets, fit-width keeps
     * only offsetTop and fit-height keeps only offsetLeft. Any other text gives an /XYZ
     * destination whose zoom is parsed from that text.
     */
    void setOpenAction(IndirectObject dest, float offsetLeft, float offsetTop, String zoom) throws PDFException
    {
        if(zoom == null)
        {
            zoom = "auto";
        }
        zoom = zoom.trim();
        if("fit".equals(zoom))
        {
            initialDestination = "[" + dest.toStringR() + " /Fit]";
        }
        else if("fit-width".equals(zoom))
        {
            initialDestination = "[" + dest.toStringR() + " /FitH " +
                    PDFOutputStream.pdf_float_coarse(offsetTop) + "]";
        }
        else if("fit-height".equals(zoom))
        {
            initialDestination = "[" + dest.toStringR() + " /FitV " +
                    PDFOutputStream.pdf_float_coarse(offsetLeft) + "]";
        }
        else
        {
            // A zoom of 0 in an /XYZ array tells the viewer to keep its current zoom, which is
            // what auto means here. A numeric zoom overwrites this string below.
            initialDestination = "[" + dest.toStringR() + " /XYZ " +
                    PDFOutputStream.pdf_float_coarse(offsetLeft) + " " +
                    PDFOutputStream.pdf_float_coarse(offsetTop) + " 0]";
            if("auto".equals(zoom))
            {
                return;
            }
            float zoomFactor = 0;
            try
            {
                // Percent and plain factors both become a scale: 150% gives 1.5, and 1.5 also
                // gives 1.5.
                if(zoom.endsWith("%"))
                {
                    zoomFactor = Float.valueOf(zoom.substring(0, zoom.length() - 1)).floatValue() / 100;
                }
                else
                {
                    zoomFactor = Float.valueOf(zoom).floatValue();
                }
            }
            catch(NumberFormatException e)
            {
                throw new PDFException("Wrong value for zoom factor: " + zoom);
            }
            initialDestination = "[" + dest.toStringR() + " /XYZ " +
                    PDFOutputStream.pdf_float_coarse(offsetLeft) + " " +
                    PDFOutputStream.pdf_float_coarse(offsetTop) + " " +
                    PDFOutputStream.pdf_float(zoomFactor) + "]";
        }
    }
    /**
     * Any value other than exactly true or false, including null, resets the mode to MARKED_NONE.
     */
    void setMarkInfo(String markInfo)
    {
        if("true".equals(markInfo))
        {
            markInfoMode = MARKED_TRUE;
        }
        else if("false".equals(markInfo))
        {
            markInfoMode = MARKED_FALSE;
        }
        else
        {
            markInfoMode = MARKED_NONE;
        }
    }
    void setLanguage(String language)
    {
        this.language = language;
    }
    void writeBody(PDFOutputStream out)
    {
        out.println("/Pages " + pages.getID().toStringR());
        // Writes a page-label number tree. Each entry starts a label range at a zero-based page
        // index, and that range applies until the next entry.
        out.println("/PageLabels << /Nums  [");
        int basedOn = 0; //1 while a decimal label range is open
        int increment = 1; //offset between label number and page index in the open range
        // The loop covers indices 0 through getPagesCount() inclusive, and each of those indices
        // must map to a Page in pages.pages.
        for(int i=0; i<=pages.getPagesCount(); i++)
        {
            Page page = (Page)pages.pages.get(new Integer(i));
            String number = page.number;
            // Without a number attribute, a page is labelled with its one-based position.
            int nn = i+1; //decimal number
            if(page.number != null) //number attribute is set
            {
                try
                {
                    nn = Integer.parseInt(page.number.trim());
                    if(nn <= 0) throw new NumberFormatException();
                }
                catch(NumberFormatException e)
                {
                    // A number that is not numeric or not positive becomes a literal prefix label
                    // with no numbering style. Clearing basedOn makes the next numeric page open a
                    // fresh decimal range.
                    out.print(" "+i+" <</P ");
                    out.print_annotation(page.number);
                    out.println(">>");
                    basedOn = 0;
                    continue;
                }
            }
            // A new decimal range is written only when none is open or when the offset between
            // label and index changes. For example, default pages 0 and 1 give the single entry 0
            // <</S/D>>. If index 2 is numbered 10, the offset becomes 8 and 2 <</S/D/St 10>> is
            // written. Default index 3 then has label 4 and offset 1, so it writes 3 <</S/D/St
            // 4>>.
            if(basedOn==0 || (increment != nn-i))
            {
                basedOn = 1;
                increment = nn-i;
                // /St is omitted for 1 because a range starts at 1 by default.
                out.println(" "+i+" <</S/D"
                        +(nn==1?"":"/St "+nn)+">>");
            }
        }
        out.println("] >>");
        // Resolves auto permanently in pageMode: when outlines are present the bookmark panel is
        // shown, otherwise no panel.
        if(pageMode == MODE_AUTO)
        {
            pageMode = (outlines == null) ? MODE_NONE : MODE_OUTLINES;
        }
        switch(pageMode)
        {
            case MODE_OUTLINES:
                out.println("/PageMode /UseOutlines");
                break;
            case MODE_THUMBNAILS:
                out.println("/PageMode /UseThumbs");
                break;
            case MODE_NONE:
                out.println("/PageMode /UseNone");
                break;
            case MODE_FULLSCREEN:
                out.println("/PageMode /FullScreen");
                break;
        }
        if(initialDestination != null)
        {
            out.println("/OpenAction " + initialDestination);
        }
        if(outlines != null)
        {
            out.println("/Outlines "+outlines.getID().toStringR());
        }
        if(names != null)
        {
            out.println("/Names "+names.getID().toStringR());
        }
        if(structTreeRoot != null)
        {
            out.println("/StructTreeRoot "+structTreeRoot.getID().toStringR());
        }
        switch(markInfoMode)
        {
            case MARKED_TRUE:
                out.println("/MarkInfo <</Marked true>>");
                break;
            case MARKED_FALSE:
                out.println("/MarkInfo <</Marked false>>");
                break;
        }
        if(language != null)
        {
            out.print("/Lang ");
            out.print_annotation(language);
            out.println();
        }
        // Passes the intents collected by addOutputIntent, along with their last index.
        out.printVector("OutputIntents", outputintentsID, outputintentsCount);
    }
    void addPage(Page page)
    {
        pages.addPage(page);
    }
    void writeSubObjects(PDFOutputStream out)
    {
        // When the static dump stream is set, the page-tree output is bracketed by markers in it.
        if(PDFOutputStream.dump != null)
        {
            PDFOutputStream.dump.println("<writepages>");
        }
        pages.write(out);
        if(PDFOutputStream.dump != null)
        {
            PDFOutputStream.dump.println("</writepages>");
        }
    }
}
