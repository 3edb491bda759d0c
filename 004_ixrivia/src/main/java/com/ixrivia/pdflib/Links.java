/*
 * Collects annotations under increasing integer keys and writes them, filling in page ids for
 * local links first.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

import java.util.Enumeration;

public class Links {
    int linksCount = -1;
    Hashtable links = new Hashtable();

    Links() {
    }

    void addLink(Annot link) {
        linksCount++;
        links.put(new Integer(linksCount), link);
    }

    /**
     * Each LocalLink's page number is turned into a page object id through pages just before it is
     * written, so every page it points to must already be known to pages.
     */
    void write(PDFOutputStream out, Pages pages) {
        Enumeration linkslist = links.elements();
        while (linkslist.hasMoreElements()) {
            Annot link = (Annot) linkslist.nextElement();
            if (link instanceof LocalLink)
                ((LocalLink) link).setPageID(pages.getPageID(((LocalLink) link).getPageNumber()));
            link.write(out);

        }
    }


}
