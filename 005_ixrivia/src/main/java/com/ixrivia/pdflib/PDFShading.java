/*
 * Builds the shared part of a PDF shading dictionary from a gradient. writeBody chooses a color
 * space from the gradient's stops, which also sets colorComponents, then lets the subclass write
 * its geometry and function reference. Choosing the color space can rewrite the stops: mixed color
 * kinds are converted to RGB, and unsupported ones are replaced with two black stops. It must
 * therefore come before any function is built. Subclasses call setFunctionType3Intervals from
 * writeSubObjects to turn the stop list into linear color functions stitched by offset.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.vector.Gradient;
import com.ixrivia.graphics.vector.OpaqueColor;
import com.ixrivia.util.List;

import java.util.Enumeration;

/**
 * PDF shading object.
 */

public abstract class PDFShading extends PDFObject
{
    Gradient gradient;
    /**
     * Stays -1 until the color space has been chosen in writeBody.
     */
    int colorComponents = -1;

    PDFShading(IndirectObject id, Gradient gradient)
    {
        super(id);
        this.gradient = gradient;
    }

    abstract String getShadingType();

    void writeBody(PDFOutputStream pw)
    {
        pw.println("/ShadingType " + getShadingType());
        pw.println("/ColorSpace " + getColorSpace(pw));
        writeShadingContent(pw);
    }

    abstract void writeShadingContent(PDFOutputStream pw);
    abstract void writeSubObjects(PDFOutputStream pw);

    FunctionType2 createFunctionType2(PDFOutputStream pw, double c0[], double[]c1)
    {
        FunctionType2 f = new FunctionType2(pw.getNextID(), colorComponents, 1.0);
        f.setC0(c0);
        f.setC1(c1);
        return f;
    }

    void setFunctionType3Intervals(PDFOutputStream pw, FunctionType3 f3)
    {
        // Setting the first stop's offset to 0 makes the first interval start at 0; this changes
        // the gradient's own stop object.
        Gradient.Stop c0 = (Gradient.Stop)gradient.stoplist.car();
        c0.offset = 0.0;
        for (Enumeration en = gradient.stoplist.elements(); en.hasMoreElements();)
        {
            Gradient.Stop c1 = (Gradient.Stop)en.nextElement();
            // Stops at 0, 0.4 and 1 give two functions with one bound, 0.4: the first stop meets
            // itself and is skipped, and offset 1 adds no bound. A stop that does not pass the
            // previous offset adds nothing but still becomes c0.
            if (c1.offset > c0.offset)
            {
                f3.addFunction(createFunctionType2(pw, c0.color.values(), c1.color.values()));
                if (c1.offset < 1.0)
                    f3.addBound(c1.offset);
            }
            c0 = c1;
        }
        // A last stop before 1 adds a constant function of its color for the rest, e.g. stops 0
        // and 0.6 give bound 0.6 and two functions.
        if (c0.offset < 1.0)
            f3.addFunction(createFunctionType2(pw, c0.color.values(), c0.color.values()));
    }

    private boolean checkColorSpaceConsistency()
    {
        OpaqueColor c0 = ((Gradient.Stop)gradient.stoplist.car()).color;
        for (Enumeration en = gradient.stoplist.elements(); en.hasMoreElements();)
        {
            OpaqueColor c1 = ((Gradient.Stop)en.nextElement()).color;
            // Kinds are compared by exact class name, so two spot colors match even when their
            // alternate colors differ.
            if (!(c0.getClass().getName().equals(c1.getClass().getName())))
                return false;
            c0 = c1;
        }
        return true;
    }

    private void setDefaultColors()
    {
        Gradient.Stop stopA = new Gradient.Stop(0.0, new OpaqueColor.RGB(0.0, 0.0, 0.0), 1.0);
        Gradient.Stop stopB = new Gradient.Stop(1.0, new OpaqueColor.RGB(0.0, 0.0, 0.0), 1.0);
        com.ixrivia.util.List stoplist = new com.ixrivia.util.List();
        stoplist.append(stopA).append(stopB);
        gradient.stoplist = stoplist;
        colorComponents = 3;
    }

    private String getDefaultColorSpace()
    {
        return "/DeviceRGB";
    }

    private String getColorSpace(PDFOutputStream pw)
    {
        if (!checkColorSpaceConsistency())
        {
            for (Enumeration en = gradient.stoplist.elements(); en.hasMoreElements();)
            {
                Gradient.Stop st = (Gradient.Stop)en.nextElement();
                // Each stop is converted with toRGB so every color yields three components under
                // DeviceRGB.
                st.color = st.color.toRGB();
            }
            colorComponents = 3;
            return getDefaultColorSpace();
        }
        return getColorSpace(((Gradient.Stop)gradient.stoplist.car()).color, pw);
    }

    private String getColorSpace(OpaqueColor color, PDFOutputStream pw)
    {
        if (color instanceof OpaqueColor.RGB)
        {
            colorComponents = 3;
            return "/DeviceRGB";
        }

        if (color instanceof OpaqueColor.CMYK)
        {
            colorComponents = 4;
            return "/DeviceCMYK";
        }

        if (color instanceof OpaqueColor.Grayscale)
        {
            colorComponents = 1;
            return "/DeviceGray";
        }

        if (color instanceof OpaqueColor.SpotColor)
            return getColorSpace(((OpaqueColor.SpotColor)color).altcolor, pw);

        if (color instanceof OpaqueColor.Registration)
        {
            if (pw.doc.errorHandler != null)
                pw.doc.errorHandler.warning(
                    "Unsuported color space in a gradient; gradient reverted to solid black color."
                );
            setDefaultColors();
            return getDefaultColorSpace();
        }

        if (pw.doc.errorHandler != null)
            pw.doc.errorHandler.error(
                "Unexpected color space in a gradient; gradient reverted to solid black color."
            );
        setDefaultColors();
        return getDefaultColorSpace();
    }

}
