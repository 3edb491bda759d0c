package com.ixrivia.pslib;

/**
 * Class PageId holds a base id string and generates new ids
 * for RX.Renderer targets' destinations.
 * To create a new page id, generateNextId() method
 * replaces the first occurrence of the REGEXP string in the base id with
 * the decimal string representation of the incremental counter.
 * Thus, with the base id "%d", the first generated page id will be "1",
 * the second will be "2" and so on; with the base id "XXX%d" the first
 * generated page id will be "XXX1", the second "XXX2", etc.
 */

public class PageId {
    private String id;

    // Regular expression that will be replaced by
    // incremental counter value in generated
    // ids based on this page ids
    public static String REGEXP = "%d";

    // the initial value for the incremental counter
    private int regExpCounter = 0;

    // parameterless constructor is made
    // private to forbid the usage of
    // an empty id
    private PageId() {}

    /**
     * Constructs PageId object with regExp id string. 
     * regExp is a page id string that 
     * contains the replacement string part for
     * incremental id values (as described the PageId
     * documentation).
     */
    public PageId(String idString)
            throws IllegalArgumentException {
        // A null or empty base id is rejected.
        if(idString==null || idString.equals("")) 
            throw new IllegalArgumentException();
        id = idString;
    }

    /**
     * Returns id String with replaced incremental counter string
     * part.
     */
    public String generateNextId() {
        String result = getId();
        // The counter is incremented before substitution, so the first id uses 1.
        regExpCounter++;
        result =
                replace(result, REGEXP, regExpCounter + "");
        return result;
    }

    // Replaces what part of where with toWhat first met substring.
    String replace(String where, String what, String toWhat) {
        // The match is a literal indexOf, not a regular expression, and only the first occurrence
        // is replaced. Base "p%d-%d" gives "p1-%d", and a base without "%d" is returned unchanged
        // every time.
        int pos = where.indexOf(what);
        return (pos<0) ? where
                : where.substring(0, pos)
                + toWhat
                + where.substring(pos+what.length());
    }

    /** Returns the base id string of this class*/
    public String getId() {
        return id;
    }

    /**
     * Sets the base id string of this class.
     */
    public void setId(String id) {
        // The counter is not reset, so numbering continues from the previous base.
        this.id = id;
    }
}
