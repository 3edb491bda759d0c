/*
 * Collects the settings of a PDF document catalog and writes them as the catalog dictionary. The
 * settings cover the page tree, outline, name tree, structure tree, metadata, output intents,
 * viewer options, opening view and page labels. The string setters map option words to constants
 * or destination text and throw PDFException on unknown words. writeBody turns the stored state
 * into dictionary entries, resolving MODE_AUTO against the outline as it goes. writeSubObjects
 * writes the page tree and the metadata stream. Both write methods dereference pages, so it must
 * be set before either runs.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;

import java.util.Enumeration;

public class Catalog extends PDFObject {

  public Pages         pages;
  public Outlines      outlines = null;
  public Names         names = null;
  public StructTreeRoot structTreeRoot = null;
  public XMPInfo       metadata = null;
  /**
   * Starts at -1 so that the first intent gets key 0. After that it equals the highest key, and it
   * stays -1 when no intent was added.
   */
  int outputintentsCount = -1;
  Hashtable outputintentsID = new Hashtable();

  final String getType() {return "Catalog";}

  Catalog(IndirectObject id) {
    super(id);
  }


  void addOutputIntent(IndirectObject id) {
    outputintentsCount++;
    outputintentsID.put(new Integer(outputintentsCount),id);
  }

  List viewerPreferences = new List();

  public final static int MODE_AUTO        = 0;
  public final static int MODE_OUTLINES    = 1;
  public final static int MODE_THUMBNAILS  = 2;
  public final static int MODE_NONE        = 3;
  public final static int MODE_FULLSCREEN  = 4;

  public int pageMode = MODE_AUTO;
  
  public final static int MARKED_NONE  = 0;
  public final static int MARKED_FALSE = 1;
  public final static int MARKED_TRUE  = 2;

  public int markInfoMode = MARKED_NONE;
  
  String language;

  void setViewMode(String viewModeSetting) throws PDFException {
    String s = viewModeSetting;
    if ("auto".equals(s)) {
      this.pageMode = MODE_AUTO;
    } else if ("show-bookmarks".equals(s)) {
      this.pageMode = MODE_OUTLINES;
    } else if ("show-thumbnails".equals(s)) {
      this.pageMode = MODE_THUMBNAILS;
    } else if ("show-none".equals(s)) {
      this.pageMode = MODE_NONE;
    } else if ("full-screen".equals(s)) {
      this.pageMode = MODE_FULLSCREEN;
    } else {
      throw new PDFException("Wrong value for view mode: " + s);
    }
  }

  String initialDestination = null;

  /**
   * Builds the /OpenAction destination for the given page. A null zoom counts as "auto". "fit"
   * shows the whole page, "fit-width" keeps only y and "fit-height" keeps only x. Any other word
   * gives an /XYZ destination at (x, y).
   */
  void setOpenAction(IndirectObject page,float x,float y,String zoom) throws PDFException {
    if (zoom == null) {
      zoom = "auto";
    }
    String selectedZoom = zoom.trim();
    if ("fit".equals(selectedZoom)) {
      this.initialDestination = "[" + page.toStringR() + " /Fit]";
    } else if ("fit-width".equals(selectedZoom)) {
      this.initialDestination = "[" + page.toStringR() + " /FitH " + PDFOutputStream.pdf_float_coarse(y) + "]";
    } else if ("fit-height".equals(selectedZoom)) {
      this.initialDestination = "[" + page.toStringR() + " /FitV " + PDFOutputStream.pdf_float_coarse(x) + "]";
    } else {
      // A zoom of 0 in an /XYZ destination keeps the viewer's current zoom. For "auto" the method
      // stops with this value; any other word overwrites it below.
      this.initialDestination = "[" + page.toStringR() + " /XYZ " + PDFOutputStream.pdf_float_coarse(x) + " " + PDFOutputStream.pdf_float_coarse(y) + " 0]";

      if ("auto".equals(selectedZoom)) {
        return;
      }

      float level = 0.0f;

      try {
        // A trailing percent sign divides by 100, so "150%" gives 1.5, the same as a bare "1.5".
        // Text that does not parse raises a PDFException.
        if (selectedZoom.endsWith("%")) {
          level = Float.valueOf(selectedZoom.substring(0,selectedZoom.length() - 1));
          level = level / 100.0f;
        } else {
          level = Float.valueOf(selectedZoom);
        }
      } catch (NumberFormatException e) {
        throw new PDFException("Wrong value for zoom factor: " + selectedZoom);
      }
      this.initialDestination = "[" + page.toStringR() + " /XYZ " + PDFOutputStream.pdf_float_coarse(x) + " " + PDFOutputStream.pdf_float_coarse(y) + " " +  PDFOutputStream.pdf_float(level) + "]";
    }
  }

  /**
   * Only "true" and "false" set a flag. Anything else, null included, means no /MarkInfo entry is
   * written.
   */
  void setMarkInfo(String markInfo) {
    if ("true".equals(markInfo)) {
      markInfoMode = MARKED_TRUE;
    } else if ("false".equals(markInfo)) {
      markInfoMode = MARKED_FALSE;
    } else {
      markInfoMode = MARKED_NONE;
    }
  }

  void setLanguage(String newLang) {
    this.language = newLang;
  }

  boolean logicalPageNumbering = true;

  void setPageNumbering(boolean logical) {
    logicalPageNumbering = logical;
  }

  public final static int LAYOUT_AUTO             = 0;
  public final static int LAYOUT_SINGLE_PAGE      = 1;
  public final static int LAYOUT_ONE_COLUMN       = 2;
  public final static int LAYOUT_TWO_COLUMNS_LEFT = 3;
  public final static int LAYOUT_TWO_COLUMNS_RIGHT= 4;

  /**
   * Defaults to single page, so /PageLayout /SinglePage is written unless setPageLayout("auto")
   * was called.
   */
  public int pageLayout = LAYOUT_SINGLE_PAGE;

  void setPageLayout(String layout) {
    String m = layout;
    if ("auto".equals(m)) {
      this.pageLayout = LAYOUT_AUTO;
    } else if ("single-page".equals(m)) {
      this.pageLayout = LAYOUT_SINGLE_PAGE;
    } else if ("continuous".equals(m)) {
      this.pageLayout = LAYOUT_ONE_COLUMN;
    } else if ("facing".equals(m)) {
      this.pageLayout = LAYOUT_TWO_COLUMNS_LEFT;
    } else if ("continuous-facing".equals(m)) {
      this.pageLayout = LAYOUT_TWO_COLUMNS_RIGHT;
    } else {
      throw new PDFException("Wrong value for view mode: " + m);
    }
  }

  /**
   * Each accepted word appends one key. Calling this twice with the same word lists that key
   * twice.
   */
  void setViewerSetting(String name) {
    String s = name;
    if ("hide-toolbar".equals(s)) {
      viewerPreferences.append("HideToolbar");
    } else if ("hide-menubar".equals(s)) {
      viewerPreferences.append("HideMenubar");
    } else if ("hide-window-ui".equals(s)) {
      viewerPreferences.append("HideWindowUI");
    } else if ("fit-window".equals(s)) {
      viewerPreferences.append("FitWindow");
    } else if ("center-window".equals(s)) {
      viewerPreferences.append("CenterWindow");
    } else if ("display-document-title".equals(s)) {
      viewerPreferences.append("DisplayDocTitle");
    } else {
      throw new PDFException("Wrong setting for viewer preferences: " + s);
    }
  }

  void writeBody(PDFOutputStream os) {
    os.println("/Pages " + pages.getID().toStringR());

    // Writes a /PageLabels number tree keyed by page index. A page whose number text is a positive
    // integer, or that has no text and counts as index + 1, extends the current decimal run as
    // long as number − index stays the same. A change starts a new /S/D entry, with /St added
    // unless the run starts at 1. Text that is not a positive integer becomes a prefix-only /P
    // label and ends the run, so the next numbered page opens a new entry.
    if (logicalPageNumbering) {
      boolean runLengthCodingActive = false;
      int offset = 1;
      os.println("/PageLabels << /Nums  [");
      for (int i = 0; i <= pages.getPagesCount(); i++) {
        Page p = (Page)pages.pages.get(new Integer(i));
        int a = i + 1;
        if (p.number != null) {
          try {
            a = Integer.parseInt(p.number.trim());
            if (a <= 0) {
              throw new NumberFormatException();
            }
          } catch (NumberFormatException e) {
            os.print(" " + i + " <</P ");
            os.print_annotation(p.number);
            os.println(">>");
            runLengthCodingActive = false;
            continue;
          }
        }
        // Example: pages 0 and 1 without text write "0 <</S/D>>" and nothing for page 1. Page 2
        // with "10" has offset 8 and writes "2 <</S/D/St 10>>". Page 3 without text has 4 − 3 = 1
        // and writes "3 <</S/D/St 4>>".
        if (!runLengthCodingActive || offset != a - i) {
          runLengthCodingActive = true;
          offset = a - i;
          os.println(" " + i + " <</S/D" + (a == 1 ? "" : ("/St " + a)) + ">>");
        }
      }
      os.println("] >>");
    }

    if (this.names != null) {
      os.println("/Names " + names.getID().toStringR());
    }

    if (!viewerPreferences.isEmpty()) {
      os.print("/ViewerPreferences <<");
      for (Enumeration e = viewerPreferences.elements(); e.hasMoreElements();) {
        String s = (String)(e.nextElement());
        os.print("/" + s + " true ");
      }
      os.println(">>");
    }

    // LAYOUT_AUTO emits no /PageLayout entry.
    switch (pageLayout) {
      case LAYOUT_SINGLE_PAGE:
        os.println("/PageLayout /SinglePage");
        break;
      case LAYOUT_ONE_COLUMN:
        os.println("/PageLayout /OneColumn");
        break;
      case LAYOUT_TWO_COLUMNS_LEFT:
        os.println("/PageLayout /TwoColumnLeft");
        break;
      case LAYOUT_TWO_COLUMNS_RIGHT:
        os.println("/PageLayout /TwoColumnRight");
        break;
    }

    // Stores the resolved mode in the field itself: /UseOutlines when an outline exists, /UseNone
    // otherwise. As a result the MODE_AUTO case below is not reached, and later calls see the
    // resolved mode.
    if (pageMode == MODE_AUTO) {
      pageMode = outlines == null ? MODE_NONE : MODE_OUTLINES;
    }
    switch (pageMode) {
      case MODE_AUTO:
        break;
      case MODE_OUTLINES:
        os.println("/PageMode /UseOutlines");
        break;
      case MODE_THUMBNAILS:
        os.println("/PageMode /UseThumbs");
        break;
      case MODE_NONE:
        os.println("/PageMode /UseNone");
        break;
      case MODE_FULLSCREEN:
        os.println("/PageMode /FullScreen");
        break;
    }
    if (outlines != null) {
      os.println("/Outlines " + outlines.getID().toStringR());
    }
    if (initialDestination != null) {
      os.println("/OpenAction " + initialDestination);
    }
    if (structTreeRoot != null) {
      os.println("/StructTreeRoot " + structTreeRoot.getID().toStringR());
    }
    if (metadata != null) {
      os.println("/Metadata " + metadata.getID().toStringR());
    }
    // MARKED_NONE writes nothing, so the dictionary has no /MarkInfo entry in that case.
    switch (markInfoMode) {
      case MARKED_NONE:
        break;
      case MARKED_FALSE:
        os.println("/MarkInfo <</Marked false>>");
        break;
      case MARKED_TRUE:
        os.println("/MarkInfo <</Marked true>>");
        break;
    }
    if (language != null) {
      os.print("/Lang ");
      os.print_annotation(language);
      os.println();
    }

    os.printVector("OutputIntents",outputintentsID, outputintentsCount);

  }

  void addPage(Page p) {
    pages.addPage(p);
  }

  /**
   * Writes the page tree, then the metadata stream if one is set. When os.dump is set, each step
   * is wrapped in tags on it.
   */
  void writeSubObjects(PDFOutputStream os) {
    if (os.dump != null) {
      os.dump.println("<writepages>");
    }
    pages.write(os);
    if (os.dump != null) {
      os.dump.println("</writepages>");
    }
    if (os.dump != null) {
      os.dump.println("<writemetadata>");
    }
    if (metadata != null) {
      metadata.write(os);
    }
    if (os.dump != null) {
      os.dump.println("</writemetadata>");
    }
  }

}
