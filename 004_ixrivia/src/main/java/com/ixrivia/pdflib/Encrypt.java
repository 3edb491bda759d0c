/*
 * Produces the /Standard encryption dictionary and routes per-object encryption to an Encryption
 * instance created in the constructor, which computes the /O, /U and /P values printed by
 * writeBody. For each object, generateCurrentKey must be called with its number before
 * encryptArray or getCipherOutputStream, since both use the key it derives.
 */
package com.ixrivia.pdflib;

import java.io.OutputStream;

public
class Encrypt extends PDFObject {

    Encryption encryption;
    
    String userpassword;
    String ownerpassword;
    int userflags;
    
    byte[] ovalue =	new byte[32];
    byte[] uvalue =	new byte[32];
    int pvalue;
    
    Encrypt(IndirectObject id, String upwd, String opwd, int flags, String fname) {
        super(id);
        userpassword = upwd;
        ownerpassword = opwd;
        userflags = flags;
        encryption = new Encryption(upwd, opwd, flags, this.toString());
        ovalue = encryption.ovalue;
        uvalue = encryption.uvalue;
        pvalue = encryption.pnumber;
    }

    /**
     * Revision 3 with a 128-bit length matches the 16-byte keys and the 50 extra MD5 rounds used
     * by Encryption.
     */
    void writeBody(PDFOutputStream out) throws PDFIOException {
        out.println("/Filter /Standard");	// Standard Security Handler
        out.println("/V 2");                // Algorithm version
        out.println("/R 3");                // Revision
        out.println("/Length 128");         // Key length in bits
        out.print("/O (");
        out.print_quote_bytes(ovalue);      // Owner password value
        out.println(")");
        out.print("/U (");
        out.print_quote_bytes(uvalue);      // User password value
        out.println(")");
        out.println("/P "+pvalue);			// Permission flags
    }

    void writeSubObjects(PDFOutputStream out) throws PDFIOException {

    }

    OutputStream getCipherOutputStream(OutputStream out) {
        return encryption.getCipherOutputStream(out);
    }

    /**
     * Replaces the key used by every later encryptArray and cipher stream, so each object's data
     * must be encrypted right after this call for that object.
     */
    void generateCurrentKey(int obj_id) {
        encryption.generateCurrentKey(obj_id);
    }

    public String IDtoStr() {
        return encryption.IDtoStr();
    }

    byte[] encryptArray(byte[] str) {
        return encryption.encryptArray(str);
    }

}
