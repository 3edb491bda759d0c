package com.ixrivia.pdflib;

import com.ixrivia.util.URLUtil;

class WebLink extends Annot {
    String url;
    int dest_type;
    int dest_page;
    boolean openNewWindow;
    String getSubType() {
	return "Link";
    }

    WebLink(IndirectObject obj_id, float x1, float y1, float x2, float y2, int page,
				String u, boolean newWindow) {
	super(obj_id, x1, y1, x2, y2);

	url = u;
	openNewWindow = newWindow;
    }
    void writeAnnotBody(PDFOutputStream out) {
		createAction(out, url, openNewWindow);
    }
     void writeSubObjects(PDFOutputStream out) {}


	/**
	 * Create a PDF action object for the given URL address.
	 * If the address starts with a "file:" protocol prefix, a
	 * GoToR PDF action is created. In all other cases a URI
	 * PDF action is created.
	 * @param out not null
	 * @param urlstring not null - the URL address for the web link.
	 * @param newWindow true to signal the viewer to open
	 * the link in a new window.
	 */
	public static void createAction(PDFOutputStream out, String urlstring, boolean newWindow) {
		urlstring = urlstring.trim();
		if (urlstring.length() >= 5 && urlstring.toLowerCase().substring(0, 5).equals("file:")) {
	    	// A remote file link.
	    	// A destination can be included as a #fragment suffix.
	    	String filename = urlstring.substring(5);
		    if (filename.startsWith("//")) {
				// strip the two slashes of a "file://" prefix
				filename = filename.substring(2);
		    }
	    	String fragment = "";
	    	// The split is at the last '#', so any earlier '#' stays in the file name. Both parts
	    	// are URL-decoded only after splitting, so an encoded %23 stays inside its part.
	    	int hashmark = filename.lastIndexOf('#');
	    	if (hashmark != -1) {
				fragment = filename.substring(hashmark + 1);
				filename = filename.substring(0, hashmark);
	    	}
	    	createRemoteGotoAction(out, URLUtil.urlDecode(filename), URLUtil.urlDecode(fragment), newWindow);
		} else {
	    	// URI action: Web Link.
	    	createURIAction(out, urlstring);
		}
    }


    /**
     * Create a URI(Web Link) PDF action object inside an annotation object
     * definition.
     * @param out not null
     * @param urlstring not null. The target URL address of the link.
     */
    public static void createURIAction(PDFOutputStream out, String urlstring) {
	// The action is written inline as the /A entry of the annotation dictionary, not as a separate
	// object.
	out.print("/A<</S/URI");
	out.print("/URI ");
	out.printStringPDFEncoding(urlstring);
	out.println(">>");
    }


	/**
	 * Create a PDF action object for a remote file.
	 * @param out not null
	 * @param targetfile not null. The file name for the destination
	 *         file. This may be absolute or relative to the current
	 *         PDF file.
	 * @param targetdest may be null. If not null, an explicit
	 *         destination object name.
	 * @param newWindow true if the remote file is to be opened
	 * 		in a separate window.
	 */
	public static void createRemoteGotoAction(PDFOutputStream out, String targetfile,
		String targetdest, boolean newWindow) {
		out.print("/A<</S/GoToR");
		out.print("/NewWindow " + (newWindow ? "true" : "false"));
		out.print("/D ");
		// With no named destination, the remote document opens at page index 0 with the Fit view.
		if ( ! (targetdest == null || "".equals(targetdest))) {
	   		out.printStringPDFEncoding(targetdest);
		} else {
	   		out.print("[0/Fit]");
		}
		out.print("/F ");
		out.printStringPDFEncoding(targetfile);
		out.println(">>");
    }

}
