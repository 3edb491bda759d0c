/*
 * Assigns PostScript names CS0, CS1 and so on to spot colors, each a colorant name with alternate
 * color components, and writes each one as a Separation /ColorSpace resource. addSpotColor
 * registers a color under the next name, getPSSpotColorName looks it up by value, and write emits
 * every entry with a tint transform that maps the tint into the alternate device space.
 */
package com.ixrivia.pslib;

import com.ixrivia.util.Hashtable;

import java.io.IOException;
import java.util.Enumeration;

public class SpotColors {

    /**
     * Class used in the hashtable to get unique (by value) colorant
     */
    public class SpotColor {

        /**
         * Hash by colorant only, consistent with equals.
         */
        public int hashCode() {
            // Hashing on the colorant alone keeps equal objects in one bucket, while equals also
            // compares the alternate components, so one colorant with two different alternates
            // gives two distinct keys.
            return colorant.hashCode();
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof SpotColor))
                return false;
            SpotColor sc = (SpotColor) obj;
            if (!sc.colorant.equals(colorant))
                return false;
            if (sc.altcolor.length != altcolor.length)
                return false;
            for (int i = 0; i < altcolor.length; i++) {
                if (sc.altcolor[i] != altcolor[i])
                    return false;
            }
            return true;

        }

        String colorant;

        float[] altcolor;

        SpotColor(String colorant, float[] altcolor) {
            this.colorant = colorant;
            this.altcolor = altcolor;
            // A missing alternate becomes gray 0.0, so equals and write need no null checks.
            if (altcolor == null)
                this.altcolor = new float[] {0.0f};
        }
    }

    /**
     * Number of the last added spot color; starts at -1 so that the first
     * PS spot color is CS0.
     */
    int colorantsCount;

    Hashtable colorants;

    SpotColors() {
        colorantsCount = -1;
        colorants = new Hashtable();
    }

    String getPSSpotColorName(String colorantName, float[] altColor) {
        SpotColor sc = new SpotColor(colorantName, altColor);
        return (String) colorants.get(sc);
    }

    void addSpotColor(String colorantName, float[] altColor) {
        // The counter rises on every call, even for a color already registered.
        colorantsCount++;
        SpotColor sc = new SpotColor(colorantName, altColor);
        colorants.put(sc, "CS" + colorantsCount);
    }

    /**
     * Writes every spot color as a /ColorSpace resource.
     */
    
    void write(PSOutputStream out) throws IOException {
        // Each entry becomes a line such as "/CS0 [ /Separation (Spot1) /DeviceCMYK { ... } ]
        // /ColorSpace defineresource", in the table's enumeration order.
        for (Enumeration e = colorants.keys(); e.hasMoreElements(); ) {
            SpotColor sc = (SpotColor)e.nextElement();
            String psname = (String)colorants.get(sc);
            out.print("/"+psname+" ");
            out.print("[ /Separation (" + sc.colorant + ") ");
            writeAltColorTransformProcedure(out, sc.altcolor);
            out.print(" ] ");
            out.print("/ColorSpace ");
            out.println("defineresource");
        }
    }

    private void writeAltColorTransformProcedure(PSOutputStream out,
                                                 float[] altcolor)
        throws IOException {
        float[] altColorSpace = altcolor;
        if (altcolor == null)
            altColorSpace = new float[] {0.0f};
        String altcolorName = "";
        // One, three or four components pick gray, RGB or CMYK; any other count is named
        // DeviceGray.
        switch (altColorSpace.length) {
            case 1:
                altcolorName = "DeviceGray";
                break;
            case 3:
                altcolorName = "DeviceRGB";
                break;
            case 4:
                altcolorName = "DeviceCMYK";
                break;
            default:
                altcolorName = "DeviceGray";
                break;
        }
        out.print("/" + altcolorName);
        int outdim = altColorSpace.length;
        out.print(" { ");
        // For gray and RGB, each component becomes 1 - t*(1 - c), so tint 0 gives white and tint 1
        // gives c; for example, c 0.2 at tint 0.5 gives 0.6. Each step leaves its result under a
        // copy of the tint, and the last step consumes the tint.
        if (outdim == 1 || outdim == 3) { // gray, rgb
            for (int i = 0; i < outdim; i++)
                if (i < outdim - 1)
                    out.print("dup dup " + altColorSpace[i]
                              + " mul 1 add exch sub exch ");
                else
                    out.print("dup " + altColorSpace[i] + " mul 1 add exch sub");
        }
        else {
            // Here each component is t*c; for example, c 0.8 at tint 0.5 gives 0.4. The exch keeps
            // the tint on top for the next component.
            for (int i = 0; i < outdim; i++)
                if (i < outdim - 1)
                    out.print("dup " + altColorSpace[i] + " mul exch ");
                else
                    out.print("" + altColorSpace[i] + " mul");
        }
        out.print(" }");
    }
}
