/*
 * Writes a PDF type 3 (stitching) function that splits its one-dimensional domain into intervals,
 * each handled by its own subfunction. Callers add subfunctions with addFunction and interval
 * boundaries with addBound. For k subfunctions the format expects k−1 increasing bounds. The
 * dictionary refers to each subfunction by ID, and writeSubObjects then writes them, so this
 * function owns their output.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.List;

import java.util.Enumeration;

public class FunctionType3 extends PDFFunction {

    private List subfunctions = new List();

    private List bounds = new List();

    FunctionType3(IndirectObject theID, int outputs) {
        super(theID, 1, outputs);
    }

    @Override
    String getFunctionType() {
        return "3";
    }

    void addFunction(PDFFunction f) {
        subfunctions.append(f); // will get written by this pdf function
    }

    void addBound(double b) {
        bounds.append(new Double(b));
    }

    @Override
    void writeFunctionContent(PDFOutputStream out) {

        out.print("/Functions [");
        Enumeration en = subfunctions.elements();
        while (en.hasMoreElements()) {
            PDFFunction fun = (PDFFunction) en.nextElement();
            out.print(fun.getID().toStringR());
            if (en.hasMoreElements())
                out.print(" ");
        }
        out.println("]");

        out.print("/Bounds [");
        en = bounds.elements();
        while (en.hasMoreElements()) {
            Double b = (Double) en.nextElement();
            out.print(PDFOutputStream.pdf_float(b.doubleValue()));
            if (en.hasMoreElements())
                out.print(" ");
        }
        out.println("]");

        // Encode maps each interval onto 0..1 for its subfunction. With bounds [0.5] and two
        // subfunctions, t = 0.75 falls in [0.5, 1] and reaches the second subfunction as 0.5.
        out.print("/Encode [");
        // one "0 1" pair per subfunction
        for (int i = 0; i < subfunctions.length(); i++) {
            out.print("0 1");
            if (i < subfunctions.length() - 1)
                out.print(" ");
        }
        out.println("]");
    }

    @Override
    void writeSubObjects(PDFOutputStream out) {
        Enumeration en = subfunctions.elements();
        while (en.hasMoreElements()) {
            PDFFunction fun = (PDFFunction) en.nextElement();
            fun.write(out);
        }
    }

}
