/*
 * Keeps byte offsets by object number and writes them as a single cross-reference subsection
 * starting at the lowest recorded number; a gap after that number throws. offset holds where the
 * table starts and keeps any value set before write.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Array;

public class PDFXRefTable {

    Array offsets;

    public long offset;

    public static long
        bodySize = 280,
        itemSize = 20;

    public long xrefSize = 0;

    public PDFXRefTable() {
        offsets = new Array();
        offset = -1;
    }

    public void addObjectOffset(IndirectObject io, long offset) {
        offsets.put(io.num, new Long(offset));
    }

    public Long getOffset(IndirectObject io) {
        return getOffset(io.num);
    }

    public Long getOffset(int io) {
        return (Long) offsets.get(io);
    }

    void write(PDFOutputStream out) {
        int i;
        for (i = 0; i < offsets.length(); i++) {
            if (offsets.get(i) != null) {
                break;
            }
        }

        if (offset == -1) {
            offset = out.size();
        }

        out.println("xref");
        // The subsection header gives the first number and the count, so offsets 0..9 give "0 10".
        out.println("" + i + " " + (offsets.length() - i));

        String s;
        String ns;
        int length = offsets.length();
        for (int j = i; j < length; j++) {
            s = "00000000000";
            Long nil = (Long) offsets.get(j);
            if (nil == null) {
                throw new PDFException("Pdflib internal error. Broken xref. Please report to manufacturer!.");
            }
            ns = nil.toString();
            // Left-pads to ten digits: offset 1234 takes six zeros and gives 0000001234 00000 n.
            s = s.substring(0, 10 - ns.length());
            // Entry 0 is always written as the free-list head with generation 65535.
            if (j != 0) {
                out.println(s + ns + " 00000 n ");
            } else {
                out.println("0000000000 65535 f ");
            }
        }
    }
}
