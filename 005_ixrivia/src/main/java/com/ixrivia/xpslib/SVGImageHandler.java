package com.ixrivia.xpslib;

import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.graphics.VectorImage;
import com.ixrivia.graphics.vector.Contour;
import com.ixrivia.graphics.vector.ExternalImage;
import com.ixrivia.graphics.vector.Gradient;
import com.ixrivia.graphics.vector.GraphicGroup;
import com.ixrivia.graphics.vector.GraphicObject;
import com.ixrivia.graphics.vector.ImageTree;
import com.ixrivia.graphics.vector.Link;
import com.ixrivia.graphics.vector.OpaqueColor;
import com.ixrivia.graphics.vector.PaintServer;
import com.ixrivia.graphics.vector.PaintSpec;
import com.ixrivia.graphics.vector.Path;
import com.ixrivia.graphics.vector.Pattern;
import com.ixrivia.graphics.vector.StrokeSpec;
import com.ixrivia.graphics.vector.Subpath;
import com.ixrivia.graphics.vector.Text;
import com.ixrivia.util.List;
import com.ixrivia.util.URLSpec;

import java.io.IOException;
import java.util.Enumeration;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class renders an image tree with the XPS library.
 * @public
 */
public class SVGImageHandler {
	/**
	 * list to store any images in the image tree
	 */
	List subimages;
	/**
	 * boolean to indicate if clipping path is pending
	 */
	boolean clippingPending = false;
	/**
	 * boolean to indicate if clipping path is simple
	 */
	boolean simpleClipping = false;
	/**
	 * last sub-object in the image tree
	 */
	VectorImage lastSubobj;
	/**
	 * matrix of the clipping path
	 */
	double[] clipMatrix;
	/**
	 * matrix of image component
	 */
	double[] contentMatrix;
	/**
	 * path data string for clipping
	 */
	String pathData;
	
	/**
	 * Written as the canvas x:Key when write() is called with defs true.
	 */
	private String svgID="";
	
    /**
     * Create an instance of the <code>SVGImageHandler</code> class.
     *
     * <p>Create an instance of the <code>SVGImageHandler</code> class which
     * converts the SVG image tree to an XPS generator.</p>
     * 
     * @param svgID identifies the SVG element in the XML stream  
     */
	public SVGImageHandler(String svgID){
		super();
        // intitialize class members
		subimages = new List();
		// Matrices are six-element affine arrays; both start as the identity so that an
		// untransformed tree adds no RenderTransform.
		clipMatrix = new double[] {1.0, 0.0, 0.0, 1.0, 0.0, 0.0};
		contentMatrix = new double[] {1.0, 0.0, 0.0, 1.0, 0.0, 0.0};
		pathData = "";
		this.svgID=svgID;
	}

	public String getID(){
		return svgID;
	}
	
	private boolean written=false;
	
	/**
	 * Writes the image tree to the generator.
	 *
     * <p>Writes the image immediately. if 'defs' is <code>true</code>, then the 
     * painter will add the corresponding XPS resource dictionary entry.</p>
	 *
	 * @param it image tree to convert to an XPS generator
	 * @param g generator to receive converted object
	 * @param flatness flatness of curves in the image
	 * @param defs <code>true</code> if the image component is 'keyed'
	 * 
	 * @throws IOException I/O error while trying to convert image
	 * @throws SAXException SAX error while trying to convert image
	 */
    public void write(ImageTree it, XPSDocument g, float flatness, boolean defs) throws IOException, SAXException
    {
    	// The tree is kept in a field because writeImageTree and getVectorImageSubObject read it.
    	// attrs is a shared buffer, so it is cleared first to drop anything left from an earlier
    	// call.
    	imageTree = it;
    	attrs.clear();
    	attrs.addAttribute("","RenderTransform","RenderTransform","CDATA","1,0,0,1,0,0");
    	if (defs) {
    		attrs.addAttribute("","x:Key","x:Key","CDATA",svgID);
    	}
    	// The outer canvas always carries an identity RenderTransform. It is keyed only when defs
    	// is true.
    	g.openElement("Canvas",attrs);
    	attrs.clear();
		writeImageTree(g);
		g.closeCanvas();
		written=true;
    }

    /**
     * Writes the image tree to the generator.
     *
	 * <p>Writes the image immediately.</p>
	 * 
	 * @see com.ixrivia.xpslib.SVGImageHandler#write(ImageTree,XPSDocument,float,boolean)
	 * 
	 * @throws IOException I/O error while trying to convert image
	 * @throws SAXException SAX error while trying to convert image
	 */
	public void write(ImageTree it, XPSDocument g, float flatness) throws IOException, SAXException 
	{
		// This overload always writes the canvas as a keyed resource.
		write(it,g,flatness,true);
	}
	
	/**
	 * The method paints the image tree.
	 *
	 * @throws IOException I/O stream I/O error
	 * @throws SAXException SAX error retrieving generator data
	 */
	private void writeImageTree(XPSDocument g) throws IOException, SAXException {
		PaintGraphicObject(g, imageTree.root);
	}
	
	/**
	 * Paints one node recursively. While clippingPending is true, contours emit no elements and
	 * only append their figures to pathData, which the enclosing clip group writes out as
	 * Canvas.Clip geometry.
	 */
	private void PaintGraphicObject(XPSDocument g, GraphicObject gobj) throws IOException, SAXException
	{
		if (gobj instanceof GraphicGroup) {
			GraphicGroup grp = (GraphicGroup)gobj;
			boolean hasMoved=false;
			// Saved so contentMatrix can be restored once the children are done, and siblings do
			// not inherit this group's transform.
			double[] matrix=contentMatrix;
			double[] cumulativeMatrix=contentMatrix;
			if (!clippingPending) {
				// setMatrix only adds RenderTransform to attrs, so it must run before the Canvas
				// is opened for the transform to land on that canvas.
				boolean needNewCanvas = !grp.isIdentityTransform() || (grp.clippath != null); // see if we need a new transformation scope
				if (!grp.isIdentityTransform()) {
					setMatrix(grp.matrix);
					cumulativeMatrix = GraphicObject.multipleMatrix(contentMatrix, grp.matrix);
				}
				if (needNewCanvas) {
					g.openElement("Canvas",attrs); // open a new transformation scope
					attrs.clear();
				}
				if (grp.clippath!=null) { // the group provides a clip mask
					attrs.clear();
					g.openElement("Canvas.Clip",attrs);
					// Records that this group switched clipping mode on, so it is switched off
					// again before the group returns.
					hasMoved = !clippingPending;
	        		clippingPending = true;
	        	    GraphicGroup clp = grp.clippath;
					simpleClipping=clp.isSimple();
					// The copy has no clip and an identity matrix. The second pass then paints the
					// content once, inside the canvas that already carries the clip and transform,
					// and the recursion ends.
					GraphicGroup ngrp = (GraphicGroup)grp.clone();
					ngrp.clippath=null;
					ngrp.matrix=new double [] {1.0, 0.0, 0.0, 1.0, 0.0, 0.0};
					// In clipping mode this only collects figures into pathData. pathData is reset
					// after being written so the clip figures do not leak into the next Path.
					PaintGraphicObject(g,clp);
					attrs.addAttribute("","Figures","Figures","CDATA",pathData);
					g.openElement("PathGeometry",attrs);
					g.closeElement("PathGeometry");
					attrs.clear();
					pathData="";
					g.closeElement("Canvas.Clip");
	        		clippingPending = false;
					PaintGraphicObject(g,ngrp);
				} else {
					Enumeration e = grp.children.elements(); // list all elements of the group
					while(e.hasMoreElements()) {
						// Reset before every child because a child may reassign contentMatrix.
						contentMatrix=cumulativeMatrix;
						PaintGraphicObject(g,(GraphicObject)e.nextElement()); 
					}
					contentMatrix=matrix;
				}
				if (hasMoved) {
		    		clippingPending = false;
				}
				if (needNewCanvas) {
					g.closeElement("Canvas");
				}
			} else {
				if (grp.clippath!=null);
				// Clip transforms accumulate separately from contentMatrix and are restored after
				// the children, so siblings see the parent's clip transform.
				double savedClipMatrix[] = clipMatrix;
				double cumulativeClipMatrix[] = grp.isIdentityTransform() ? clipMatrix : GraphicObject.multipleMatrix(clipMatrix, grp.matrix);
				if (simpleClipping && grp.children.length()>1);
				Enumeration e = grp.children.elements();
				while(e.hasMoreElements()) {
					clipMatrix=cumulativeClipMatrix;
					GraphicObject gobj2=(GraphicObject)e.nextElement();
					if (gobj2 instanceof Contour) {	
						// GenerateSubpath maps the clip figures through clipMatrix.
						PaintGraphicObject(g,gobj2);
						if (!simpleClipping);
					} else if (gobj2 instanceof GraphicGroup) {
						PaintGraphicObject(g,gobj2);
					}
				}
				clipMatrix=savedClipMatrix;
			}
		} else if (gobj instanceof Contour) {
			Contour co = (Contour)gobj;
			boolean hasFill = (co.fill != null);
			// A stroke counts only when it has a paint; a stroke spec with no paint is ignored.
			boolean hasStroke = (co.stroke != null) && (co.stroke.paint != null);
			if (co instanceof Path){
				Path p = (Path)co;
				// Paint-server fills cannot be a Fill attribute. They are written as a Path.Fill
				// child by writePaintServer instead.
				boolean isVGFill = isPaintServered(p.fill);
				if (hasFill && !clippingPending && !isVGFill) {
					attrs.addAttribute("","Fill","Fill","CDATA","#"+getPaintSpec(p.fill));
				}
				if (hasStroke && !clippingPending) {
					setStrokeSpec(p.stroke);
				}
				Enumeration e = p.subs.elements(); // list all subpaths in the path
				while(e.hasMoreElements()) {
					String subpathDescriptor = GenerateSubpath((Subpath)e.nextElement()); // generate path data
					// All subpaths are concatenated into one Data string. In clipping mode the
					// string keeps growing across contours until the clip group flushes it.
					pathData = pathData + subpathDescriptor;
				}
				if (!clippingPending) {
					// A path with no subpaths emits nothing, but attrs is still cleared so its
					// Fill and stroke attributes do not attach to the next element.
					if (!pathData.equals("")) {
						attrs.addAttribute("","Data","Data","CDATA",pathData);
						g.openElement("Path",attrs);
						attrs.clear();
						pathData="";
						// Must run after Path is opened so that Path.Fill becomes its child.
						writePaintServer(g, p.fill);
						g.closeElement("Path");
					}
					attrs.clear();
				}
			} else if (gobj instanceof Text) {
				Text t = (Text)co;
				if (!clippingPending) {
					String colour = "";
					attrs.clear();
					if (hasStroke) {
						colour = getPaintSpec(t.stroke.paint);
					}
					// When both are present the fill colour wins over the stroke colour; with
					// neither, the colour is empty.
					if (hasFill) {
						colour = getPaintSpec(t.fill);
					}
					g.selectFont(t.font.family, t.font.weight, t.font.style, t.font.variant, (float)t.font.size);
					g.transform((float)t.font.stretch, 0.0f, 0.0f, -1.0f, (float)t.x, (float)t.y);
					g.printText(new String(t.value), colour);
	        		g.closeCanvas();
				}
			}
		}
		else if (gobj instanceof ExternalImage) {
			ExternalImage ei = (ExternalImage) gobj;
			String mimetype = ei.image.mimetype;
			g.drawImage(ei.image.source, mimetype, 0.0f, 0.0f, 0.001f, 0.001f, false);
		}
        else if (gobj instanceof Link) {
        	Link link = (Link)gobj;
        	g.putExternalLink((float)link.xfrom, (float)link.yfrom, (float)link.xtill, (float)link.ytill, link.dest);
        }
	}

	/**
	 * Sub-path descriptor.
	 *
	 * @param subs the sub-path to be described
	 * @return the path data fragment describing the subpath
	 * @throws IOException declared, not thrown
	 */
	String GenerateSubpath(Subpath subs) throws IOException{
		// Coordinates are printed as floats. For example, start (10,20), one line to (30,40),
		// closed gives "M 10.0,20.0 L 30.0,40.0 z ". Segments other than Line and Curve add
		// nothing.
		String res = "M "+formatPoint(subs.startX, subs.startY);
		Enumeration e = subs.segs.elements();
		while(e.hasMoreElements()) {
			Subpath.Segment s = (Subpath.Segment)e.nextElement();
			if (s instanceof Subpath.Line) {
				Subpath.Line l = (Subpath.Line)s;
				res += " L "+formatPoint(l.xend, l.yend);
			} else if (s instanceof Subpath.Curve) {
				Subpath.Curve c = (Subpath.Curve)s;
				res += " C "+formatPoint(c.cpx1, c.cpy1)+" "
						+formatPoint(c.cpx2, c.cpy2)+" "
						+formatPoint(c.xend, c.yend);
			}
		}
		if (subs.closed) {
			res += " z ";
		}
		return res;
	}

	/**
	 * Formats one point; while clipping, the point is first mapped through clipMatrix.
	 */
	private String formatPoint(double x, double y) {
		if (clippingPending && !GraphicObject.isIdentityTransform(clipMatrix)) {
			double[] p = GraphicObject.transformPoint(clipMatrix, x, y);
			x = p[0];
			y = p[1];
		}
		return (float)x+","+(float)y;
	}

	void setStrokeSpec(StrokeSpec stroke) throws IOException {
		// Cap 1 maps to Round, 2 to Square and anything else to Flat. The same cap is used for
		// both ends.
		attrs.addAttribute("","StrokeThickness","StrokeThickness","CDATA",""+(float) stroke.thickness);
		String cap="";
		if(stroke.lineCap==1) {
			cap="Round";
		} else if(stroke.lineCap==2) {
			cap="Square";
		} else {
			cap="Flat";
		}
		attrs.addAttribute("","StrokeEndLineCap","StrokeEndLineCap","CDATA",cap);
		attrs.addAttribute("","StrokeStartLineCap","StrokeStartLineCap","CDATA",cap);
		cap="";
		if(stroke.lineJoin==1) {
			cap="Round";
		} else if(stroke.lineJoin==2) {
			cap="Bevel";
		} else {
			cap="Miter";
		}
    	attrs.addAttribute("","StrokeLineJoin","StrokeLineJoin","CDATA",cap);
    	// The miter limit is written only for lineJoin 0, even though other unknown values also
    	// map to Miter.
    	if(stroke.lineJoin==0) {
        	attrs.addAttribute("","StrokeMiterLimit","StrokeMiterLimit","CDATA",""+(float)stroke.miterLimit);
    	}
	    attrs.addAttribute("","Stroke","Stroke","CDATA","#"+getPaintSpec(stroke.paint));
		String dashArr="";
		if (stroke.dashArray!=null) {
			for (int j=0; j<stroke.dashArray.length; j++) {
				if (j>0) {
					dashArr += " ";
				}
				dashArr += (float)stroke.dashArray[j];
			}
			attrs.addAttribute("","StrokeDashArray","StrokeDashArray","CDATA",dashArr);
			// The dash offset is written only when a dash array exists.
			attrs.addAttribute("","StrokeDashOffset","StrokeDashOffset","CDATA",""+(float)stroke.dashPhase);
		}
	}
	
	/**
	 * Only Pattern and Gradient produce output. Plain colours are already handled as a Fill
	 * attribute.
	 */
	void writePaintServer(XPSDocument g, PaintSpec ps) throws IOException, SAXException{
		if (ps instanceof PaintServer) {
			PaintServer pserv = (PaintServer)ps;
			if (pserv instanceof Pattern) {
				writePattern(g, (Pattern)pserv);
			} else if (pserv instanceof Gradient) {
				writeGradient(g, (Gradient)pserv);
			}
		}
	}
	
	void writePattern(XPSDocument g, Pattern pat)  throws IOException, SAXException{
		g.openElement("Path.Fill",attrs);
		// These attributes go on VisualBrush, not on Path.Fill, which was opened with the buffer
		// as the caller left it.
		attrs.addAttribute("","TileMode","TileMode","CDATA","Tile");
		attrs.addAttribute("","ViewportUnits","ViewportUnits","CDATA","Absolute");
		attrs.addAttribute("","ViewboxUnits","ViewboxUnits","CDATA","Absolute");
		// Viewbox and Viewport are both one tile step, so one pattern cell maps 1:1 onto the tile.
		attrs.addAttribute("","Viewbox","Viewbox","CDATA","0,0,"+pat.xstep+","+pat.ystep);
		attrs.addAttribute("","Viewport","Viewport","CDATA","0,0,"+pat.xstep+","+pat.ystep);
		
		// Joins all matrix entries with commas; for example {1,0,0,1,5,5} gives
		// "1.0,0.0,0.0,1.0,5.0,5.0".
		String matrix=""+pat.matrix[0];
		for (int i=1; i<pat.matrix.length; i++) {
			matrix+=","+pat.matrix[i];
		}
		attrs.addAttribute("","Transform","Transform","CDATA",matrix);
		g.openElement("VisualBrush",attrs);
		attrs.clear();
		g.openElement("VisualBrush.Visual",attrs);
		// The pattern content is painted recursively with the handler's current matrix and
		// clipping state.
		PaintGraphicObject(g,pat.content);
		g.closeElement("VisualBrush.Visual");
		g.closeElement("VisualBrush");
		g.closeElement("Path.Fill");
	}

	void writeGradient(XPSDocument g, Gradient grad)  throws IOException, SAXException{
		String type="";
		if (grad instanceof Gradient.LinearGradient) {
			type="Linear";
			Gradient.LinearGradient lg=(Gradient.LinearGradient)grad;
			attrs.addAttribute("","StartPoint","StartPoint","CDATA",""+lg.xbeg+","+lg.ybeg);
			attrs.addAttribute("","EndPoint","EndPoint","CDATA",""+lg.xend+","+lg.yend);
		} else if (grad instanceof Gradient.RadialGradient) {
			type="Radial";
			Gradient.RadialGradient rg=(Gradient.RadialGradient)grad;
			// The end point becomes the centre and the start point the origin. Both radii are
			// rend, so the gradient is always circular.
			attrs.addAttribute("","Center","Center","CDATA",""+rg.xend+","+rg.yend);
			attrs.addAttribute("","GradientOrigin","GradientOrigin","CDATA",""+rg.xbeg+","+rg.ybeg);
			attrs.addAttribute("","RadiusX","RadiusX","CDATA",""+rg.rend);
			attrs.addAttribute("","RadiusY","RadiusY","CDATA",""+rg.rend);
		}
		// Gradient types other than linear and radial write nothing.
		if (type=="") {
			return;
		}
		g.openElement("Path.Fill",null);

		String matrix=""+grad.matrix[0];
		for (int i=1; i<grad.matrix.length; i++) {
			matrix+=","+grad.matrix[i];
		}
		attrs.addAttribute("","Transform","Transform","CDATA",matrix);
		attrs.addAttribute("","MappingMode","MappingMode","CDATA","Absolute");
		g.openElement(type+"GradientBrush",attrs);
		attrs.clear();
		g.openElement(type+"GradientBrush.GradientStops",attrs);
		Enumeration e=grad.stoplist.elements();
		while(e.hasMoreElements()) {
			Gradient.Stop s=(Gradient.Stop)e.nextElement();
			attrs.addAttribute("","Offset","Offset","CDATA",""+s.offset);
			attrs.addAttribute("","Color","Color","CDATA","#"+getPaintSpec(s.color));
			// attrs is cleared after each stop so every stop carries only its own Offset and
			// Color.
			g.injectElement("GradientStop", attrs);
			attrs.clear();
		}
		g.closeElement(type+"GradientBrush.GradientStops");
		g.closeElement(type+"GradientBrush");
		g.closeElement("Path.Fill");
	}
	
	/**
	 * Converts a paint specification to an XPS hex color value.
	 *
	 * @param ps paint specification declared in image object structure
	 * @return a six-digit hex RGB string describing the paint ("000000" if not a plain color)
	 * @throws IOException I/O stream I/O error
	 */
	String getPaintSpec(PaintSpec ps) throws IOException {
		// Returns hex digits without "#"; callers prepend it. Spot, registration, paint servers
		// and unknown paints all yield "000000".
		if (ps instanceof OpaqueColor.Grayscale) {
			OpaqueColor.Grayscale g = (OpaqueColor.Grayscale)ps;
			return getXPSGreyColor((float)g.g);
		} else if (ps instanceof OpaqueColor.RGB) {
			OpaqueColor.RGB rgb = (OpaqueColor.RGB)ps;
			return getXPSRGBColor((float)rgb.r,(float)rgb.g,(float)rgb.b);
		} else if (ps instanceof OpaqueColor.CMYK) {
			OpaqueColor.CMYK g = (OpaqueColor.CMYK)ps;
			return getXPSCMYKColor((float)g.c, (float)g.m, (float)g.y, (float)g.k);
        } else if((ps instanceof OpaqueColor.SpotColor) ||
				(ps instanceof OpaqueColor.Registration)) {
		} else if (ps instanceof PaintServer) {
            PaintServer paint = (PaintServer) ps;
            if (paint instanceof Gradient) {
                Gradient gradient = (Gradient) paint;
			}
        }
		return "000000";
    }

    /**
     * Returns true if the paint is a paint server
     */
    boolean isPaintServered(PaintSpec ps) {
        return ps instanceof PaintServer;
    }


    /**
     * Stores the canvas matrix.
     *
     * @param mtx canvas matrix that groups the object
     */
    private void setMatrix(double[] mtx) {
    	// Only appends to attrs. It takes effect on the next element opened with that buffer.
    	attrs.addAttribute("","RenderTransform","RenderTransform","CDATA",""+(float) mtx[0]+","+ (float) mtx[1]+","+
    		(float) mtx[2]+","+(float) mtx[3]+","+(float) mtx[4]+","+(float) mtx[5]);
    }
    
    /**
     * Generates a VectorImage instance for the SubTreeVectorImage, which
     * refers to a sub-tree of an image tree.
     */
    private VectorImage getVectorImageSubObject(GraphicGroup g, double[] matrix) throws IOException {
		// Maps the whole image area through the inverse of matrix to get the sub-tree's extent in
		// its own coordinates.
		double[] points=calcBBox(imageTree.startX, imageTree.startY, imageTree.width, imageTree.height, GraphicObject.reverseMatrix(matrix));
		ImageTree it = new ImageTree(points[0],points[1],points[2]-points[0],points[3]-points[1]);
		it.root=g;
        SubTreeVectorImage stvi = new SubTreeVectorImage(it);
        stvi.supportsVectorRendering = true;
        return stvi;
    }
    
    /** Returns the bounding box of a rectangle transformed by a matrix.
     * The returned array of rect.length = 4 contains coordinates, such
     * that
     * rect_out[0] <= rect_out[2] and
     * rect_out[1] <= rect_out[3].
     * This allows easy checks it a rectangle is completely within or
     * without another, and if there is intersection at all.
     */
    private static double[] calcBBox(double x, double y, double w, double h, double[] matrix)
    {
        // Only the corners (x,y) and (x+w,y+h) are transformed, then ordered. For example, x=0,
        // y=0, w=10, h=5 under {-1,0,0,1,0,0} gives p2=(-10,5) and a result of {-10,0,0,5}.
        double[] res = new double[]{0,0,0,0};
        double[] p1 = GraphicObject.transformPoint(matrix, x, y);
        double[] p2 = GraphicObject.transformPoint(matrix, x+w, y+h);
        if (p1[0] < p2[0]) {
            res[0] = p1[0];
            res[2] = p2[0];
        }
        else {
            res[0] = p2[0];
            res[2] = p1[0];
        }
        if (p1[1] < p2[1]) {
            res[1] = p1[1];
            res[3] = p2[1];
        }
        else {
            res[1] = p2[1];
            res[3] = p1[1];
        }
        return res;
    }

    public String getXPSRGBColor(float red,float green,float blue)
    {
        // Components are expected in 0..1 so that each channel rounds to 0..255 and pads to two
        // hex digits. For example, (1.0, 0.5, 0.0) gives "ff", round(127.5)=128 "80" and "00", so
        // "ff8000".
        String r = java.lang.Integer.toHexString(java.lang.Math.round(255*red));
        if(r.length()<2)
        {
            r = "0"+r;
        }
        String g = java.lang.Integer.toHexString(java.lang.Math.round(255*green));
        if(g.length()<2)
        {
            g = "0"+g;
        }
        String b = java.lang.Integer.toHexString(java.lang.Math.round(255*blue));
        if(b.length()<2)
        {
            b = "0"+b;
        }
        return r+g+b;
    }

    public String getXPSGreyColor(float grey)
    {
        // One value is repeated for all three channels; for example, 0.2 gives 51, "33", so
        // "333333".
        String g =java.lang.Integer.toHexString(java.lang.Math.round(255*grey));
        if(g.length()<2)
        {
            g = "0"+g;
        }
        return g+g+g;
    }

    public String getXPSCMYKColor(float cyan, float magenta, float yellow, float black){
    	int r=0,g=0,b=0;
    	// Each channel is (1-k-x)*255, left at 0 when black plus that ink reaches 1. For example,
    	// c=0, m=0.6, y=1, k=0 gives 255, 102 and 0, so "ff6600".
    	if (1f-black>cyan) {
    		r = java.lang.Math.round((1f-black-cyan)*255f);
    	}
    	if (1f-black>magenta) {
    		g = java.lang.Math.round((1f-black-magenta)*255f);
    	}
    	if (1f-black>yellow) {
    		b = java.lang.Math.round((1f-black-yellow)*255f);
    	}
    	
        
    	
        String cr = java.lang.Integer.toHexString(r);
        if(cr.length()<2)
        {
            cr = "0"+cr;
        }
        
        String cg = java.lang.Integer.toHexString(g);
        if(cg.length()<2)
        {
            cg = "0"+cg;
        }
        
        String cb = java.lang.Integer.toHexString(b);
        if(cb.length()<2)
        {
            cb = "0"+cb;
        }
        return cr+cg+cb;
    }
    
    
    // private members for the use of this class
    private AttributesImpl attrs = new AttributesImpl();
    
    // the image tree to be converted to XPS
	ImageTree imageTree = null; 
    
    private int nestingLevel = 0;
    
	/**
	 * VectorImage wrapper for ImageTree.
	 * This class is used to pass sub-trees of ImageTree down to the generator, hiding
	 * the difference between this sub-tree and the image itself.
	 */
    static class SubTreeVectorImage extends VectorImage {
		ImageTree imageTree = null;
		
		public SubTreeVectorImage(ImageTree it) throws IOException {
			imageTree=it;
			source = new URLSpec("data:,");
		}
		
		public void parse() throws IOException, ImageFormatException { // do nothing, as no parsing is needed
		}

		/**
		 * Returns the tree given at construction; parse() adds nothing to it.
		 */
		public ImageTree getImageTree() throws IOException, ImageFormatException {
			return imageTree;
		}
    }
}
