/*
 * Builds the page tree. The root node collects pages in a table keyed from 0. At write time it
 * splits them into nodes of at most ten kids, and each intermediate node shares the root's table
 * and covers an inclusive index range. writeBody lists a node's kids and sets each leaf page's
 * parent; writeSubObjects then writes the child nodes and, from the root only, every page.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

public class Pages extends PDFObject {

	/**
	 * Index of the last page, not the count: -1 when empty and 0 after one page, so /Count writes
	 * pagesCount + 1.
	 */
	int pagesCount;
	Hashtable pages;

	Pages[] kids = null;

	IndirectObject parent_id = null;
	/**
	 * -1 marks the root; a child node holds the inclusive page-index range it covers.
	 */
	int start = -1;
	int end = -1;

	String getType() {
		return "Pages";
	}

	Pages(IndirectObject id) {
		super(id);
		pagesCount = -1;
		pages = new Hashtable();
	}

	Pages(IndirectObject id, IndirectObject parent_id, Hashtable pages,
			int start, int end) {
		super(id);
		pagesCount = end - start;
		this.pages = pages;
		this.parent_id = parent_id;
		this.start = start;
		this.end = end;
	}

	int getPagesCount() {
		return pagesCount;
	}

	/**
	 * The object of page number n, counted from 1; null for no such page.
	 */
	IndirectObject getPageID(int n) {
		Page page = (Page) pages.get(new Integer(n - 1));
		return page == null ? null : page.getID();
	}

	void addPage(Page page) {
		pagesCount++;
		// Keys run from 0 because pagesCount starts at -1, which is why getPageID looks up n - 1.
		pages.put(new Integer(pagesCount), page);
	}

	void writeBody(PDFOutputStream out) {
		out.println("/Count " + (pagesCount + 1));
		if (parent_id != null)
			out.println("/Parent " + parent_id.toStringR());
		if (start == -1)
			kids = enumerateKids(out, 0, pages.size() - 1);
		else
			kids = enumerateKids(out, start, end);
	}

	void writeSubObjects(PDFOutputStream out) {
		if (kids != null) {
			for (int i = 0; i < kids.length; i++)
				kids[i].write(out);
			kids = null;
		}
		// Only the root writes the pages, after its kid nodes; child nodes share the root's table
		// and write none themselves.
		if (start == -1) {
			for (int i = 0; i < pages.size(); i++)
				((Page) pages.get(new Integer(i))).write(out);
			pages = null;
		}
	}

	public static final int NODESIZE = 10;

	private Pages[] enumerateKids(PDFOutputStream out, int start, int end) {
		if ((end - start) < NODESIZE) { // enumerate pages
			out.print("/Kids [");
			for (int i = start; i <= end; i++) {
				Page page = (Page) pages.get(new Integer(i));
				out.print(page.getID().toStringR() + " ");
				page.parent_id = getID();
				pages.put(new Integer(i), page);
			}
			out.println("]");
			return null;
		} else { // split on trees
			int kidsize = NODESIZE;
			// Kid count at the current kid size, rounded up; each loop raises the kid size tenfold
			// until ten kids suffice. Example: indexes 0..249 give 25 kids of 10, then 3 kids of
			// 100 covering 0-99, 100-199 and 200-249.
			int nkids = ((end - start) + NODESIZE) / NODESIZE;
			while (nkids > NODESIZE) {
				kidsize *= NODESIZE;
				nkids = ((nkids + NODESIZE) - 1) / NODESIZE;
			}
			out.print("/Kids [");
			Pages[] trees = new Pages[nkids];
			for (int i = 0; i < nkids; i++) {
				int lastpos = start + kidsize - 1;
				if (lastpos > end)
					lastpos = end;
				trees[i] = new Pages(new IndirectObject(out.lastObjectNumber++),
						getID(), pages, start, lastpos);
				start += kidsize;
				out.print(" " + trees[i].getID().toStringR());
			}
			out.println("]");
			return trees;
		}
	}
}
