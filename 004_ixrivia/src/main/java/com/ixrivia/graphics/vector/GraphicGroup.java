package com.ixrivia.graphics.vector;

import com.ixrivia.util.List;
import com.ixrivia.util.MathUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

/**
 * This class represents a group in a vector image graphic tree.
 *
 */
public class GraphicGroup extends GraphicObject implements Cloneable
{
	/**
	 * Child nodes.
	 */
	public List children=new List();

	/**
	 * Clip path.
	 */
	public GraphicGroup clippath=null;

	/**
	 * Group opacity.
	 */
	public double opacity=1;

	/**
	 * Group matrix.
	 */
	public double[] matrix=new double[] { 1,0,0,1,0,0 };

	/**
	 * An empty group is simple. So is a chain of single-child groups whose innermost child is not
	 * a group. Clip path, opacity and matrix are not considered.
	 */
	public boolean isSimple() {
		if(children.length()>1)
			return false;
		else if(children.length()==1 && children.car() instanceof GraphicGroup)
			return ((GraphicGroup)children.car()).isSimple();
		else 
			return true;
	}
	
	/**
	 * Is it identity transform?
	 * @return true if it is.
	 */
	public boolean isIdentityTransform()
	{
		return isIdentityTransform(matrix);
	}

	/**
	 * Is it identity transform?
	 * @return true if it is, otherwise return false.
	 */
	public boolean isIdentityTransform(double[]imatrix) {
		// Exact floating-point comparison: a residue such as 1e-16 in any entry makes the matrix
		// non-identity. The array must have at least six entries.
		return (imatrix[0] == 1&&
				imatrix[1] == 0&&
				imatrix[2] == 0&&
				imatrix[3] == 1&&
				imatrix[4] == 0&&
				imatrix[5] == 0);
	}	
	
	/**
	 * Multiples matrixes
	 * @param matrix1, matrix2
	 * @return new matrix rmatrix
	 */
	public double [] multipleMatrix(double [] matrix1, double [] matrix2) {
		// Entries are in PostScript order [a b c d e f]. matrix2 is applied first, then matrix1.
		// Example: matrix1 = translate [1 0 0 1 10 0], matrix2 = scale [2 0 0 2 0 0] gives [2 0 0
		// 2 10 0], so (1,0) maps to (12,0).
		double [] rmatrix = new double[6];
		rmatrix[0] = (matrix2[0] * matrix1[0]) + (matrix2[1]*matrix1[2]);
		rmatrix[1] = (matrix2[0] * matrix1[1]) + (matrix2[1]*matrix1[3]);
		rmatrix[2] = (matrix2[2] * matrix1[0]) + (matrix2[3]*matrix1[2]);
		rmatrix[3] = (matrix2[2] * matrix1[1]) + (matrix2[3]*matrix1[3]);
		rmatrix[4] = matrix2[4] * matrix1[0] + matrix2[5] * matrix1[2] + matrix1[4];
		rmatrix[5] = matrix2[4] * matrix1[1] + matrix2[5] * matrix1[3] + matrix1[5];
		return rmatrix;
	}
	
	/* Method transforms cartesian coordinates (x, y) to a new coordinates with multiplied transformation matrix.
	 * @param  basematrix, x and y.
	 * @return new coordinates.
	 * 
	 */
	public double [] transformCoordinates(double []basematrix, double x, double y) {
		double [] newxy = new double[2];
		// Affine mapping: x' = a*x + c*y + e, y' = b*x + d*y + f.
		newxy[0] = x*basematrix[0] + y*basematrix[2] + basematrix[4];
		newxy[1] = x*basematrix[1] + y*basematrix[3] + basematrix[5];
		return newxy;
	}
	
	/*
	 * Method reversed transformation matrix using the matrix inverse method.
	 * @param smatrix - source matrix.
	 * @return new matrix.
	 */
	public double [] reverseMatrix(double [] smatrix) {
		double [] rmatrix = new double[6];
		double a, b, c, d, e, f;
		a = smatrix[0];
		b = smatrix[1];
		c = smatrix[2];
		d = smatrix[3];
		e = smatrix[4];
		f = smatrix[5];
		// The determinant is a*d - c*b. A singular matrix such as scale(0,1) gives Infinity or NaN
		// entries, not an exception. Example: [2 0 0 2 4 6] inverts to [0.5 0 0 0.5 -2 -3].
		rmatrix[0] = d / (a*d - c*b);
		rmatrix[1] = (-b) / (a*d - c*b);
		rmatrix[2] = (-c) / (a*d - c*b);
		rmatrix[3] = a / (a*d - c*b);
		rmatrix[4] = (c*f - d*e) / (a*d - c*b);
		rmatrix[5] = (b*e - a*f) / (a*d - c*b);
		return rmatrix;
		
	}

	/*
	 * Method reversed transformation matrix using the matrix inverse method.
	 * @return the new matrix.
	 */
	public double [] getReverseMatrix() {
		return reverseMatrix(this.matrix);
	}

	/**
	 * Apply a general transform to the group.
	 * @param		a		matrix[0]Koef.
	 * @param		b		matrix[1]KOef.
	 * @param		c		matrix[2]KOef.
	 * @param		d		matrix[3]KOef.
	 * @param		e		matrix[4]KOef.
	 * @param		f		matrix[5]KOef.
	 */
	public void transform(double a, double b, double c, double d, double e, double f)
	{
		// Multiply the given transform by the current matrix
		double pa=a*matrix[0]+b*matrix[2];
		double pb=a*matrix[1]+b*matrix[3];
		double pc=c*matrix[0]+d*matrix[2];
		double pd=c*matrix[1]+d*matrix[3];
		double pe=e*matrix[0]+f*matrix[2]+matrix[4];
		double pf=e*matrix[1]+f*matrix[3]+matrix[5];

		// All six products are computed before any entry is overwritten, because each one reads
		// the old matrix. Writing in place would mix old and new values. The new transform acts
		// first, in the group's local space.
		matrix[0]=pa;
		matrix[1]=pb;
		matrix[2]=pc;
		matrix[3]=pd;
		matrix[4]=pe;
		matrix[5]=pf;
	}

	/**
	 * Rotates image.
	 * @param		phi			rotation angle.
	 */
	public void rotate(double phi)
	{
		double sine=MathUtils.getSine(phi);
		double cosine=MathUtils.getCosine(phi);
	
		// If one value is exactly ±1, the other is forced to 0. This drops rounding residue so
		// right-angle rotations keep exact zeros.
		if(sine==1||sine==-1) cosine=0;
		if(cosine==1||cosine==-1) sine=0;

		transform(cosine,sine,-sine,cosine,0,0);
	}

	/**
	 * Translates image.
	 * @param		tx			translate by x.
	 * @param		ty			translate by y.
	 */
	public void translate(double tx, double ty)
	{
		transform(1,0,0,1,tx,ty);
	}

	/**
	 * Scales image.
	 * @param		sx			scaling factor by x.
	 * @param		sy			scaling factor by y.
	 */
	public void scale(double sx, double sy)
	{
		transform(sx,0,0,sy,0,0);
	}

	/**
	 * Skews the image.
	 * @param		phix		skew angle by x.
	 * @param		phiy		skew angle by y.
	 */
	public void skew(double phix, double phiy)
	{
		// Math.tan takes radians. phix shears x in proportion to y (entry c), and phiy shears y in
		// proportion to x (entry b).
		transform(1,Math.tan(phiy),Math.tan(phix),1,0,0);
	}

	/**
	 * Clips rectangle from current point.
	 * @param			x			x of rectangle.
	 * @param			y			y of rectangle.
	 * @param			width		width of rectangle.
	 * @param			height		height of rectangle.
	 */
	public void clipRect(double x, double y, double width, double height)
	{
		Path cliprect=new Path();
		cliprect.rectangle(x,y,width,height);

		// The clip group is created on first use. Later calls add more rectangles to the same
		// group.
		if(clippath==null) clippath=new GraphicGroup();
		clippath.append(cliprect);
	}

	/**
	 * Appends graphic object to current group.
	 * @param		o			graphic object.
	 */
	public void append(GraphicObject o)
	{
		children.append(o);
	}

	/**
	 * Dumps PostScript code.
	 * @param			os				output stream.
	 * @param			padding			padding string.
	 */
	public void dump(PrintStream os, String padding) throws IOException
	{
		os.println(padding+"%<group opacity=\""+opacity+"\" "+"matrix=\""+matrix[0]+" "+
			matrix[1]+" "+matrix[2]+" "+matrix[3]+" "+matrix[4]+" "+matrix[5]+"\">");
		os.println(padding+"  gsave");
		os.println(padding+"  ["+matrix[0]+" "+matrix[1]+" "+matrix[2]+" "+matrix[3]+" "+
			matrix[4]+" "+matrix[5]+"] concat");

		// The clip is written after concat, so its rectangles are in the group's transformed
		// coordinates.
		if(clippath!=null)
		{
			os.println(padding+"  %<clippathref>");
			clippath.dump(os,padding+"  ");
			os.println(padding+"  %</clippathref>");
		}

		Enumeration e=children.elements();
		while(e.hasMoreElements())
			((GraphicObject)e.nextElement()).dump(os,padding+"  ");

		// grestore undoes the concat and the clip, so sibling objects do not inherit them.
		os.println(padding+"  grestore");
		os.println(padding+"%</group>");
	}

	/**
	 * Clones the given object.
	 * @return clone.
	 */
	public Object clone()
	{
		// The clone shares the children list and the clip group with the original, but gets its
		// own copy of the matrix. append() or clipRect() on either one changes both.
		GraphicGroup g=new GraphicGroup();
		g.children=children;
		g.clippath=clippath;
		g.opacity=opacity;
		g.matrix=(double[])matrix.clone();
		return g;
	}
}
