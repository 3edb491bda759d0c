package com.ixrivia.pdflib;

import com.ixrivia.util.URLUtil;

/**
 * Represents an external destination.
 */
public class ExternalDestination {
	ExternalDestination() {
	}

	/**
	 * This method analyses the URI 'uri' to create the appropriate Action
	 * type (<code>GoToR</code>, <code>Launch</code> or <code>URI</code>).
	 * 
	 * @param out
	 *            The PDFOutputStream to write the new object into
	 * @param uri
	 *            Any URI specifying a possible file destination
	 * @param newWindow
	 *            This value defines the new-window behavior of goto-remote
	 *            action
	 */
	public void createAction(PDFOutputStream out, String uri, boolean newWindow) {
		String spreadURI = uri.trim();
		// The scheme check is case-insensitive, and "file:" is accepted with or without the
		// following "//".
		if (spreadURI.length() >= 5
				&& spreadURI.toLowerCase().substring(0, 5).equals("file:")) {
			// possible file: protocol (allow also missing "//")
			String filename_part = spreadURI.substring(5);
			if (filename_part.startsWith("//"))
				filename_part = filename_part.substring(2);
			// Check to see that the file looks like PDF file
			int dot = filename_part.lastIndexOf(".");
			// An extension counts only if the last dot comes after the last slash, so
			// "dir.v2/readme" has none.
			int slash = filename_part.lastIndexOf("/");
			String extension = "";
			if (dot > slash)
				extension = filename_part.substring(dot).toLowerCase();
			// The fragment is still attached at this point, so "doc.pdf#page2" yields
			// ".pdf#page2", which still matches.
			if (extension.startsWith(".pdf")) {
				// reference to local pdf file (goto-remote action)
				// (assume URI encoding)
				int hash = filename_part.lastIndexOf('#');
				String destination = "";
				if (hash != -1) {
					destination = filename_part.substring(hash + 1);
					filename_part = filename_part.substring(0, hash);
				}
				createRemoteGotoAction(out, URLUtil.urlDecode(filename_part),
						URLUtil.urlDecode(destination), newWindow);
			} else {
				createLaunchAction(out, URLUtil.urlDecode(filename_part));
			}
		} else {
			// Any other scheme becomes a URI action with the trimmed string.
			createURIAction(out, spreadURI);
		}
	}

	/**
	 * Create a URI action object.
	 * 
	 * @param out
	 *            The PDFOutputStream to write the new object into
	 * @param uri
	 *            Any URI specifying a possible file destination
	 */
	public void createURIAction(PDFOutputStream out, String uri) {
		out.print("/A<</S/URI/URI ");
		out.printStringPDFEncoding(uri); // URI is a symbolic string
		out.println(">>");
	}

	/**
	 * Create a Launch action object.
	 * 
	 * @param out
	 *            The PDFOutputStream to write the new object into
	 * @param file
	 *            Any URI name of a file destination to launch
	 */
	public void createLaunchAction(PDFOutputStream out, String file) {
		out.print("/A<</S/Launch");
		out.print("/F ");
		out.printStringPDFEncoding(file); // File is a symbolic string
		out.println(">>");
	}

	/**
	 * Create a goto-remote action object.
	 * 
	 * @param out
	 *            The PDFOutputStream to write the new object into
	 * @param file
	 *            Any URI name of a file destination to launch
	 * @param dest
	 *            Name of the destination in the file 'file'
	 * @param newWindow
	 *            This value defines the new-window behavior of goto-remote
	 *            action
	 */
	public void createRemoteGotoAction(PDFOutputStream out, String file,
			String dest, boolean newWindow) {
		out.print("/A<</S/GoToR");
		out.print("/NewWindow " + (newWindow ? "true" : "false"));
		out.print("/D ");
		// A null or empty destination opens page index 0 fitted to the window.
		if (dest != null && !"".equals(dest))
			out.printStringPDFEncoding(dest);
		else
			out.print("[0/Fit]"); // open at fit
		out.print("/F ");
		out.printStringPDFEncoding(file); // File is a symbolic string
		out.println(">>");
	}
}
