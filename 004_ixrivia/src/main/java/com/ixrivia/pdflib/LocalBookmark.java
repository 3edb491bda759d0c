/*
 * A bookmark that points to a place inside the document, either a page number and x and y position
 * or a named destination. Before writing, finish turns the page number into a page object id
 * through Pages.
 */
package com.ixrivia.pdflib;

class LocalBookmark extends Bookmark {
  Destination dest;

  LocalBookmark(IndirectObject id, String l, int eid, int pid, int p, float x, float y,
                boolean expand) {
    super(id, l, eid, pid, expand);
    dest = new Destination(p, x, y);
  }

  LocalBookmark(String l, int eid, int pid, int p, float x, float y, boolean expand) {
    super(null, l, eid, pid, expand);
    dest = new Destination(p, x, y);
  }

  LocalBookmark(IndirectObject id, String dest_id, String l, int eid, int pid, boolean expand) {
    super(id, l, eid, pid, expand);
    dest = new Destination(dest_id);
  }

  LocalBookmark(String dest_id, String l, int eid, int pid, boolean expand) {
    super(null, l, eid, pid, expand);
    dest = new Destination(dest_id);
  }

  /**
   * Makes a bookmark with an empty label and both ids 0, pointing to a known page object. The page
   * number is copied into a new IndirectObject and the position is set directly on the
   * destination.
   */
  LocalBookmark(String dest_id, IndirectObject p, float x, float y, boolean expand) {
    super(null, "", 0, 0, expand);
    dest = new Destination(dest_id);
    dest.page_id = new IndirectObject(p.num);
    dest.page_x = x;
    dest.page_y = y;
  }

  void writeBookmarkBody(PDFOutputStream out) {
    dest.write(out);
  }

  int getPageNumber() {
    return dest.page_number;
  }

  void setPageID(IndirectObject id) {
    dest.page_id = id;
  }

  /**
   * The page id must be set before Bookmark.finish runs, since writeBookmarkBody writes the
   * destination with it.
   */
  void finish(Pages pages) {
    setPageID(pages.getPageID(getPageNumber()));
    super.finish(pages);
  }
}
