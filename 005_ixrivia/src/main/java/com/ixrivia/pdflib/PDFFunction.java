/*
 * Base for PDF function dictionaries. writeBody prints the subclass's function type and a Domain
 * of [0 1] for each input dimension, then hands off to writeFunctionContent for the type-specific
 * entries.
 */
package com.ixrivia.pdflib;

/**
 * PDF Function object.
 */

public abstract class PDFFunction extends PDFObject
{
    int inputDimension;
    int outputDimension;

    PDFFunction(IndirectObject id, int inputDimension, int outputDimension)
    {
        super(id);
        this.inputDimension = inputDimension;
        this.outputDimension = outputDimension;
    }

    abstract String getFunctionType();

    void writeBody(PDFOutputStream pw)
    {
        pw.println("/FunctionType " + getFunctionType());
        pw.print("/Domain [");
        // For inputDimension 2 this prints "/Domain [0 1 0 1]"; for 0 it prints "/Domain []".
        for (int i = 0; i < inputDimension; i++)
        {
            pw.print("0 1");
            if (i < inputDimension - 1)
                pw.print(" ");
        }
        pw.println("]");
        writeFunctionContent(pw);
    }

    abstract void writeFunctionContent(PDFOutputStream pw);
    abstract void writeSubObjects(PDFOutputStream pw);
}
