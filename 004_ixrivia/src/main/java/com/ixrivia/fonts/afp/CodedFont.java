/*
 * Parses an AFP coded font resource: load reads the BCF, CFC and CFI structured fields in that
 * order from one stream. It takes the name from BCF and the entry size from the first CFC byte,
 * then splits CFI into CodedFontIndexData entries that each name a font character set and a code
 * page. The file form of load opens the file, delegates and closes the stream.
 */
package com.ixrivia.fonts.afp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A class representing an AFP coded font resource.
 */
public class CodedFont extends FontResourceObject {

    /**
     * Identifiers handed to readStructuredField, in the order load reads them.
     */
    static public final byte BCF[]={(byte)0xD3,(byte)0xA8,(byte)0x8A};
    static public final byte CFC[]={(byte)0xD3,(byte)0xA7,(byte)0x8A};
    static public final byte CFI[]={(byte)0xD3,(byte)0x8C,(byte)0x8A};

    private String name;
    private byte cfiGroupLength;

    private ArrayList codedFontIndex;


    public String getName() {return name;}
    public byte getCfiGroupLength(){ return cfiGroupLength;}
    public ArrayList getCodedFontIndex(){return codedFontIndex;}

    public void load(String resourceFileName) throws IOException{
        InputStream in = new FileInputStream(resourceFileName);
        try {
            load(in);
        } finally {
            in.close();
        }
    }


    public void load(InputStream resourceIS) throws IOException {
        byte[] structuredFieldData;
        byte[] nameBytes;
        byte[] cfiData;

        /***
           * BCF
           */

        structuredFieldData = readStructuredField(resourceIS, BCF);
        // The name is the first eight bytes; extra bytes are ignored and missing ones stay zero.
        nameBytes = new byte[8];
        for (int i = 0; i < structuredFieldData.length; i++) {
            if (i < 8) {
                nameBytes[i] = structuredFieldData[i];
            }
        }
        name = new String(nameBytes,getEncoding()).trim();
        nameBytes = null;

        /***
           * CFC
           */
        structuredFieldData = readStructuredField(resourceIS, CFC);
        // Only byte 0 of CFC is kept; it sizes each CFI entry and must be between 1 and 127.
        for (int i = 0; i < structuredFieldData.length; i++) {
            if(i == 0)
                cfiGroupLength = structuredFieldData[i];
        }

        /***
           * CFI
           */
        structuredFieldData = readStructuredField(resourceIS, CFI);
        codedFontIndex = new ArrayList();
        cfiData = new byte[cfiGroupLength];
        int processed = 0;
        for (int i = 0; i < structuredFieldData.length; i++) {
            // Offset inside the current entry: with 28-byte entries, byte 30 lands at slot 2 of
            // the second entry. A short trailing entry is dropped.
            int index = i - cfiGroupLength * processed;
            cfiData[index] = structuredFieldData[i];
            if (index == cfiGroupLength - 1) {
                CodedFontIndexData codedFontIndexData = new CodedFontIndexData();
                codedFontIndexData.parse(cfiData, getEncoding());
                // Entries stay in stream order.
                codedFontIndex.add(codedFontIndexData);
                cfiData = new byte[cfiGroupLength];
                processed++;
            }
        }
        cfiData = null;
        structuredFieldData = null;
    }
}
