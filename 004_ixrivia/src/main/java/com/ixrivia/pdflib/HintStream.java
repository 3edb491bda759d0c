/*
 * Writes the hint stream of a linearized file. writeBody gathers the page-offset table, the
 * shared-object table and the optional outline and named-destination tables into a buffer. While
 * doing so it prints each table's starting offset and the final length into the dictionary.
 * writeTail then writes that buffer as the stream data, so writeBody must run first.
 */
package com.ixrivia.pdflib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

public class HintStream extends PDFObject {
    int length;
    PageOffsetHintRecord pageOffset;
    SharedObjectsHintRecord sharedObjects;
    GenericHintRecord outlines;
    GenericHintRecord namedDestinations;
    GenericHintRecord pageLabel;
    private ByteArrayOutputStream baos;
    byte[] bytes;

    HintStream(IndirectObject id) {
        super(id);
    }

    void setType() {
    }

    void writeBody(PDFOutputStream out) {
        baos = new ByteArrayOutputStream();
        // Holds where the next table starts in the stream data. If the page-offset table is 40
        // bytes and the shared table 60, /S is 40 and outlines get /O 100.
        long offset = 0;

        try {
            // pageOffset and sharedObjects are used without a null check, while outlines and
            // namedDestinations may be null and are then skipped.
            byte[] po = pageOffset.getBytes();
            // This local count of uncompressed bytes hides the field of the same name, which
            // writeTail sets.
            int length = 0;
            if (po != null) {
                offset += po.length;
                baos.write(po);
                length = po.length;
            }

            byte[] so = sharedObjects.getBytes();
            if (so != null) {
                out.write(("/S " + offset + '\n').getBytes());
                baos.write(so);
                offset += so.length;
                length += so.length;
            }

            if (outlines != null) {
                byte[] ot = outlines.getBytes();
                if (ot != null) {
                    baos.write(ot);
					out.write(("/O " + offset + '\n').getBytes());
                    length += ot.length;
                    offset += ot.length;
                }
            }

            if (namedDestinations != null) {
                byte[] nd = namedDestinations.getBytes();
                if (nd != null) {
                    baos.write(nd);
					out.write(("/E " + offset + '\n').getBytes());
                    length += nd.length;
                    offset += nd.length;
                }
            }

            // Deflating the buffer here lets /Length report the compressed size before the
            // dictionary is closed. writeTail then writes these already-compressed bytes.
            if (out.compression) {
                byte[] raw = baos.toByteArray();
                baos.reset();
                DeflaterOutputStream dos = new DeflaterOutputStream(baos);
                dos.write(raw);
                dos.close();
                length = baos.size();
            }
			out.write(("/Length " + length + '\n').getBytes());
            if (out.compression) {
                out.write("/Filter /FlateDecode\n".getBytes());
            }
        } catch (IOException e) {
            throw new PDFException(e);
        }
    }

    void writeSubObjects(PDFOutputStream out) {
    }

    void writeTail(PDFOutputStream out) {
        out.println(">>");
        out.println("stream");
        // soffset marks where the stream data begins. length then holds the bytes written between
        // startCompressedStream and finishCompressedStream.
        int soffset = out.size();
        out.startCompressedStream();
        try {
            out.write(baos.toByteArray());
        } catch (IOException e) {
            throw new PDFException(e);
        }
        out.finishCompressedStream();
        length = out.size() - soffset;
        out.println("endstream");
        out.println("endobj");
    }

}
