/*
 * Writes the linearization parameter dictionary from its public fields and pads the finished
 * object with spaces to a fixed byte size.
 */
package com.ixrivia.pdflib;

public class Linearized extends PDFObject {
    public long fileLength;
    public int hintStreamObjectOffset;
    public int hintStreamObjectLength;
    public int firstPageID;
    public long firstPageEndOffset;
    public int numberOfPages;
    public long mainXRefFirstLineOffset;
    /**
     * Target object size in bytes. smallHeaderSize adds 15, which gives 175.
     */
    public static int size = 160;
    public static long smallHeaderSize = 15 + size;

    Linearized(IndirectObject id) {
        super(id);
    }

    void setType() {
    }

    void writeBody(PDFOutputStream out) {
        out.println("/Linearized 1");
        out.println("/L " + fileLength);
        out.println("/H [ " + hintStreamObjectOffset + " " + hintStreamObjectLength + " ]");
        out.println("/O " + firstPageID);
        out.println("/E " + firstPageEndOffset);
        out.println("/N " + numberOfPages);
        out.println("/T " + mainXRefFirstLineOffset);
    }

    void writeSubObjects(PDFOutputStream out) {
    }

    /**
     * After the closing text, spaces fill the object out to 160 bytes from start_offset. A
     * 140-byte object gets 20 spaces; one already at 160 or more gets none. The object's length
     * therefore does not depend on how many digits its values have.
     */
    void writeTail(PDFOutputStream out) throws PDFIOException {
        super.writeTail(out);
        // Pad the object with spaces up to the fixed size
        long currentsize = out.size() - start_offset;
        for (long i = currentsize; i < Linearized.size; i++) {
            out.print(" ");
        }
    }
}
