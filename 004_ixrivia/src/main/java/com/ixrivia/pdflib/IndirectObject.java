/*
 * Holds a PDF object number with generation 0. toString gives "12 0" for an object header, and
 * toStringR gives "12 0 R" for a reference.
 */
package com.ixrivia.pdflib;

public class IndirectObject {
    int num;

    public IndirectObject(int i) {
        num = i;
    }

    public IndirectObject(Integer i) {
        num = i.intValue();
    }

    public String toString() {
        return "" + num + " 0";
    }

    public String toStringR() {
        return toString() + " R";
    }
}
