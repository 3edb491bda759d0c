/*
 * Turns paint servers into PostScript pattern resources: each gradient or tiling pattern
 * registered with addPattern gets a generated name, and write emits one dictionary plus "/Pattern
 * defineresource" per entry. Gradients become type 2 patterns holding an axial or radial shading,
 * whose colors come from a stitched type 3 function built from the gradient's stops. Tiling
 * patterns become type 1 patterns whose paint procedure places an image. The shading writer
 * resolves the color space before writing its function, because that step sets the component count
 * and may rewrite the gradient's stop list in place.
 */
package com.ixrivia.pslib;

import com.ixrivia.graphics.vector.ExternalImage;
import com.ixrivia.graphics.vector.OpaqueColor;
import com.ixrivia.graphics.vector.PaintServer;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Writes paint servers (gradients and tiling patterns) as PostScript pattern
 * resources.
 */

public class Patterns {

    /**
     * Starts at -1 so the first name handed out by addPattern is "P0", the next "P1", and so on.
     */
    int patternsCount = -1;
    Hashtable patterns = new Hashtable();

    Patterns() {}

    /**
     * Returns null for a paint server that was never added.
     */
    String getPSPatternName(PaintServer ps) {
	return (String)patterns.get(ps);
    }

    /**
     * Adding the same paint server twice replaces its name and still uses up a number, so names
     * can skip.
     */
    void addPattern (PaintServer ps) {
	++patternsCount;
	patterns.put(ps, "P" + patternsCount);
    }

    void write(PSOutputStream out) throws IOException {
	// Output order follows the table's key enumeration, not the order of addPattern calls.
	Enumeration e = patterns.keys();
	while (e.hasMoreElements()) {
	    PaintServer ps = (PaintServer)e.nextElement();
	    out.print("/" + patterns.get(ps) + " ");
	    PSPattern psp = null;
	    if (ps instanceof com.ixrivia.graphics.vector.Gradient) {
		psp = new ShadingPattern((com.ixrivia.graphics.vector.Gradient)ps);
	    } else if (ps instanceof com.ixrivia.graphics.vector.Pattern) {
		psp = new TilingPattern((com.ixrivia.graphics.vector.Pattern)ps);
	    }
	    psp.write(out);
	    out.println();
	    out.print("/Pattern ");
	    out.println("defineresource");
	}
    }

    /**
     * Template for pattern dictionaries: write opens with the PatternType, the subclass adds its
     * entries, and writeTail closes the dictionary; TilingPattern overrides writeTail to add its
     * paint procedure before closing.
     */
    static abstract class PSPattern {

        final PaintServer paintServer;

	PSPattern(PaintServer ps) {
	    paintServer = ps;
	}

	abstract String getPatternType();

	abstract void writePatternContent(PSOutputStream out) throws IOException;

	void writeTail(PSOutputStream out) throws IOException {
	    out.print(">>");
	}

	void write(PSOutputStream out) throws IOException {
	    out.print("<</PatternType " + getPatternType() + " ");
	    writePatternContent(out);
	    writeTail(out);
	}
    }

    static class ShadingPattern extends PSPattern {

	ShadingPattern(com.ixrivia.graphics.vector.Gradient gradient) {
	    super(gradient);
	}

	String getPatternType() {
	    return "2";
	}

	PSShading shading = null;

	/**
	 * Linear gradients become axial shadings and radial gradients radial shadings.
	 */
	void writePatternContent(PSOutputStream out) throws IOException {
	    if (paintServer instanceof com.ixrivia.graphics.vector.Gradient.LinearGradient) {
		shading = new AxialShading((com.ixrivia.graphics.vector.Gradient.LinearGradient)paintServer);
	    } else if (paintServer instanceof com.ixrivia.graphics.vector.Gradient.RadialGradient) {
		shading = new RadialShading((com.ixrivia.graphics.vector.Gradient.RadialGradient)paintServer);
	    }
	    out.println();
	    out.print("/Shading ");
	    shading.write(out);
	}

	abstract static class PSShading {

	    final com.ixrivia.graphics.vector.Gradient gradient;
	    /**
	     * Set as a side effect of getColorSpace and read when the stitched function is built, so
	     * it is only valid after the color space is written.
	     */
	    int colorComponents;

	    PSShading(com.ixrivia.graphics.vector.Gradient g) {
		gradient = g;
	    }
	  
	    abstract String getShadingType();

	    abstract void writeShadingContent(PSOutputStream out)
		throws IOException;

	    void write(PSOutputStream out)
		throws IOException
	    {
		out.print("<</ShadingType " + getShadingType() + " ");
		// Must run before writeShadingContent: it fixes colorComponents and may convert or replace
		// the stops that setFunctionType3Intervals reads.
		out.print("/ColorSpace " + getColorSpace(out));
		writeShadingContent(out);
		out.print(">>");
	    }

	    Function.FunctionType2 createFunctionType2(PSOutputStream out,
						       double c0[],
						       double c1[]) {
		// An exponent of 1.0 makes the sub function a straight linear blend from c0 at 0 to c1 at
		// 1.
		Function.FunctionType2 function =
		    new Function.FunctionType2(colorComponents, 1.0);
		function.setC0(c0);
		function.setC1(c1);
		return function;
	    }

	    // Stops that do not advance the offset add no sub function;
	    // the last color is held up to the end of the domain.
	    void setFunctionType3Intervals(PSOutputStream out,
					   Function.FunctionType3 function) {
		// Example: stops red 0, green 0.5, blue 0.5, white 1 give red-to-green, then
		// blue-to-white, with the single bound 0.5.
		com.ixrivia.graphics.vector.Gradient.Stop stop1, stop0;
		stop0 = (com.ixrivia.graphics.vector.Gradient.Stop)gradient.stoplist.car();
		// Mutates the gradient so the first color always starts at the beginning of the domain.
		stop0.offset = 0.0;
		Enumeration e = gradient.stoplist.elements();
		while (e.hasMoreElements()) {
		    stop1 = ((com.ixrivia.graphics.vector.Gradient.Stop)e.nextElement());
		    // The first pass sees the first stop again and adds nothing; a stop at the same offset
		    // as the previous one only replaces the starting color, giving a hard edge.
		    if (stop1.offset > stop0.offset) {
			function.addFunction(createFunctionType2(out, stop0.color.values(), stop1.color.values()));
			// A bound at 1.0 is left out because the domain end is implicit, keeping one bound
			// fewer than sub functions.
			if (stop1.offset < 1.0) {
			    function.addBound(stop1.offset);
			}
		    }
		    stop0 = stop1;
		}
		// Example: a lone stop moved to offset 0 adds no interval here, so this constant function
		// covers the whole domain.
		if (stop0.offset < 1.0) {
		    function.addFunction(createFunctionType2(out, stop0.color.values(), stop0.color.values()));
		}
	    }

	    /**
	     * Compares the concrete color class of each stop with the one before it; the first stop is
	     * compared with itself, so a single stop is always consistent.
	     */
	    private boolean checkColorSpaceConsistency() {

		Enumeration e = gradient.stoplist.elements();
		OpaqueColor prevColor =
		    ((com.ixrivia.graphics.vector.Gradient.Stop)gradient.stoplist.car()).color;
		while (e.hasMoreElements()) {
		    com.ixrivia.graphics.vector.Gradient.Stop stop =
			(com.ixrivia.graphics.vector.Gradient.Stop)e.nextElement();
		    if (!prevColor.getClass().getName().equals(stop.color.getClass().getName())) {
			return false;
		    }
		    prevColor = stop.color;
		}
		return true;
	    }

	    /**
	     * Replaces the gradient's own stop list with two black RGB stops at 0 and 1, so the
	     * shading paints solid black and the gradient keeps these stops afterwards.
	     */
	    private void setDefaultColors () {
		com.ixrivia.graphics.vector.Gradient.Stop stop0 = 
		    new com.ixrivia.graphics.vector.Gradient.Stop(0.0, new OpaqueColor.RGB(0.0, 0.0, 0.0), 1.0);
		com.ixrivia.graphics.vector.Gradient.Stop stop1 = 
		    new com.ixrivia.graphics.vector.Gradient.Stop(1.0, new OpaqueColor.RGB(0.0, 0.0, 0.0), 1.0);
		List stoplist = new List();
		stoplist.append(stop0).append(stop1);
		gradient.stoplist = stoplist;
		colorComponents = 3;
	    }

	    private String getDefaultColorSpace () {
		return "/DeviceRGB";
	    }

	    /**
	     * Mixed color types are unified by converting every stop to RGB in place.
	     */
	    private String getColorSpace(PSOutputStream out) {
		if (!checkColorSpaceConsistency()) {
		    Enumeration e = gradient.stoplist.elements();
		    while (e.hasMoreElements()) {
			com.ixrivia.graphics.vector.Gradient.Stop s =
			    (com.ixrivia.graphics.vector.Gradient.Stop)e.nextElement();
			s.color = s.color.toRGB();
		    }
		    colorComponents = 3;
		    return  getDefaultColorSpace();
		}
		return getColorSpace(((com.ixrivia.graphics.vector.Gradient.Stop)gradient.stoplist.car()).color, out);
	    }

	    private String getColorSpace(OpaqueColor color, PSOutputStream out) {
		if (color instanceof OpaqueColor.RGB) {
		    colorComponents = 3;
		    return "/DeviceRGB";
		} else if (color instanceof OpaqueColor.CMYK) {
		    colorComponents = 4;
		    return "/DeviceCMYK";
		} else if (color instanceof OpaqueColor.Grayscale) {
		    colorComponents = 1;
		    return "/DeviceGray";
		} else if (color instanceof OpaqueColor.SpotColor) {
		    // A spot color is resolved through its alternate color, which decides the device space
		    // and component count.
		    return getColorSpace(((OpaqueColor.SpotColor)color).altcolor, out);
		} else if (color instanceof OpaqueColor.Registration) {
		    // Registration color gives a warning, while any other unknown type below reports an
		    // error; both fall back to black.
		    if (out.doc.errorHandler != null) {
			out.doc.errorHandler.warning("Unsuported color space in a gradient; gradient reverted to solid black color.");
		    }
		    setDefaultColors();
		    return getDefaultColorSpace();
		} else {
		    if (out.doc.errorHandler != null) {
			out.doc.errorHandler.error("Unexpected color space in a gradient; gradient reverted to solid black color.");
		    }
		    setDefaultColors();
		    return getDefaultColorSpace();
		}
	    }
	}

	public static class AxialShading extends ShadingPattern.PSShading {
	    AxialShading (com.ixrivia.graphics.vector.Gradient g) {
		super(g);
	    }

	    String getShadingType() {
		return "2";
	    }

	    Function.FunctionType3 function;

	    void writeShadingContent(PSOutputStream out) throws IOException {
		com.ixrivia.graphics.vector.Gradient.LinearGradient gradient =
		    (com.ixrivia.graphics.vector.Gradient.LinearGradient)this.gradient;
		// Axial coordinates are the start point and end point of the gradient axis.
		out.print("/Coords [");
		out.print("" + gradient.xbeg + " " + gradient.ybeg
			     + " " + gradient.xend + " " + gradient.yend);
		out.print("] ");
		out.print("/Domain [0 1] ");
		out.println();
		out.print("/Function ");
		// Created only now, after write has set colorComponents through getColorSpace.
		function = new Function.FunctionType3(colorComponents);
		setFunctionType3Intervals(out, function);
		function.write(out);
		// Both ends extended, so the end colors continue beyond the axis in each direction.
		out.print("/Extend [true true]");
	    }
	}

	static class RadialShading extends ShadingPattern.PSShading {

	    RadialShading (com.ixrivia.graphics.vector.Gradient g) {
		super(g);
	    }

	    String getShadingType() {
		return "3";
	    }

	    Function.FunctionType3 function;

	    void writeShadingContent(PSOutputStream out) throws IOException {
		com.ixrivia.graphics.vector.Gradient.RadialGradient gradient =
		    (com.ixrivia.graphics.vector.Gradient.RadialGradient)this.gradient;
		out.print("/Coords [");
		// Radial coordinates list the start circle's center and radius, then the end circle's.
		out.print("" + gradient.xbeg + " " + gradient.ybeg
			       + " " + gradient.rbeg
			       + " " + gradient.xend + " " + gradient.yend
			       + " " + gradient.rend);
		out.print("] ");
		out.print("/Domain [0 1] ");
		out.println();
		out.print("/Function ");
		function = new Function.FunctionType3(colorComponents);
		setFunctionType3Intervals(out, function);
		function.write(out);
		// Not extended before the start circle, but the end color continues beyond the end circle.
		out.print("/Extend [false true]");
	    }
	}
    }

    static class TilingPattern extends PSPattern {

	double xstep = 0.0;
	double ystep = 0.0;

	/**
	 * Steps are copied once here; later changes to the pattern are not seen by this writer.
	 */
	TilingPattern (com.ixrivia.graphics.vector.Pattern pattern) throws IOException {
	    super(pattern);
	    xstep = ((com.ixrivia.graphics.vector.Pattern)paintServer).xstep;
	    ystep = ((com.ixrivia.graphics.vector.Pattern)paintServer).ystep;
	}

	String getPatternType() {
	    return "1";
	}

	 void writePatternContent(PSOutputStream out)
			throws IOException {
	    // Paint type 1 means the tile carries its own colors; tiling type 1 keeps the cell spacing
	    // constant.
	    out.print("/PaintType 1 ");
	    out.println("/TilingType 1");
	    // The bounding box equals one step, so cells abut; for example xstep 20 and ystep 10 give
	    // [0 0 20 10].
	    out.print("/BBox [0 0 " + xstep + " " + ystep + "] ");
	    out.print("/XStep " + xstep + " ");
	    out.println("/YStep " + ystep);
	}

	void writeTail(PSOutputStream out) throws IOException {
	    out.println("/PaintProc {");
	    out.doc.setCharSpacing((float)0.0);
	    out.doc.setWordSpacing((float)0.0);
	    // Only the first child of the pattern content is drawn, and the cast requires it to be an
	    // ExternalImage.
	    ExternalImage ei = (ExternalImage)((com.ixrivia.graphics.vector.Pattern)paintServer).content.children.car();
	    // Whatever placeImage prints becomes the body of the paint procedure.
	    out.doc.placeImage(ei.image, false);
	    out.print("} bind >>");
	}
    }
}
