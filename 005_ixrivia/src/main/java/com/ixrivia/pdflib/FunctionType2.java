/*
 * Writes a PDF type 2 (exponential interpolation) function with one input, giving C0 + t^N × (C1 −
 * C0) for each output component. setC0 and setC1 must both be called before writing, with one
 * value per component. For example, C0 {1,0,0}, C1 {0,0,1} and N 1 give a linear blend from red to
 * blue.
 */
package com.ixrivia.pdflib;

public class FunctionType2 extends PDFFunction {

    double exponent;

    double[] C0, C1;

    FunctionType2(IndirectObject theID, int comps, double exponent) {
        super(theID, 1, comps); // C0 and C1 relate to color components
        this.exponent = (exponent);
    }

    @Override
    String getFunctionType() {
        return "2";
    }

    void setC0(double[] c0) {
        C0 = c0;
    }

    void setC1(double[] c1) {
        C1 = c1;
    }

    @Override
    void writeFunctionContent(PDFOutputStream out) {

        out.print("/C0 [");
        for (int i = 0; i < C0.length; i++) {
            out.print(PDFOutputStream.pdf_float(C0[i]));
            if (i < C0.length - 1)
                out.print(" ");
        }
        out.println("]");
        out.print("/C1 [");
        for (int i = 0; i < C1.length; i++) {
            out.print(PDFOutputStream.pdf_float(C1[i]));
            if (i < C1.length - 1)
                out.print(" ");
        }
        out.println("]");
        out.print("/N ");
        out.println(PDFOutputStream.pdf_float(exponent));
    }

    @Override
    void writeSubObjects(PDFOutputStream out) {
    }
}
