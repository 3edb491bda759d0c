/*
 * A bookmark whose body is a URL action built by WebLink.createAction from the stored address and
 * the new-window flag.
 */
package com.ixrivia.pdflib;

class ExternalBookmark extends Bookmark {
  String url;
  boolean openNewWindow;

  ExternalBookmark(IndirectObject id, String l, int eid, int pid, String u, boolean expand,
                   boolean newWindow) {
    super(id, l, eid, pid, expand);
    url = u;
    openNewWindow = newWindow;
  }

  /**
   * Passes null to Bookmark in place of an object id.
   */
  ExternalBookmark(String l, int eid, int pid, String u, boolean expand, boolean newWindow) {
    super(null, l, eid, pid, expand);
    url = u;
    openNewWindow = newWindow;
  }

  void writeBookmarkBody(PDFOutputStream out) {
    WebLink.createAction(out, url, openNewWindow);
  }
}
