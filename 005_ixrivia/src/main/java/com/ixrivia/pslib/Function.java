package com.ixrivia.pslib;

import com.ixrivia.util.List;

import java.io.IOException;
import java.util.Enumeration;

/**
 * A mapping from the one or many values to one or many values (according to
 * <code>inputDimension</code> and <code>outputDimension</code>).
 * <p>
 * The current implementation supports two function types only:
 * <ul>
 * <li><code>FunctionType 2</code> for the interpolation between two color
 * stops, and
 * <li><code>FunctionType 3</code> for multiple color stops in a gradient.
 * </ul>
 * </p>
 */

public abstract class Function {

    int inputDimension;

    int outputDimension;

    Function(int inputDimension, int outputDimension) {
        this.inputDimension = inputDimension;
        this.outputDimension = outputDimension;
    }

/**
 * The function type number as a String.
 * Subclasses return the value appropriate for the actual type of the function.
 */

    abstract String getFunctionType();

/**
 * Writes this function to a PostScript stream.
 * Every function should override <code>getFunctionType()</code> and
 * <code>writeFunctionContent()</code> methods, and use <code>write()</code>
 * of this base class.
 */

    void write(PSOutputStream out) throws IOException {

	// Subclass output goes between the Domain entry and the closing ">>", so the result is one
	// complete dictionary.
	out.print("<</FunctionType " + getFunctionType() + " ");

        out.print("/Domain [");
        // There is one "0 1" pair per input dimension. Both subclasses use one input, giving
        // "/Domain [0 1]".
        for (int i = 0; i < inputDimension; i++) {
            out.print("0 1");
            if (i < inputDimension - 1) {
		out.print(" ");
	    }
        }
        out.print("] ");

	writeFunctionContent(out);

        out.print(">>");
    }

    abstract void writeFunctionContent(PSOutputStream out) throws IOException;

/**
 * The type 2 function is an exponential interpolation between the values of
 * <b>C0</b> and <b>C1</b>.
 * <p>
 * The type 2 function satisfies the relationship:
 * <pre>
 *     y<sub>j</sub> = C0<sub>j</sub> + input<sub>0</sub><sup>N</sup> * 
 *                                        (C1<sub>j</sub> - C0<sub>j</sub>)
 * </pre>
 * </p>
 */

    public static class FunctionType2 extends Function {

	final double exponent;

        double C0[];
        double C1[];

        FunctionType2(int outputDimension, double exponent) {
	    super(1, outputDimension);
	    this.exponent = exponent;
	}

        String getFunctionType() {
	    return "2";
	}

/**
 * An array of values defining initial color stop.
 * The size of the array is controlled by the number of the output dimension.
 * For example in the RGB color space, the array size is 3.
 */


        void setC0(double[] C0) {
	    this.C0 = C0;
	}

/**
 * An array of values defining final color step.
 * The size of the array is controlled by the number of the output dimension.
 * For example in the RGB color space, the array size is 3.
 */

        void setC1(double[] C1) {
	    this.C1 = C1;
	}

        /**
         * C0 and C1 are printed as set. Writing before both are set throws a NullPointerException.
         */
        void writeFunctionContent(PSOutputStream out) throws IOException {
            out.print("/C0 [");
            for (int i = 0; i < C0.length; i++) {
                out.print("" + C0[i]);
                if (i < C0.length - 1) {
		    out.print(" ");
		}
            }
            out.print("] ");

            out.print("/C1 [");
            for (int i = 0; i < C1.length; i++) {
                out.print("" + C1[i]);
                if (i < C1.length - 1) {
		    out.print(" ");
		}
            }
            out.print("] ");

	    out.print("/N ");
	    // Java's double formatting is used, so 1.0 appears as "1.0". An N of 1 makes the
	    // interpolation linear.
	    out.print("" + exponent);
        }
    }

/**
 * The type 3 function is a "stitching" of sub functions.
 * This feature is used to represent more than two color stops in a gradient.
 * The bounds vector separates the subdomains of the sub functions.
 */

    public static class FunctionType3 extends Function {

        /**
         * In a PostScript type 3 function, k sub functions need k-1 bounds. This class does not
         * check that, so callers keep the counts in step.
         */
        private List subfunctions = new List();
        private List bounds = new List();

        FunctionType3(int outputDimension) {
	    super(1, outputDimension);
	}

        String getFunctionType() {
	    return "3";
	}

/**
 * Appends a sub function; each one gets an <code>/Encode</code> range of
 * <code>0 1</code>.
 */

        void addFunction(Function function) {
	    subfunctions.append(function);
	}

/**
 * The bounds vector specifying the contiguous subdomains of this function's
 * domain.
 * The function objects of the subfunctions are used to calculate output values
 * for the subdomains. The <code>FunctionType 2</code> feature is currently
 * used as the function objects of the subfunctions.
 */

        void addBound(double bound) {
	    bounds.append(new Double(bound));
	}

        void writeFunctionContent(PSOutputStream out) throws IOException {

	    out.print("/Functions [");

            Enumeration e = subfunctions.elements();
	    while (e.hasMoreElements()) {
		// Each sub function starts on its own line as a full nested dictionary.
		out.println();
		((Function)e.nextElement()).write(out);
		if (e.hasMoreElements()) {
		    out.print(" ");
		}
	    }
	    out.println();
	    out.print("] ");

            out.print("/Bounds [");
            e = bounds.elements();
            while (e.hasMoreElements()) {
                out.print("" + ((Double)e.nextElement()).doubleValue());
                if (e.hasMoreElements()) {
		    out.print(" ");
		}
            }
            out.print("] ");

	    out.print("/Encode [");
        
	    // One "0 1" pair per sub function maps each subdomain back onto that sub function's full 0
	    // to 1 domain. Three sub functions give "/Encode [0 1 0 1 0 1]".
	    for(int i = 0; i < subfunctions.length(); i++) {
		out.print("0 1");
		if (i < subfunctions.length() - 1) {
		    out.print(" ");
		}
	    }
	    out.print("]");
        }
    }
}
