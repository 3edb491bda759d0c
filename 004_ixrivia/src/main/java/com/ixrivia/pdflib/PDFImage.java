/*
 * Turns one graphics Image into a PDF XObject stream object, and does so in three output phases
 * that must run in order. writeBody opens the dictionary and reserves the indirect Length object.
 * writeTail finishes the dictionary and writes the stream: raw or re-encoded bitmap data, a copied
 * first page of a PDF, or a content stream painted by walking a vector graphic tree.
 * writeSubObjects then writes the objects that the first two phases only referenced: the length,
 * the palette, form resources, clipped sub-forms and objects pulled in from the source PDF.
 * Recursive painting shares clippingPending, simpleClipping, clipMatrix and contentMatrix across
 * calls, and each group restores the values it changed before it returns.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.BitmapImage;
import com.ixrivia.graphics.Image;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.graphics.VectorImage;
import com.ixrivia.graphics.vector.Contour;
import com.ixrivia.graphics.vector.ExternalImage;
import com.ixrivia.graphics.vector.GraphicGroup;
import com.ixrivia.graphics.vector.GraphicObject;
import com.ixrivia.graphics.vector.ImageTree;
import com.ixrivia.graphics.vector.OpaqueColor;
import com.ixrivia.graphics.vector.PaintSpec;
import com.ixrivia.graphics.vector.Path;
import com.ixrivia.graphics.vector.StrokeSpec;
import com.ixrivia.graphics.vector.Subpath;
import com.ixrivia.graphics.vector.Text;
import com.ixrivia.pdflib.parser.PDFDictionary;
import com.ixrivia.pdflib.parser.PDFInstance;
import com.ixrivia.pdflib.parser.PDFNumeric;
import com.ixrivia.pdflib.parser.PDFStream;
import com.ixrivia.pdflib.parser.PDFUniversalObject;
import com.ixrivia.pdflib.parser.Rectangle;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;

import java.io.IOException;
import java.util.Enumeration;

/**
 * The class implements PDF image sub-object.
 */

public class PDFImage extends PDFObject {

  /**
   * Source image; the constructor may replace it with a preview or a rasterized bitmap, and it
   * becomes null when parsing fails, after which the write methods emit at most a closed empty
   * dictionary.
   */
  Image image;
  ImageTree imageTree;  //Non-NULL for vectorizing
  /**
   * Byte count of the stream, measured by writeTail and written out by writeSubObjects through
   * length_id.
   */
  int length;  //Length of the stream contents
  IndirectObject length_id;  //ID of the above
  /**
   * Reserved only for colorSpace 6, where the palette is written as a separate stream in
   * writeSubObjects.
   */
  IndirectObject cspace_id = null;  //ID of the related color space (for an indexed mode)
	/**
	 * Resource dictionary of the copied PDF page, read in copyContent.
	 */
	PDFDictionary resources = null;
	/**
	 * Created by writeImageTree; it receives an "/ImgN" entry for each sub-form made by complex
	 * clipping.
	 */
	Resources formResources = null;
	/**
	 * While true, contours contribute only geometry to a clipping path (W/W* n or 7 Tr) instead of
	 * being painted.
	 */
	boolean clippingPending = false;
	boolean simpleClipping = false;
	/**
	 * subTrees and subIds share keys ("Img0", "Img1", ...), mapping each sub-form name to its tree
	 * and its reserved object id.
	 */
	Hashtable subTrees = new Hashtable();
	Hashtable subIds = new Hashtable();
	/**
	 * Name of the most recently registered sub-form, drawn with Do after each contour of the clip
	 * path that follows its registration.
	 */
	String lastSubobjName;

  /**
   * Product of group matrices met inside the current clip path; identity outside it, because in
   * clip mode no cm is emitted for groups.
   */
  double[] clipMatrix = {1.0, 0.0, 0.0, 1.0, 0.0, 0.0};
	/**
	 * Product of group matrices for painted content; used to map the tree bounds into a sub-form's
	 * own space.
	 */
	double[] contentMatrix = {1.0, 0.0, 0.0, 1.0, 0.0, 0.0};
	int subcount = 0;

	/**
	 * Cleared when a PDF/X color-space check fails in the constructor.
	 */
	boolean checkColorSpaceSuccess = true;
	/**
	 * Starts at -1, so the first setMarkedContentID call yields 0.
	 */
	int markedContentsCount = -1;

	/**
	 * Builds the image with no PDF/X color-space check.
	 */
	PDFImage(IndirectObject id, Image img, PDFOutputStream out) {
		this(id, img, out, false);
	}

	/**
	 * Picks how the image will be written and reports any PDF/X conflict; every exception thrown
	 * while doing so is logged and leaves image null.
	 */
	PDFImage(IndirectObject id, Image img, PDFOutputStream out, boolean checkColorSpace) {
		super(id);
    image = img;
    imageTree = null;
    try {
			if (image instanceof BitmapImage) {
				if (checkColorSpace) {
					BitmapImage bim = (BitmapImage)image;
					// colorSpace 1 and 6 are the values writeBody emits as DeviceRGB and Indexed
					// DeviceRGB, so both are flagged.
					if (bim.colorSpace == 1) {
						checkColorSpaceSuccess = false;
						out.error("Image '" + img.toDisplayString() + "' has RGB color space that is not allowed in " +
										  "PDF/X; PDF/X status reverted to 'none'.");
					}
					if (bim.colorSpace == 6) {
						checkColorSpaceSuccess = false;
						out.error("Image '" + img.toDisplayString() + "' has Indexed color space with RGB colorants that is not allowed in " +
										  "PDF/X; PDF/X status reverted to 'none'.");
					}
				}
			}
			else if (image instanceof PDFInstance) {
				// A PDF instance is always rejected when the check is on.
				if (checkColorSpace) {
					checkColorSpaceSuccess = false;
					out.error("Image '" + img.toDisplayString() + "' is a PDF image that is not allowed in " +
										"PDF/X; PDF/X status reverted to 'none'.");
				}
			}
			else if (image instanceof VectorImage) {
				VectorImage vimage = (VectorImage)image;
      	// Preference order: vector tree, then bitmap preview, then rasterizing; if none of these
      	// is available, the exception thrown below is caught at the end of the constructor.
      	if (vimage.supportsVectorRendering) {
					imageTree = vimage.getImageTree();
      	} else if (vimage.hasBitmapPreview) {
        	image = vimage.getBitmapPreview();
      	} else {
					if (vimage.supportsRasterizing) {
						image = vimage.rasterize(300.0);
					} else {
						throw new PDFException("Unsupported format "+img.mimetype+" for image '" + img.toDisplayString() + "'");
					}
      	}
    	}
		} catch (Exception e) {
			image = null;
			out.exception("Cannot parse image '" + img.toDisplayString() + "'", e);
    }
	}
//---------------------------------------------------------------------------
	double getWidth() {
    // 0 when the image could not be parsed, so callers can lay it out without a null check.
    return image == null ? 0.0d : image.width;
	}
//---------------------------------------------------------------------------
	double getHeight() {
    return image == null ? 0.0d : image.height;
	}
//---------------------------------------------------------------------------
  String getType() {
		return "XObject";
	}
//---------------------------------------------------------------------------
  void writeBody(PDFOutputStream out) {
    // Writes only dictionary entries; the dictionary itself is closed later, in writeTail.
    if (image == null)
      return;
    // Number reserved now because the stream length is known only after writeTail; writeSubObjects
    // writes this object through printLength.
    length_id = new IndirectObject(out.lastObjectNumber++);
    if (image instanceof BitmapImage) {
      out.println("/Subtype/Image");
      BitmapImage bim = (BitmapImage)image;
      out.println("/Width " + bim.pxWidth);
      out.println("/Height " + bim.pxHeight);
			// colorSpace 3 and 5 reuse CMYK and Gray but invert the samples with a Decode array;
			// any value not listed gets no /ColorSpace entry.
			switch (bim.colorSpace) {
			case 1:
				out.println("/ColorSpace /DeviceRGB");
				break;
			case 2:
				out.println("/ColorSpace /DeviceCMYK");
				break;
			case 3:
				out.println("/ColorSpace /DeviceCMYK");
				out.println("/Decode [1 0 1 0 1 0 1 0]");
				break;
			case 4:
				out.println("/ColorSpace /DeviceGray");
				break;
			case 5:
				out.println("/ColorSpace /DeviceGray");
				out.println("/Decode [1 0]");
				break;
			case 6:
        // colorTable holds three bytes per entry, so 768 bytes give 256 entries and a highest
        // index of 255.
        int paletteSize = bim.colorTable.length / 3;
        cspace_id = new IndirectObject(out.lastObjectNumber++);
        out.lastObjectNumber++;
				out.println(
            "/ColorSpace [/Indexed /DeviceRGB " + (paletteSize - 1) +
            " " + cspace_id.toStringR() + "]");
				break;
			}
			out.println("/BitsPerComponent " + bim.bitsPerComponent);
      // Each transparent component value v is written as the range "v v"; the & 0xff reads the
      // byte as unsigned, so byte -1 becomes "255 255".
      if (bim.transparentColor != null) {
        out.print("/Mask [");
        for (int i = 0; i < bim.transparentColor.length; i++) {
          if (i > 0)
            out.print(" ");
          int tc = bim.transparentColor[i] & 0xff;
          out.print("" + tc + " " + tc);
        }
        out.println("]");
      }
    }
  }
//---------------------------------------------------------------------------
  void writeTail(PDFOutputStream out) {
    // With no image, the object is still closed so that the file structure stays intact.
    if (image == null) {
      out.println(">>\nendobj");
      return;
    }
    if (image instanceof BitmapImage) {
    	BitmapImage bim = (BitmapImage)image;
    	// canCopyData chooses between passing the encoded data through and writing decoded
    	// samples.
    	if (bim.canCopyData)
      	copyBitmapData(out);
    	else
    		expandBitmapData(out);
    }
		else if (image instanceof PDFInstance) {
      try {
				copyContent(out);
      }
			catch (Exception e) {
				out.exception("Cannot copy the contents of a PDF image", e);
      }
		}
		else if (image instanceof VectorImage && imageTree != null) {
			writeImageTree(out);
		}
	}
//---------------------------------------------------------------------------
	private void copyContent(PDFOutputStream out) {
			// Clones the instance so that opening and reading do not disturb the shared original,
			// then emits a Form XObject built from page 0.
			out.println("/Subtype/Form");
			PDFInstance pim = (PDFInstance)((PDFInstance)image).clone();
			// The clone starts with empty maps; whatever resources.write and getContent record in
			// them is copied back to the original in the finally block, for writeSubObjects.
			pim.converObjects.clear();
			pim.pendingObjects.clear();
			PDFDictionary pd = null;

			try {
			try {
				pim.open();

				try {
					Rectangle rect = pim.getMediaBox();

					// Only the first page is used, and its /Filter decides the stream mode below.
					pd = pim.getDictionary(pim.getPage(0));
					out.println("/BBox ["+PDFOutputStream.pdf_float(rect.x1)+" "+PDFOutputStream.pdf_float(rect.y1)+" "+PDFOutputStream.pdf_float(rect.x2)+" "+PDFOutputStream.pdf_float(rect.y2)+"]");

					float scaleX = 1.0f;
					float scaleY = 1.0f;

					float[] matrix = new float[6];

					// The matrix moves the rotated media box to the origin. With angle 0 and box
					// (10,20,110,220) it gives [1 0 0 1 -10 -20]. With angle 90 it gives [0 -1 1 0
					// -20 110], which maps corner (110,20) to (0,0). Any other angle leaves all
					// six entries 0.
					switch (pim.angle) {
						case 0:
							matrix[0] = scaleX;  matrix[1] = 0.0f;
							matrix[2] = 0.0f;    matrix[3] = scaleY;
							matrix[4] = -rect.x1*scaleX;  matrix[5] = -rect.y1*scaleY;
							break;
						case 90:
							matrix[0] = 0.0f;    matrix[1] = -scaleX;
							matrix[2] = scaleY;  matrix[3] =  0.0f;
							matrix[4] = -rect.y1*scaleY;  matrix[5] = rect.x2*scaleX;
							break;
						case 180:
							matrix[0] = -scaleX; matrix[1] = 0.0f;
							matrix[2] = 0.0f;    matrix[3] = -scaleY;
							matrix[4] = rect.x2*scaleX;  matrix[5] = rect.y2*scaleY;
							break;
						case 270:
							matrix[0] = 0.0f;    matrix[1] = scaleX;
							matrix[2] = -scaleY; matrix[3] = 0.0f;
							matrix[4] = rect.y2*scaleY;  matrix[5] = -rect.x1*scaleX;
							break;
						default:
							break;
					}
					out.println("/Matrix ["+PDFOutputStream.pdf_float(matrix[0])+" "+
													PDFOutputStream.pdf_float(matrix[1])+" "+
													PDFOutputStream.pdf_float(matrix[2])+" "+
													PDFOutputStream.pdf_float(matrix[3])+" "+
													PDFOutputStream.pdf_float(matrix[4])+" "+
													PDFOutputStream.pdf_float(matrix[5])+"]");

					// A page filter is copied verbatim; otherwise Flate is declared only when
					// output compression is on.
					if (pd.dict.containsKey("/Filter")) {
						out.println("/Filter " + pd.dict.get("/Filter").toString());
					} else {
						if (out.compression) {
							out.println("/Filter /FlateDecode");
						}
					}

					// A resources entry of the wrong type surfaces as a ClassCastException and is
					// reported as a broken external file.
					try {
						resources = pim.getResources();
					} catch (ClassCastException cce) {
				    throw new PDFExternalFileException("Broken pdf file "+pim.toDisplayString());
					}
				}
				catch (IOException ioe) {
					// On these failures the dictionary and the object are closed and no stream is
					// written.
					out.exception("", ioe);
					out.println(">>\nendobj");
					return;
				}
				catch (ImageFormatException ife) {
					out.exception("", ife);
					out.println(">>\nendobj");
					return;
				}

				try {
					out.println("/Resources");
					resources.write(out, pim);		//pass across PDFInstance
					// Written after /Resources because resources.write itself prints output into
					// this dictionary.
					out.println("/Length " + length_id.toStringR());
					out.println(">>");
				}
				catch (IOException ioe) {
					out.exception("", ioe);
					out.println(">>\nendobj");
					return;
				}

				out.println("stream");

				try {
					// Length runs from before startStream to after the finish call, so it covers
					// everything those calls write.
					int soffset = out.size();

					// The same /Filter test as the dictionary selects the matching stream mode, so
					// the declared filter agrees with the bytes.
					if (pd.dict.containsKey("/Filter")) {
						out.startCompressedStream();
					} else {
						out.startStream();
					}
						pim.getContent(out);
					if (pd.dict.containsKey("/Filter")) {
						out.finishCompressedStream();
					} else {
						out.finishStream();
					}

					length = out.size() - soffset;
				}
				catch (IOException ioe) {
					out.exception("", ioe);
				}
				catch (ImageFormatException ife) {
					out.exception("", ife);
				}

				// Written even when copying the content failed, so the object stays well formed.
				out.println("endstream");
				out.println("endobj");
			} finally {
				pim.close();
				synchronized (pim) {
					((PDFInstance)image).converObjects = (Hashtable)pim.converObjects.clone();
					((PDFInstance)image).pendingObjects = (List)pim.pendingObjects.clone();
				}
			}
			} catch (IOException e) {
				out.exception("", e);
			}
	}
//---------------------------------------------------------------------------
	private void writeImageTree(PDFOutputStream out) {
		// Writes a Form XObject whose content stream paints imageTree.root; the resources object
		// reserved here is filled as painting proceeds.
		out.println("/Subtype/Form");

		// Makes this image the document's current image while its tree is painted.
		out.doc.currentImage = this;

		IndirectObject resource_id = new IndirectObject(out.lastObjectNumber++);
		formResources = new Resources(resource_id);
		// BBox is the tree origin plus its size; startX 5 with width 100 gives x from 5 to 105.
		out.println("/BBox ["+PDFOutputStream.pdf_float(imageTree.startX)+" "+
			PDFOutputStream.pdf_float(imageTree.startY)+" "+PDFOutputStream.pdf_float(imageTree.startX+imageTree.width)+" "+PDFOutputStream.pdf_float(imageTree.startY+imageTree.height)+"]");
		out.println("/Length " + length_id.toStringR());
		out.println("/Resources " + resource_id.toStringR());
    if (out.compression) {
      out.println("/Filter /FlateDecode");
		}

		out.println(">>");
		out.println("stream");

		try {
			int soffset = out.size();

    	out.startStream();

    	// Resets character and word spacing before any text in the form is drawn.
    	out.doc.setCharSpacing(0.0f);
			out.doc.setWordSpacing(0.0f);

			PaintGraphicObject(out, imageTree.root);

    	out.finishStream();

			length = out.size() - soffset;
		}
		catch (IOException e) {
			out.exception("", e);
		}

		out.println("endstream");
		out.println("endobj");
	}
//---------------------------------------------------------------------------
	void PaintGraphicObject(PDFOutputStream out, GraphicObject obj) throws IOException {
		// Recursive painter: groups set transforms and clipping, Path and Text contours are
		// emitted, external images are placed, and any other object is ignored.
		if (obj instanceof GraphicGroup) {
			GraphicGroup g = (GraphicGroup)obj;
			boolean newContext = false;
			boolean stopClipping = false;
			// Kept so that contentMatrix can be restored after the children are painted.
			double[] oldContentMatrix = this.contentMatrix;
			double[] currentContentMatrix = this.contentMatrix;

//----- clipping part: W / W* intersect the current clipping path with the current path
			if (!newContext && !this.clippingPending && ( !g.isIdentityTransform() || g.clippath != null )) {
				out.println("q");//saves the current graphics state
				newContext = true;
			}
			if (!g.isIdentityTransform() && !this.clippingPending) {//cm concatenates the matrix (g.matrix) with the current transformation matrix.
				printMatrix(out, g.matrix);
				currentContentMatrix = g.multipleMatrix(contentMatrix, g.matrix);
			}

			if (g.clippath != null && !this.clippingPending) {
				// Always true inside this branch, so the group that starts clip mode also ends it.
				stopClipping = !this.clippingPending;
				this.clippingPending = true;
				GraphicGroup clippath = g.clippath;
				this.simpleClipping = clippath.isSimple();
				// A clone is painted so that the shared tree keeps its clip path; its matrix is
				// reset because the cm above already applies it.
				g = (GraphicGroup)g.clone();
				g.clippath = null;
				g.matrix = new double[] {1.0d, 0.0d, 0.0d, 1.0d, 0.0d, 0.0d};
				// The sub-form id, name and tree are registered here, before the clip path is
				// painted, because lastSubobjName must be set when that path's contours emit Do.
				if (this.simpleClipping == false) {
					//Complex clipping: the clipped content goes to a separate form XObject. Simple clipping is handled by the clipping path operators
					IndirectObject subobj_id = new IndirectObject(out.lastObjectNumber++);

					lastSubobjName = "Img" + this.subcount;
					this.formResources.addImage("/" + lastSubobjName + " " + subobj_id.toStringR());
                    // The tree bounds are mapped through the inverse of the current content
                    // matrix. For a translation by (50,0) and bounds 0,0,100,100, the corners
                    // become x -50..50 and y 0..100, giving bbox [-50,0,50,100].
                    double[] bbox = calcBBox(imageTree.startX, imageTree.startY, imageTree.width, imageTree.height, g.reverseMatrix(currentContentMatrix), g);
					ImageTree it  = new ImageTree(bbox[0], bbox[1],  bbox[2]-bbox[0], bbox[3]-bbox[1]);
					it.root = g;
					this.subTrees.put(lastSubobjName, it);
					this.subIds.put(lastSubobjName, subobj_id);
					this.subcount++;
				}
				// Painted in clip mode, so each contour ends with W or W* followed by n; in
				// complex mode each contour also draws the sub-form.
				PaintGraphicObject(out, clippath);//sets the clipping path
				// Clip mode ends before the content, so the content is painted normally inside the
				// q pushed above and is clipped by the path just set.
				if (this.simpleClipping == true) {
					this.clippingPending = false;//terminates clip mode
					this.contentMatrix = currentContentMatrix;//matrix of this group, seen by the recursive call
					PaintGraphicObject(out, g);//paints the clipped content
					this.contentMatrix = oldContentMatrix;
				}
		  } else if (this.clippingPending) {
				double[] prev_matrix = this.clipMatrix;
				// Accumulates this group's matrix onto the clip matrix instead of emitting cm.
				double[] cur_matrix = g.isIdentityTransform() ? this.clipMatrix : g.multipleMatrix(this.clipMatrix, g.matrix);

				// Only reported; every child is still processed.
				if (this.simpleClipping && g.children.length() > 1)
					out.error("Unexpected number of elements in the clipPath - expected zero or one, found: " + g.children.length());

				Enumeration e = g.children.elements();
				while(e.hasMoreElements()) {
					// Reset on each pass because a nested group restores only its own previous
					// value.
					this.clipMatrix = cur_matrix;

	  				GraphicObject obj2 = (GraphicObject)e.nextElement();
	  				if (obj2 instanceof Contour) {
						// Complex mode gives each contour its own q ... Q, containing cm, the clip
						// path, the inverse cm and Do, so the sub-form is drawn once per contour
						// and clipped by that contour.
						if (!this.simpleClipping)
							out.println("q");
						// With clipMatrix set to a translation by (10,0), "1 0 0 1 10 0 cm" is
						// written before the path and its inverse after it, so the Do draws in
						// untransformed space.
						if (!g.isIdentityTransform(this.clipMatrix))
							printMatrix(out, this.clipMatrix);
						PaintGraphicObject(out, obj2);
						if (!g.isIdentityTransform(this.clipMatrix))
		    			printMatrix(out, g.reverseMatrix(this.clipMatrix));
						if (!this.simpleClipping) {
							//For nonsimple cliping path we draw clipping area
							//with the unique subTree name, given for this contour
							out.println("/"+this.lastSubobjName+" Do");
							out.println("Q");
						}
	  				} else if (obj2 instanceof GraphicGroup) {
						PaintGraphicObject(out, obj2);
	  				} else {
						out.warning("Unexpected element in the clipPath: " + obj2.getClass()+" skipping...");
						continue;
					}
				}
				// Restores the outer group's clip matrix after the children are done.
				this.clipMatrix = prev_matrix;
			} else {
				Enumeration e = g.children.elements();
				while(e.hasMoreElements()) {
					// Every child sees this group's combined matrix, whatever the previous child
					// left in contentMatrix.
					this.contentMatrix = currentContentMatrix;//matrix of this group, seen by the recursive call
					PaintGraphicObject(out, (GraphicObject)e.nextElement());
				}
				this.contentMatrix = oldContentMatrix;
			}

			// Clears clip mode even in the simple case, where the flag was already cleared before
			// the content was painted.
			if (stopClipping)
				this.clippingPending = false;//terminates clip mode

			if (newContext)
				out.println("Q");//restoring saved graphic state
		} else if (obj instanceof Contour) {
				Contour cntr = (Contour)obj;
			// A stroke counts only when it has a paint.
			boolean filled = cntr.fill != null;
			boolean stroked = cntr.stroke != null && cntr.stroke.paint != null;
			// An invisible contour is skipped unless it is part of a clip path, where only its
			// geometry matters.
			if (!filled && !stroked && !this.clippingPending)
      			return;

			if (filled)
        PaintFillSpec(out, cntr.fill, cntr.fillOpacity);
      		if (stroked)
				PaintStrokeSpec(out, cntr.stroke, cntr.strokeOpacity);

			if (cntr instanceof Path) {
				Enumeration e = ((Path)cntr).subs.elements();
				while (e.hasMoreElements()) {
					PaintSubpath(out, (Subpath)e.nextElement());
				}

				if (this.clippingPending) {
					// clipRule 0 selects nonzero winding (W) and any other value selects even-odd
					// (W*); n ends the path without painting it.
					out.println(cntr.clipRule == 0 ? "W" : "W*");
					out.println("n");//Final operator for path objects
					//ends the path without filling
	  				return;
				}

				if (filled && stroked) {
					//With a translucent stroke, fill and stroke the path separately
					if (cntr.strokeOpacity != 1.0d) {
						out.println(cntr.fillRule == 0 ? "f" : "f*");
						// The fill operator consumes the current path, so the subpaths are emitted
						// again before S.
						e = ((Path)cntr).subs.elements();
						while (e.hasMoreElements())
							PaintSubpath(out, (Subpath)e.nextElement());
						out.println("S");
					} else
						out.println(cntr.fillRule == 0 ? "B" : "B*");//Fill and stroke path
				} else if (filled)
					out.println(cntr.fillRule == 0 ? "f" : "f*");
				else if (stroked)
					out.println("S");//Stroke path
			} else if (cntr instanceof Text) {
				Text tx = (Text)cntr;
				out.startText();//BT
				out.doc.setFontSize((float)tx.font.size);
				out.doc.setHorzScale((float)tx.font.stretch);
				out.doc.u28.selectFont(tx.font.family, tx.font.weight, tx.font.style, tx.font.variant);

				// Text mode 7 adds the glyph outlines to the clipping path without painting them.
				if (this.clippingPending)
					out.println("7 Tr");//Invisible text, added to the path for clipping.
				else if (filled && stroked) {
					// A translucent stroke makes the text draw twice in separate BT/ET blocks:
					// fill here, then stroke in the shared draw below.
					if (cntr.strokeOpacity != 1.0d) {
						//With a translucent stroke, fill and stroke the text separately
						out.println("0 Tr");//Fill text (default)
						out.doc.setTextPos((float)tx.x, (float)tx.y);
						out.doc.u28.processText(new String(tx.value));
						out.endText();//ET
						out.startText();
						out.println("1 Tr");//Stroke text
					} else
						out.println("2 Tr");//Fill, then stroke text
				} else if (stroked)
					out.println("1 Tr");//Stroke text
				else if (filled)
					out.println("0 Tr");//Fill text

				// Shared final draw for every text mode chosen above.
				out.doc.setTextPos((float)tx.x, (float)tx.y);
				out.doc.u28.processText(new String(tx.value));
				out.endText();//ET
			}
    	} else if (obj instanceof ExternalImage) {
    	  		ExternalImage eimg = (ExternalImage)obj;
    	  		// Placement of external images is delegated to the document writer.
    	  		out.doc.placeImage(eimg.image);
			}
    	}
//---------------------------------------------------------------------------
	void PaintSubpath(PDFOutputStream out, Subpath sp) throws IOException {
		// Emits m for the start point, then l for each line and c for each curve; other segment
		// types are skipped, and h is added only for closed subpaths.
		out.println("" + PDFOutputStream.pdf_float(sp.startX) + " " + PDFOutputStream.pdf_float(sp.startY) + " m");
		Enumeration e = sp.segs.elements();
		while (e.hasMoreElements()) {
			Subpath.Segment seg = (Subpath.Segment)e.nextElement();
			if (seg instanceof Subpath.Line) {
				Subpath.Line spl = (Subpath.Line)seg;
	  			out.println("" + PDFOutputStream.pdf_float(spl.xend) + " " + PDFOutputStream.pdf_float(spl.yend) + " l");
			} else if (seg instanceof Subpath.Curve) {
	  			Subpath.Curve spc = (Subpath.Curve)seg;
	  			out.println("" + PDFOutputStream.pdf_float(spc.cpx1) + " " + PDFOutputStream.pdf_float(spc.cpy1) +
				" " + PDFOutputStream.pdf_float(spc.cpx2) + " " + PDFOutputStream.pdf_float(spc.cpy2) +
				" " + PDFOutputStream.pdf_float(spc.xend) + " " + PDFOutputStream.pdf_float(spc.yend) + " c");
			}
    	}
		if (sp.closed) {
			out.println("h");
		}
    }
//---------------------------------------------------------------------------
	void PaintFillSpec(PDFOutputStream out, PaintSpec fill, double opacity) throws IOException {
		// Opacity is set first; an unrecognized paint type changes only the opacity.
		out.doc.setOpacityFill((float)opacity);
		if (fill instanceof OpaqueColor.Grayscale) {
			OpaqueColor.Grayscale g = (OpaqueColor.Grayscale)fill;
			out.doc.setGrayFill((float)g.g);
		} else if (fill instanceof OpaqueColor.RGB) {
			OpaqueColor.RGB rgb = (OpaqueColor.RGB)fill;
			out.doc.setRGBColorFill((float)rgb.r, (float)rgb.g, (float)rgb.b);
		} else if (fill instanceof OpaqueColor.CMYK) {
			OpaqueColor.CMYK cmyk = (OpaqueColor.CMYK)fill;
			out.doc.setCMYKColorFill((float)cmyk.c, (float)cmyk.m, (float)cmyk.y, (float)cmyk.k);
		} else if (fill instanceof OpaqueColor.SpotColor) {
			OpaqueColor.SpotColor spot = (OpaqueColor.SpotColor)fill;
			// Defaults to a one-component {0} alternate when the spot color has no alternate or
			// has an unrecognized one.
			float[] altcolor = {0f};
      if (spot.altcolor != null) {
        if (spot.altcolor instanceof OpaqueColor.Grayscale) {
          OpaqueColor.Grayscale g = (OpaqueColor.Grayscale)spot.altcolor;
          altcolor = new float[] {(float)g.g};
        } else if (spot.altcolor instanceof OpaqueColor.RGB) {
          OpaqueColor.RGB rgb = (OpaqueColor.RGB)spot.altcolor;
          altcolor = new float[] {(float)rgb.r, (float)rgb.g, (float)rgb.b};
        } else if (spot.altcolor instanceof OpaqueColor.CMYK) {
          OpaqueColor.CMYK cmyk = (OpaqueColor.CMYK)spot.altcolor;
          altcolor = new float[] {(float)cmyk.c, (float)cmyk.m, (float)cmyk.y, (float)cmyk.k};
        }
      }
			out.doc.setSpotColorFill((float)spot.tint, spot.colorant, altcolor);
		} else if (fill instanceof OpaqueColor.Registration) {
      OpaqueColor.Registration r = (OpaqueColor.Registration)fill;
			// Registration paint is written as the colorant "All" with the given tint.
			out.doc.setSpotColorFill((float)r.tint, "All", new float[] {0f});
    }
  }
//---------------------------------------------------------------------------
	void PaintStrokeSpec(PDFOutputStream out, StrokeSpec ss, double opacity) throws IOException {
		out.doc.setOpacityStroke((float)opacity);
		if (ss.paint instanceof OpaqueColor.Grayscale) {
			OpaqueColor.Grayscale g = (OpaqueColor.Grayscale)ss.paint;
			out.doc.setGrayStroke((float)g.g);
		} else if (ss.paint instanceof OpaqueColor.RGB) {
			OpaqueColor.RGB rgb = (OpaqueColor.RGB)ss.paint;
			out.doc.setRGBColorStroke((float)rgb.r, (float)rgb.g, (float)rgb.b);
		} else if (ss.paint instanceof OpaqueColor.CMYK) {
			OpaqueColor.CMYK cmyk = (OpaqueColor.CMYK)ss.paint;
			out.doc.setCMYKColorStroke((float)cmyk.c, (float)cmyk.m, (float)cmyk.y, (float)cmyk.k);
		} else if (ss.paint instanceof OpaqueColor.SpotColor) {
			OpaqueColor.SpotColor spot = (OpaqueColor.SpotColor)ss.paint;
			float[] altcolor = {0f};
			if (spot.altcolor != null) {
        if (spot.altcolor instanceof OpaqueColor.Grayscale) {
          OpaqueColor.Grayscale g = (OpaqueColor.Grayscale)spot.altcolor;
          altcolor = new float[] {(float)g.g};
        } else if (spot.altcolor instanceof OpaqueColor.RGB) {
          OpaqueColor.RGB rgb = (OpaqueColor.RGB)spot.altcolor;
          altcolor = new float[] {(float)rgb.r, (float)rgb.g, (float)rgb.b};
        } else if (spot.altcolor instanceof OpaqueColor.CMYK) {
          OpaqueColor.CMYK cmyk = (OpaqueColor.CMYK)spot.altcolor;
          altcolor = new float[] {(float)cmyk.c, (float)cmyk.m, (float)cmyk.y, (float)cmyk.k};
        }
			}
			out.doc.setSpotColorStroke((float)spot.tint, spot.colorant, altcolor);
		} else if (ss.paint instanceof OpaqueColor.Registration) {
      OpaqueColor.Registration r = (OpaqueColor.Registration)ss.paint;
			out.doc.setSpotColorStroke((float)r.tint, "All", new float[] {0f});
    }

		// Width, cap and join are always written, so no earlier stroke settings carry over.
		out.println(""+PDFOutputStream.pdf_float(ss.thickness)+" w ");
		out.println(""+ss.lineCap+" J");
		out.println(""+ss.lineJoin+" j");
		// A miter limit is written only when lineJoin is 0.
		if (ss.lineJoin == 0)
			out.println(""+PDFOutputStream.pdf_float(ss.miterLimit)+" M");
		// Without a dash array, "[] 0 d" resets to a solid line so that an earlier dash does not
		// persist.
		if (ss.dashArray != null) {
			out.print("[");
			for (int i=0; i<ss.dashArray.length; i++) {
				if (i > 0) out.print(" ");
				out.print(""+PDFOutputStream.pdf_float(ss.dashArray[i]));
      		}
			out.println("] "+PDFOutputStream.pdf_float(ss.dashPhase)+" d");
    		}
		else
			out.println("[] 0 d");
  	}
//---------------------------------------------------------------------------
	 private void copyBitmapData(PDFOutputStream out) {
    // Maps compressionMethod to the filter of data that is already encoded and copies the bytes
    // unchanged; an unknown method falls back to expanding the samples.
    BitmapImage bim = (BitmapImage)image;
    switch (bim.compressionMethod) {
    case 1:
      out.println("/Filter /RunLengthDecode");
      break;
    case 2:
      out.println("/Filter /FlateDecode");
			writePredictor(out, bim, false);
      break;
    case 3:
      out.println("/Filter /DCTDecode");
      break;
    case 4:
      out.println("/Filter /CCITTFaxDecode");
      // The CCITT variants differ only in K; Columns and Rows come from the pixel size.
      out.println("/DecodeParms <</K 0 /Columns " + bim.pxWidth + " /Rows " + bim.pxHeight + ">>");
      break;
    case 5:
      out.println("/Filter /CCITTFaxDecode");
      out.println("/DecodeParms <</K 1 /Columns " + bim.pxWidth + " /Rows " + bim.pxHeight + ">>");
      break;
    case 6:
      out.println("/Filter /CCITTFaxDecode");
      out.println("/DecodeParms <</K -1 /Columns " + bim.pxWidth + " /Rows " + bim.pxHeight + ">>");
      break;
		case 7:
      out.println("/Filter /LZWDecode");
      // Here DecodeParms is opened with EarlyChange 0, writePredictor appends inside it, and the
      // dictionary is closed below; with predictor 0 it stays "<</EarlyChange 0>>".
      out.print("/DecodeParms <</EarlyChange 0");
			writePredictor(out, bim, true);
			out.println(">>");
      break;
		case 8:
      out.println("/Filter /LZWDecode");
			writePredictor(out, bim, false);
      break;
		default:
			expandBitmapData(out);
			return;
    }
    out.println("/Length " + length_id.toStringR());
    out.println(">>");
    out.println("stream");

    int soffset = out.size();
    // Compressed-stream mode, because the bytes are already encoded.
    out.startCompressedStream();

    try {
      // Errors are only logged, and the stream is still finished and measured so the object stays
      // well formed.
      bim.copyData(out.getCurrentOutputStream());
    }
    catch (IOException e) {
      out.exception("Image '" + bim.toDisplayString() + "' is not correct", e);
    }
		catch (ImageFormatException e) {
    	out.exception("Image '" + bim.toDisplayString() + "' has broken format", e);
		}

    out.finishCompressedStream();

    length = out.size() - soffset;

    out.println("endstream");
    out.println("endobj");
  }
//---------------------------------------------------------------------------
	 private void expandBitmapData(PDFOutputStream out) {
    	// Writes decoded samples, Flate-encoded only when output compression is on.
    	if (out.compression)
      	out.println("/Filter [/FlateDecode]");
    	out.println("/Length " + length_id.toStringR());
    	out.println(">>");
    	out.println("stream");

    	int soffset = out.size();
    	out.startStream();

    	try {
      	((BitmapImage)image).expandData(out.getCurrentOutputStream());
    	}
    	catch (IOException e) {
      	out.exception("Image '" + image.toDisplayString() + "' cannot be processed", e);
    	}
    	catch (ImageFormatException e) {
    		out.exception("Image '" + image.toDisplayString() + "' has unrecognizable format", e);
    	}

    	out.finishStream();

    	length = out.size() - soffset;

    	out.println("endstream");
    	out.println("endobj");
  	}
//---------------------------------------------------------------------------
	void writeSubObjects(PDFOutputStream out) {
    	// Writes the objects referenced earlier; it relies on writeTail having set length.
    	if (image == null)
      	return;
    	out.printLength(length_id, length);

    	if (cspace_id != null) {
      	// The palette bytes become the lookup stream named in the Indexed color space.
      	out.beginStream(cspace_id);
       	out.print(((BitmapImage)image).colorTable);
       	out.endStream();
    	}

		if (this.formResources != null) {
			this.formResources.write(out);
		}

		//Images in a form XObject
		Enumeration keys = this.subTrees.keys();
		// One Form XObject for each clip sub-tree, written under the id reserved while painting.
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			ImageTree it = (ImageTree)this.subTrees.get(key);
			// Marked for vector rendering so that the constructor takes the image-tree path.
			SubTreeVectorImage stvi = new SubTreeVectorImage(it);
			stvi.supportsVectorRendering = true;
			PDFImage pi = new PDFImage((IndirectObject)(this.subIds.get(key)), stvi, out);//In accordance to ids from the this.subIds
			pi.write(out);
        }

    	// Writes objects from the source PDF that copyContent recorded as pending, relying on the
    	// maps it copied back to the original.
    	if (image instanceof PDFInstance) {
      	try {
				PDFInstance pim = (PDFInstance)((PDFInstance)image).clone();
        		pim.open();

			String oldNumber = "0";
			Integer newNumber = new Integer(0);
				try {
					// Each pending entry is shifted off, its new number is looked up, its stream
					// data is fetched where needed, and it is written under the new number.
					while (!pim.pendingObjects.isEmpty()) {
						oldNumber = (String)(pim.pendingObjects.shift());
						newNumber = (Integer)(pim.converObjects.get(oldNumber));
						PDFUniversalObject puo = pim.getObject(new Integer(oldNumber));
						if (puo.objdata instanceof PDFStream) {
							puo.objdata = pim.getStream(puo);
						}
						puo.setID(newNumber);
						puo.write(out, pim);
					}
				} catch (ImageFormatException e) {
					// On a format error, the object being processed is written as the number 0 so
					// that references to it still resolve.
					out.warning(e.getMessage());
					PDFUniversalObject puo = new PDFUniversalObject(newNumber);
					puo.objdata = new PDFNumeric("0", true);
					puo.write(out, pim);
				} finally {
					// Remaining pending entries are written as empty objects, so every reserved
					// number gets an object; the clone is then closed.
					while (!pim.pendingObjects.isEmpty()) {
						oldNumber = (String)(pim.pendingObjects.shift());
						newNumber = (Integer)(pim.converObjects.get(oldNumber));
						PDFUniversalObject puo = new PDFUniversalObject(newNumber);
						puo.write(out, pim);//puo.objdata is NULL - no body/stream data
					}
					pim.close();
				}
      	} catch (IOException ioe) {
			out.exception("", ioe);
      	}
    	}
  	}

  /**
   * predictor 1 becomes /Predictor 2 and predictor 2 becomes 15. Example: predictor 2, width 640,
   * colorSpace 1, 8 bits gives "/DecodeParms <</Predictor 15 /Columns 640 /Colors 3>>".
   */
  private void writePredictor(PDFOutputStream out, BitmapImage bim, boolean paramArrayOpen) {
  	if (bim.predictor == 0)
      return;
    out.print(paramArrayOpen ? " " : "/DecodeParms <<");
  	switch (bim.predictor) {
    case 1:
      out.print("/Predictor 2"); //TIFF predictor
      break;
    case 2:
      out.print("/Predictor 15"); //PNG Optimum
      break;
    }
    // /BitsPerComponent is omitted at 8 bits.
    out.print(" /Columns " + bim.pxWidth);
    if (bim.bitsPerComponent != 8)
      out.print(" /BitsPerComponent " + bim.bitsPerComponent);
    // Colors is 3 for colorSpace 1 and 4 for 2 and 3; for other values it is omitted.
    switch (bim.colorSpace) {
    case 1:
      out.print(" /Colors 3");
      break;
    case 2:
    case 3:
      out.print(" /Colors 4");
      break;
    }
    if (!paramArrayOpen)
  	  out.println(">>");
  }

  /**
   * Writes the six matrix entries in order, followed by the cm operator.
   */
  private void printMatrix(PDFOutputStream out, double[] matrix) {
  	out.println(""+PDFOutputStream.pdf_float(matrix[0])+" "+PDFOutputStream.pdf_float(matrix[1])+" "+PDFOutputStream.pdf_float(matrix[2])+
		" "+PDFOutputStream.pdf_float(matrix[3])+" "+PDFOutputStream.pdf_float(matrix[4])+" "+PDFOutputStream.pdf_float(matrix[5])+" cm");
  }

  /**
   * Transforms the four corners of the rectangle and keeps the extremes as [minX, minY, maxX,
   * maxY].
   */
  private double[] calcBBox(double x, double y, double width, double height, double[] matrix, GraphicGroup g) {
    double[] bbox = {0,0,0,0};
    double[] newcoords = g.transformCoordinates(matrix, x, y);
	// bbox starts at zeros, so the result always contains the origin.
	if (newcoords[0] < bbox[0])
		bbox[0] = newcoords[0];
	else
	if (newcoords[0] > bbox[2])
		bbox[2] = newcoords[0];
	if (newcoords[1] < bbox[1])
		bbox[1] = newcoords[1];
	else
	if (newcoords[1] > bbox[3])
		bbox[3] = newcoords[1];
    newcoords = g.transformCoordinates(matrix, x, y + height);
	if (newcoords[0] < bbox[0])
		bbox[0] = newcoords[0];
	else
	if (newcoords[0] > bbox[2])
		bbox[2] = newcoords[0];
	if (newcoords[1] < bbox[1])
		bbox[1] = newcoords[1];
	else
	if (newcoords[1] > bbox[3])
		bbox[3] = newcoords[1];
    newcoords = g.transformCoordinates(matrix, x + width, y + height);
	if (newcoords[0] < bbox[0])
		bbox[0] = newcoords[0];
	else
	if (newcoords[0] > bbox[2])
		bbox[2] = newcoords[0];
	if (newcoords[1] < bbox[1])
		bbox[1] = newcoords[1];
	else
	if (newcoords[1] > bbox[3])
		bbox[3] = newcoords[1];
    newcoords = g.transformCoordinates(matrix, x + width, y);
	if (newcoords[0] < bbox[0])
		bbox[0] = newcoords[0];
	else
	if (newcoords[0] > bbox[2])
		bbox[2] = newcoords[0];
	if (newcoords[1] < bbox[1])
		bbox[1] = newcoords[1];
	else
	if (newcoords[1] > bbox[3])
		bbox[3] = newcoords[1];
	return bbox;
  }

	//Marked Contents func
	/**
	 * Increase Marked Content Indentificator number
	 * at Text Marked Content
	 */
	void setMarkedContentID() {
		// The first call moves the counter from -1 to 0.
		markedContentsCount++;
	}

	/**
	 * Get Marked Content Indentificator number
	 * from Text Marked Content
	 */
	int getMarkedContentID() {
		return markedContentsCount;
	}

  //Creates an internal image from a sub-tree, to be written as a separate form XObject
	class SubTreeVectorImage extends VectorImage {
        /**
         * Tree handed over by writeSubObjects; it is returned as is.
         */
        ImageTree imageTree = null;

        /**
         * Has nothing to parse, because the tree already exists.
         */
        public void parse() throws IOException, ImageFormatException {}

        public SubTreeVectorImage(ImageTree it) {
                imageTree = it;
        }

        public com.ixrivia.graphics.vector.ImageTree getImageTree() throws IOException, ImageFormatException {
                return imageTree;
        }
	}
}
