/*
 * Turns one image into a PDF XObject: a bitmap becomes an Image stream, an embedded PDF page and a
 * vector tree each become a Form stream. The constructor sorts the image and may swap a vector
 * image for its bitmap preview or a rasterized copy; under PDF/X it flags RGB, indexed RGB and PDF
 * images. writeBody reserves the length object and writes the bitmap keys, writeTail writes the
 * filter keys and the stream and measures its byte count, and writeSubObjects then writes the
 * objects that were only referenced: the length, the color table, the form resources, clipped
 * sub-forms and copied PDF objects. While the tree is painted, the recursive painter shares clip
 * mode flags, two running matrices and the tables of queued sub-forms.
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

import java.io.IOException;
import java.util.Enumeration;

/** Image object. Image object has nontrivial structure (dependencies).
  */

public class PDFImage extends PDFObject {

    /** Image to be written */
    Image image;

    /** Tree used with vector images */
    ImageTree imageTree;

    /** Reference on color space */
    IndirectObject cspace_id = null;

    /** Reference to the resource dictionary specific for this image. */
    PDFDictionary resources = null;
    /** Recource dictionary used for subvector images */
    Resources formResources   = null;

    /** Length of image data */
    int length;
    /** Reference to length */
    IndirectObject length_id;
    /** Indicates that a clip is being drawn.
     *  Actually this means that we should write W rather than S or f or whatever.
     *  When <code>true</code> other path painting operators are ignored */
    boolean clippingPending = false;
    /** If true, the clip is simple and can be done with W operator */
    boolean simpleClipping = false;
    /** Key is an XObject name, value is a subtree for a particular XObject */
    Hashtable subTrees = new Hashtable();
    /** Key is an XObject name, value is an id for a particular XObject */
    Hashtable subIds = new Hashtable();
    /** XObject name of the last paint operation */
    String lastSubobjName;

    /** This is like a current graphics transformation matrix while we
     *  are rendering vector content into an XObject */
    double[] clipMatrix = { 1,0,0,1,0,0 };
    /**
     * Transform of the groups entered so far outside clip mode. A group composes its own matrix
     * into this for its children and restores the old value when it ends; the value at a clip is
     * inverted to size that clip's sub-form.
     */
    double[] contentMatrix = { 1,0,0,1,0,0 };
    /**
     * Numbers the sub-forms made for clips that are not simple, giving names Img0, Img1 and so on.
     * Each PDFImage starts at 0 and has its own formResources, so names only need to be unique
     * within one image.
     */
    int subcount = 0;

    /** Set to false when the image fails the PDF/X color space check */
    boolean checkColorSpaceSuccess = true;

    /** starts with -1. first value is 0.
     */
    int markedContentsCount = -1;

    /**
     * Same as the four-argument constructor with pdfX false, so no color space check runs and
     * checkColorSpaceSuccess stays true.
     */
    PDFImage(IndirectObject id, Image image,PDFOutputStream doc)
    {
        this(id, image, doc, false);
    }

    /**
     * All parse failures are caught at the end, so construction never throws. On failure
     * this.image is set to null, and every write method then emits an empty object.
     */
    PDFImage(IndirectObject id, Image image,PDFOutputStream doc,boolean pdfX)
    {
        super(id);
        this.image = image;
        imageTree = null;
        try
        {
            if (this.image instanceof BitmapImage) 
            {
                if (pdfX) 
                { // Check colorspaces for PDF/X validity:
                    // Only colorSpace codes 1 and 6 fail the check. Other codes, and filters,
                    // pass.
                    BitmapImage image1 = (BitmapImage) this.image;
                    // we must check only colour spaces, others are filters...
                    if (image1.colorSpace == 1) // RGB
                    {
                        // A failed check does not stop the image from being written. It only
                        // clears checkColorSpaceSuccess and reports the reason through the
                        // document, which is left to act on the flag.
                        checkColorSpaceSuccess = false;
                        doc.error("Image '" + image.toDisplayString() + "'" + 
                        " has RGB color space that is not allowed in PDF/X; PDF/X status reverted " + "to 'none'.");
                    }
                    if (image1.colorSpace == 6) // indexed RGB
                    {
                        checkColorSpaceSuccess = false;
                        doc.error("Image '" + image.toDisplayString() + "'" + " has Indexed color space with RGB colorants that is not allowed in PDF/X; " + 
                        "PDF/X status reverted to 'none'.");
                    }
                }
            } 
            else 
            {
                // An embedded PDF page is always written as a form; it is rejected only when PDF/X
                // is on.
                if (this.image instanceof PDFInstance) 
                {
                    if (pdfX) 
                    {
                        checkColorSpaceSuccess = false;
                        doc.error("Image '" + image.toDisplayString() + "'" + " is a PDF image that is not allowed in PDF/X; PDF/X status reverted " + "to 'none'.");
                    }
                } 
                else 
                {
                    if (this.image instanceof VectorImage) 
                    {
                        // Fallbacks are tried in order: vector tree, then bitmap preview, then
                        // rasterize(300.0). Once a fallback replaces this.image, writeTail follows
                        // the replacement's type.
                        VectorImage vectorImage = (VectorImage)this.image;
                        if (vectorImage.supportsVectorRendering) 
                                imageTree = vectorImage.getImageTree();
                        else {
                            if (vectorImage.hasBitmapPreview){
                                this.image = vectorImage.getBitmapPreview();
                            } else 
                            {
                                if (vectorImage.supportsRasterizing) 
                                {
                                    this.image = vectorImage.rasterize(300.0);
                                } else 
                                    throw new PDFException("Unsupported format "
                                            +image.mimetype+" for image '"+image.toDisplayString()+"'");
                            }
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // The message uses the constructor argument image, not the field, so the display name
            // is still available after the field is nulled.
            this.image = null;
            doc.exception("Cannot parse image '" + image.toDisplayString() + "'", ex);
        }
    }

    /**
     * A failed image reports 0 by 0.
     */
    double getWidth()
    { return (image==null) ? 0 : image.width; }

    double getHeight()
    { return (image==null) ? 0 : image.height; }

    String getType()
    { return "XObject"; }

    /**
     * Writes only bitmap keys. Form keys for PDF pages and vector trees come later, in writeTail,
     * after this has run.
     */
    void writeBody(PDFOutputStream writer)
    {
      if(image==null) return;
      // The stream length is known only once the data is written. The object number is therefore
      // reserved here for every image kind, referenced from the dictionary, and filled in by
      // writeSubObjects through printLength.
      length_id = new IndirectObject(writer.lastObjectNumber++);
      if(image instanceof BitmapImage)
      {
        writer.println("/Subtype/Image");
        BitmapImage bitimage = (BitmapImage)image;

        // Sizes in pixels, not the page units that getWidth and getHeight report.
        writer.println("/Width "+bitimage.pxWidth);
        writer.println("/Height "+bitimage.pxHeight);
        String cspace_str;
        switch(bitimage.colorSpace)
        {
        case 6: // indexed RGB
          { int compcount = bitimage.colorTable.length/3;
            cspace_id = new IndirectObject(writer.lastObjectNumber++);
            writer.lastObjectNumber++;
            writer.println("/ColorSpace [/Indexed /DeviceRGB "+(compcount-1)
                           +" "+cspace_id.toStringR()+"]");
          }
        break;

        case 1: writer.println("/ColorSpace /DeviceRGB"); break;  // RGB
        case 4: writer.println("/ColorSpace /DeviceGray"); break; // gray
        case 2: // CMYK
          cspace_str = "/ColorSpace /DeviceCMYK";
          writer.println(cspace_str); break;

        // The Decode pairs reverse each of the 4 components, so a sample of 0 reads as full ink.
        // No /ColorSpace entry is written for a code not listed here.
        case 3: // inverted CMYK
          cspace_str = "/ColorSpace /DeviceCMYK";
          writer.println(cspace_str);
          writer.println("/Decode [1 0 1 0 1 0 1 0]");
          break;

        // The single pair reverses gray, so a sample of 0 is white.
        case 5: // inverted gray
          cspace_str = "/ColorSpace /DeviceGray";
          writer.println(cspace_str);
          writer.println("/Decode [1 0]");
          break;
        }
        writer.println("/BitsPerComponent "+bitimage.bitsPerComponent);
        // Color key masking: each component gets a min and max pair that are equal, so only that
        // exact value is transparent. Each entry is cut to its low 8 bits, so entries {-1, 0}
        // write [255 255 0 0].
        if(bitimage.transparentColor!=null)
        {
          writer.print("/Mask [");
          for(int i=0;i<bitimage.transparentColor.length;i++)
          { int x = bitimage.transparentColor[i]&0xFF;
            if(i>0) writer.print(" ");
            writer.print(""+x+" "+x);
          }
          writer.println("]");
        }
      }
    }

    /** Write image data */
    void writeTail(PDFOutputStream writer)
    {
      // Closes the dictionary that writeBody left open, with no stream, so the object is still
      // ended.
      if(image==null)
      { writer.println(">>\nendobj"); return; }
      if(image instanceof BitmapImage)
      {
          // Already encoded data is passed through with a matching filter; otherwise the decoded
          // samples are written.
          if(((BitmapImage)image).canCopyData) copyBitmapData(writer);
          else expandBitmapData(writer);
      }
      else if(image instanceof PDFInstance)
      {
        // The source file is opened only while its content is copied, and is closed in finally
        // even if copying throws. Errors are reported, not rethrown.
        PDFInstance copy = (PDFInstance)image;
        try
        {
          copy.open();
          try{ copyContent(writer); }
          finally{ copy.close(); }
        }
        catch(Exception ex) {
            writer.exception("Cannot copy the contents of a PDF image", ex);
        }
      } else if (image instanceof VectorImage && imageTree != null) {
        writeImageTree(writer);
      }
    }

    /** Copy content of another document trying to preserve structure.
      */
    private void copyContent(PDFOutputStream writer)
    {
      // Copies page 0 of the source document as a Form XObject, keeping its resource structure.
      writer.println("/Subtype/Form");
      PDFInstance copy = (PDFInstance)image;
      // Both maps are cleared so this copy starts with no pending objects. writeSubObjects later
      // drains pendingObjects and gives each entry the id it finds in converObjects.
      copy.converObjects.clear();
      copy.pendingObjects.clear();
      PDFDictionary dict = null;

      Object X = null;
      try
      {
         Rectangle rect = copy.getMediaBox();

         // Both scales stay 1, so the matrix below only rotates and translates the page.
         float scale_w = 1;
         float scale_h = 1;

         dict = copy.getDictionary(copy.getPage(0));
         writer.println("/BBox [" + writer.pdf_float(rect.x1) + " " +
                                       writer.pdf_float(rect.y1) + " " +
                                       writer.pdf_float(rect.x2) + " " +
                                       writer.pdf_float(rect.y2) + "]");
         // Maps the rotated media box so its corner lands at the origin. For box (10,20,110,220)
         // at angle 0 the matrix is [1 0 0 1 -10 -20].
         float[] matrix = new float[6];
         switch (copy.angle)
         {
         case 0:
           matrix[0] = scale_w;
           matrix[1] = 0;
           matrix[2] = 0;
           matrix[3] = scale_h;
           matrix[4] = -rect.x1*scale_w;
           matrix[5] = -rect.y1*scale_h;
           break;
         // x' = y - y1 and y' = x2 - x. With box (10,20,110,220), corner (10,20) goes to (0,100)
         // and (110,220) goes to (200,0), so the 100 by 200 page becomes 200 wide and 100 high.
         case 90:
           matrix[0] = 0;
           matrix[1] = -scale_w;
           matrix[2] = scale_h;
           matrix[3] = 0;
           matrix[4] = -rect.y1*scale_h;
           matrix[5] = rect.x2*scale_w;
           break;
         // x' = x2 - x and y' = y2 - y, a half turn that moves corner (x2,y2) to the origin.
         case 180:
           matrix[0] = -scale_w;
           matrix[1] = 0;
           matrix[2] = 0;
           matrix[3] = -scale_h;
           matrix[4] = rect.x2*scale_w;
           matrix[5] = rect.y2*scale_h;
           break;
         // x' = y2 - y and y' = x - x1, the quarter turn in the other direction.
         case 270:
           matrix[0] = 0;
           matrix[1] = scale_w;
           matrix[2] = -scale_h;
           matrix[3] = 0;
           matrix[4] = rect.y2*scale_h;
           matrix[5] = -rect.x1*scale_w;
           break;
         }
         writer.println("/Matrix [" + writer.pdf_float(matrix[0]) + " " +
                                       writer.pdf_float(matrix[1]) + " " +
                                       writer.pdf_float(matrix[2]) + " " +
                                       writer.pdf_float(matrix[3]) + " " +
                                       writer.pdf_float(matrix[4]) + " " +
                                       writer.pdf_float(matrix[5]) + "]");

         // A source filter is copied as is, because the content below is passed through still
         // encoded. Without one, Flate is declared only when the writer compresses.
         if(dict.dict.containsKey("/Filter"))
         {
            X = dict.dict.get("/Filter");
            writer.println("/Filter "+X.toString());
         }
         else
         {
           if(writer.compression) writer.println("/Filter /FlateDecode");
         }
         // A resources entry of the wrong type shows up as ClassCastException and is reported as a
         // broken file.
         try
         {
            resources = copy.getResources();
         } catch (ClassCastException e)
         {
            throw new PDFExternalFileException("Broken pdf file "+copy.toDisplayString());
         }

      } catch(IOException ex)
      {
        // The dictionary and object are closed with no stream; length stays 0, and writeSubObjects
        // still writes 0 for length_id.
        writer.exception("", ex);
        writer.println(">>\nendobj");
        return;
      } catch(ImageFormatException ex)
      {
        writer.exception("", ex);
        writer.println(">>\nendobj");
        return;
      }
      try
      {
        // Written inline. Objects this dictionary refers to get new ids and are written later by
        // writeSubObjects.
        writer.println("/Resources");

         resources.write(writer, copy);

         writer.println("/Length " + length_id.toStringR());
         writer.println(">>");
      } catch(IOException ex)
      {
        writer.exception("", ex);
        writer.println(">>\nendobj");
        return;
      }

      writer.println("stream");
      try {
        try
        {
          // The length is the byte count between the position before the stream starts and the
          // position after it finishes. The stream mode is picked by the same /Filter test used
          // for the dictionary.
          int pos1 = writer.size();
          if (dict.dict.containsKey("/Filter")) writer.startCompressedStream();
          else writer.startStream();
          copy.getContent(writer);
          if(dict.dict.containsKey("/Filter")) writer.finishCompressedStream();
          else writer.finishStream();

          int pos2 = writer.size();
          length = pos2-pos1;
        } catch(IOException ex) {writer.exception("", ex);}
      } catch(ImageFormatException ex) {writer.exception("", ex);}
      // Written even after a copy error, so the object stays closed.
      writer.println("endstream");
      writer.println("endobj");
    }
    /** Write vector content of the image. */
    private void writeImageTree(PDFOutputStream writer)
    {
        writer.println("/Subtype/Form");
        // Registers this PDFImage as the document's current image while its tree is painted.
        writer.doc.currentImage = this;
        // The resources dictionary gets an object number now but is written by writeSubObjects,
        // because painting may still add sub-form names to it through addImage.
        IndirectObject ids = new IndirectObject(writer.lastObjectNumber++);
        formResources = new Resources(ids);
        // The form box spans the tree extent; startX 10 and width 50 give x from 10 to 60.
        writer.println("/BBox ["+writer.pdf_float(imageTree.startX)
                       +" "+writer.pdf_float(imageTree.startY)
                       +" "+writer.pdf_float(imageTree.startX+imageTree.width)
                       +" "+writer.pdf_float(imageTree.startY+imageTree.height)+"]");
        writer.println("/Length "+length_id.toStringR());
        writer.println("/Resources "+ids.toStringR());
        if (writer.compression) writer.println("/Filter /FlateDecode");
        writer.println(">>");
        writer.println("stream");
        try{
          int pos1 = writer.size();
          writer.startStream();
          // Text in the form starts with zero character and word spacing, whatever earlier
          // document state held.
          writer.doc.setCharSpacing(0);
          writer.doc.setWordSpacing(0);
          PaintGraphicObject(writer, imageTree.root);
          writer.finishStream();
          int pos2 = writer.size();
          length = pos2-pos1;
       }catch(IOException ex){
          writer.exception("", ex);
       }

       writer.println("endstream");
       writer.println("endobj");
    }

    /**
     * Walks the tree depth first. Groups handle matrices and clips, contours write path or text
     * operators, and external images are placed through the document. Clip mode is shared through
     * clippingPending: while it is set, contours only add to the clip (W n, or 7 Tr for text) and
     * do not paint.
     */
    void PaintGraphicObject(PDFOutputStream writer, GraphicObject graphicObject) throws IOException {
        if (graphicObject instanceof GraphicGroup) {
            GraphicGroup graphicGroup = (GraphicGroup) graphicObject;
            boolean startedQ = false;
            boolean clipJustStarted = false;
            // bboxMatrix keeps the incoming transform so it can be restored after the children;
            // tmp is the transform the children will see.
            double[] bboxMatrix = contentMatrix;
            double[] tmp = contentMatrix;
            // No q is written in clip mode, because a clip set by W inside q...Q would be dropped
            // at Q. There, group matrices are folded into clipMatrix instead.
            if (!startedQ && !clippingPending && (!graphicGroup.isIdentityTransform() || graphicGroup.clippath != null)) {
                writer.println("q");
                startedQ = true;
            }
            // The group matrix is both emitted as cm and composed into tmp, so tmp tracks what the
            // page transform now is.
            if (!graphicGroup.isIdentityTransform() && !clippingPending) {
                printMatrix(writer, graphicGroup.matrix);
                tmp = graphicGroup.multipleMatrix(contentMatrix, graphicGroup.matrix);
            }
            if (graphicGroup.clippath == null || clippingPending) {
                // In clip mode, group matrices build up in clipMatrix and are written around each
                // contour instead of being left on the state.
                if (clippingPending) {
                    double[] oldClipMatrix = clipMatrix;
                    double[] tmpClipMatrix;
                    if (graphicGroup.isIdentityTransform()) {
                        tmpClipMatrix = clipMatrix;
                    } else {
                        tmpClipMatrix = graphicGroup.multipleMatrix(clipMatrix, graphicGroup.matrix);
                    }
                    // A simple clip should have at most one child; more are only reported, and
                    // painting goes on.
                    if (simpleClipping && graphicGroup.children.length() > 1) {
                        writer.error("Unexpected number of elements in the clipPath - expected zero or one, found: " +
                                graphicGroup.children.length());
                    }
                    for (Enumeration e = graphicGroup.children.elements();e.hasMoreElements();) {
                        // Reset before each child so that every sibling starts from this group's
                        // clip transform.
                        clipMatrix = tmpClipMatrix;
                        GraphicObject child = (GraphicObject) e.nextElement();
                        if (child instanceof Contour){
                            // Not simple: each contour clips its own q...Q, inside which the
                            // content sub-form is drawn with Do. Every contour draws the content
                            // once under its own clip, so the visible area is the union of the
                            // contours.
                            if (!simpleClipping) {
                                writer.println("q");
                            }
                            if (!graphicGroup.isIdentityTransform(clipMatrix)) {
                                printMatrix(writer, clipMatrix);
                            }
                            PaintGraphicObject(writer,child);
                            if (!graphicGroup.isIdentityTransform(clipMatrix)) {
                                // Undoes the contour's cm before Do, so the sub-form is drawn in
                                // the coordinates that held before that matrix.
                                printMatrix(writer, graphicGroup.reverseMatrix(clipMatrix));
                            }
                            if (!simpleClipping){
                                writer.println("/"+lastSubobjName+" Do");
                                writer.println("Q");
                            }
                            continue;
                        }else if (child instanceof GraphicGroup) {
                            PaintGraphicObject(writer,child);
                            continue;
                        }else {
                            // Anything that is neither a contour nor a group is skipped inside a
                            // clip path.
                            writer.warning("Unexpected element in the clipPath: "+child.getClass()+" skipping...");
                        }
                    }
                    clipMatrix = oldClipMatrix;
                } else {
                    for (Enumeration e = graphicGroup.children.elements();e.hasMoreElements();) {
                        // Each child starts from this group's transform; contentMatrix is put back
                        // after the loop so the caller sees it unchanged.
                        contentMatrix = tmp;
                        GraphicObject child = (GraphicObject) e.nextElement();
                        PaintGraphicObject(writer,child);
                    }
                    contentMatrix = bboxMatrix;
                }
            } else {
                // This branch is reached only when clip mode is off, so clipJustStarted becomes
                // true here and clip mode ends when this group ends.
                clipJustStarted = !clippingPending;
                clippingPending = true;
                GraphicGroup clip = graphicGroup.clippath;
                simpleClipping = clip.isSimple();

                // The content is this group with its clip and matrix removed: the matrix was
                // already written with cm above, and the clip is painted on its own below. Only
                // the clone's fields are replaced.
                GraphicGroup content = (GraphicGroup) graphicGroup.clone();
                content.clippath = null;
                content.matrix = new double[]{1, 0, 0, 1, 0, 0};

                // For a clip that is not simple, the content becomes its own Form XObject. Its
                // name is listed in formResources, and its tree and reserved id are queued in
                // subTrees and subIds for writeSubObjects to write.
                if (!simpleClipping) {
                    IndirectObject ids = new IndirectObject(writer.lastObjectNumber++);
                    lastSubobjName = "Img"+subcount;
                    formResources.addImage("/" + lastSubobjName + " " + ids.toStringR());

                    // The sub-form box is this image's extent mapped by the inverse of the
                    // transform at this point, so it covers the whole outer box in the group's own
                    // coordinates.
                    double[] box = calcBBox(imageTree.startX, imageTree.startY, imageTree.width, imageTree.height, content.reverseMatrix(tmp), content);
                    ImageTree subtree = new ImageTree(box[0], box[1], box[2] - box[0], box[3] - box[1]);
                    subtree.root = content;
                    subTrees.put(lastSubobjName, subtree);
                    subIds.put(lastSubobjName,ids);
                    subcount++;
                }

                // Painted in clip mode, so its contours emit W n. In the case that is not simple,
                // they also draw the queued sub-form with Do.
                PaintGraphicObject(writer, clip);

                // Simple clip: clip mode is turned off and the content is painted right after,
                // under the clip still in force inside this group's q...Q.
                if (simpleClipping) {
                    clippingPending = false;
                    contentMatrix = tmp;
                    PaintGraphicObject(writer, content);
                    contentMatrix = bboxMatrix;
                }

            }
            if (clipJustStarted) {
                clippingPending = false;
            }
            // Q drops this group's cm and clip together.
            if (startedQ) {
                writer.println("Q");
            }
        } else if (graphicObject instanceof Contour) {
            Contour path = (Contour) graphicObject;
            boolean fill = (path.fill != null);
            // A stroke with no paint counts as no stroke.
            boolean stroke = (path.stroke != null) && (path.stroke.paint != null);

            // With nothing to paint, a contour is still written in clip mode, because its outline
            // forms the clip.
            if (!fill && !stroke && !clippingPending) {
                return;
            }
            if (fill) {
                PaintFillSpec(writer, path.fill, path.fillOpacity);
            }
            if (stroke) {
                PaintStrokeSpec(writer, path.stroke, path.strokeOpacity);
            }


            if (path instanceof Path) {
                Enumeration e = ((Path) path).subs.elements();
                while (e.hasMoreElements()) {
                    PaintSubpath(writer, (Subpath) e.nextElement());
                }
                // The path becomes the clip. clipRule 0 gives nonzero W, anything else even-odd
                // W*, and n ends the path without painting it.
                if (clippingPending) {
                    writer.println((path.clipRule == 0) ? "W" : "W*");
                    writer.println("n");
                    return;
                }
                if (fill && stroke) {
                    // With a stroke opacity other than 1, the fill and the stroke are painted as
                    // two separate path objects, and the path is written a second time for S.
                    // Otherwise a single B paints both.
                    if (path.strokeOpacity != 1.0) {
                        writer.println((path.fillRule == 0) ? "f" : "f*");
                        e = ((Path) path).subs.elements();
                        while (e.hasMoreElements()) {
                            PaintSubpath(writer, (Subpath) e.nextElement());
                        }
                        writer.println("S");
                    } else {
                        writer.println((path.fillRule == 0) ? "B" : "B*");
                    }
                } else if (fill) {
                    writer.println((path.fillRule == 0) ? "f" : "f*");
                } else if (stroke) {
                    writer.println("S");
                }
            } else if (path instanceof Text) {
                Text text = (Text) path;
                writer.startText();
                writer.doc.setFontSize((float) text.font.size);
                writer.doc.setHorzScale((float) text.font.stretch);
                writer.doc.u28.selectFont(text.font.family, text.font.weight, text.font.style, text.font.variant);
                // Text render mode 7 adds the glyph outlines to the clip without painting them.
                if (clippingPending) {
                    writer.println("7 Tr");
                } else if (fill && stroke) {
                    // The same text is drawn twice at the same position: first filled (mode 0),
                    // then in a new text object stroked (mode 1).
                    if (path.strokeOpacity != 1.0) {
                        writer.println("0 Tr");//fill
                        writer.doc.setTextPos((float) text.x, (float) text.y);
                        writer.doc.u28.processText(new String(text.value));
                        writer.endText();
                        writer.startText();
                        writer.println("1 Tr");//stroke
                    } else {
                        writer.println("2 Tr"); //fillstroke
                    }
                } else if (stroke) {
                    writer.println("1 Tr");
                } else if (fill) {
                    writer.println("0 Tr");
                }
                writer.doc.setTextPos((float) text.x, (float) text.y);
                writer.doc.u28.processText(new String(text.value));
                writer.endText();
            }
        } else if (graphicObject instanceof ExternalImage){
            ExternalImage image = (ExternalImage)graphicObject;
            // The nested image is handed to the document to be placed in the current content.
            writer.doc.placeImage(image.image);
        }
    }

    /**
     * Writes m for the start point, then l for each line and c for each curve; other segment types
     * are skipped. Start (0,0) with a line to (10,0) gives "0 0 m" then "10 0 l", plus h if the
     * subpath is closed.
     */
    void PaintSubpath(PDFOutputStream writer, Subpath sub) throws IOException {
        writer.println("" + writer.pdf_float(sub.startX) + " " + writer.pdf_float(sub.startY) + " m");
        for (Enumeration e = sub.segs.elements(); e.hasMoreElements();) {
            Subpath.Segment segment = (Subpath.Segment) e.nextElement();
            if (segment instanceof Subpath.Line) {
                Subpath.Line line = (Subpath.Line) segment;
                writer.println("" + writer.pdf_float(line.xend) + " " + writer.pdf_float(line.yend) + " l");
            } else if (segment instanceof Subpath.Curve) {
                Subpath.Curve curve = (Subpath.Curve) segment;
                writer.println("" +
                        writer.pdf_float(curve.cpx1) + " " +
                        writer.pdf_float(curve.cpy1) + " " +
                        writer.pdf_float(curve.cpx2) + " " +
                        writer.pdf_float(curve.cpy2) + " " +
                        writer.pdf_float(curve.xend) + " " +
                        writer.pdf_float(curve.yend) + " c");
            }
        }

        if (sub.closed) {
            writer.println("h");
        }
    }

    /**
     * Set the appropriate operators for painting the areas inside the contour
     * @param writer writer that writes operator to the pdf-file
     * @param fillType - fill type
     * @param opacity opacity of fill
     * @throws java.io.IOException in case of broken writer
     **/
    void PaintFillSpec(PDFOutputStream writer, PaintSpec fillType, double opacity) throws IOException {
        // Opacity is set before the color for every fill, so a fill never keeps the opacity of an
        // earlier contour.
        writer.doc.setOpacityFill((float) opacity);
        if (fillType instanceof OpaqueColor.Grayscale) {
            // Grayscale
            OpaqueColor.Grayscale gray = (OpaqueColor.Grayscale) fillType;
            writer.doc.setGrayFill((float) gray.g);
        } else if (fillType instanceof OpaqueColor.RGB) {
            // RGB
            OpaqueColor.RGB rgb = (OpaqueColor.RGB) fillType;
            writer.doc.setRGBColorFill((float) rgb.r, (float) rgb.g, (float) rgb.b);
        } else if (fillType instanceof OpaqueColor.CMYK) {
            // CMYK
            OpaqueColor.CMYK cmyk = (OpaqueColor.CMYK) fillType;
            writer.doc.setCMYKColorFill((float) cmyk.c, (float) cmyk.m, (float) cmyk.y, (float) cmyk.k);
        } else if (fillType instanceof OpaqueColor.SpotColor) {
            // SpotColor
            OpaqueColor.SpotColor spot = (OpaqueColor.SpotColor) fillType;
            // If the alternate color is none of the three known types, a single component of 0 is
            // used.
            float[] alt = {0};
            if (spot.altcolor instanceof OpaqueColor.Grayscale) {
                OpaqueColor.Grayscale altcolor = (OpaqueColor.Grayscale) spot.altcolor;
                alt = new float[] {(float) altcolor.g };
            } else if (spot.altcolor instanceof OpaqueColor.RGB) {
                OpaqueColor.RGB altcolor = (OpaqueColor.RGB) spot.altcolor;
                alt = new float[] {(float) altcolor.r, (float) altcolor.g, (float) altcolor.b};
            } else if (spot.altcolor instanceof OpaqueColor.CMYK) {
                OpaqueColor.CMYK altcolor = (OpaqueColor.CMYK) spot.altcolor;
                alt = new float[] {(float) altcolor.c, (float) altcolor.m, (float) altcolor.y, (float) altcolor.k};
            }
            writer.doc.setSpotColorFill((float) spot.tint, spot.colorant, alt);
        } else if (fillType instanceof OpaqueColor.Registration) {
            // Registration
            OpaqueColor.Registration registration = (OpaqueColor.Registration) fillType;
            float[] alt = {0};
            // Registration is written as a spot color on the colorant All, the PDF separation name
            // for every colorant, using the given tint.
            writer.doc.setSpotColorFill((float) registration.tint, "All" , alt);
        }
    }
    /**
     * Set the appropriate operators for painting the outline of the contour
     * @param writer writer that writes operator to the pdf-file
     * @param specStroke - stroke specification
     * @param opacity opacity of stroke
     * @throws java.io.IOException in case of broken out
     **/
    void PaintStrokeSpec(PDFOutputStream writer, StrokeSpec specStroke, double opacity) throws IOException {
        // Unlike the fill, every stroke setting below is always written, so nothing carries over
        // from an earlier contour.
        writer.doc.setOpacityStroke((float) opacity);
        if ((specStroke.paint instanceof OpaqueColor.Grayscale)) {
            // Grayscale
            OpaqueColor.Grayscale paint = (OpaqueColor.Grayscale) specStroke.paint;
            writer.doc.setGrayStroke((float) paint.g);
        } else if ((specStroke.paint instanceof OpaqueColor.RGB)) {
            // RGB
            OpaqueColor.RGB rgb = (OpaqueColor.RGB) specStroke.paint;
            writer.doc.setRGBColorStroke((float) rgb.r, (float) rgb.g, (float) rgb.b);
        } else if ((specStroke.paint instanceof OpaqueColor.CMYK)) {
            // CMYK
            OpaqueColor.CMYK cmyk = (OpaqueColor.CMYK) specStroke.paint;
            writer.doc.setCMYKColorStroke((float) cmyk.c, (float) cmyk.m, (float) cmyk.y, (float) cmyk.k);
        } else if ((specStroke.paint instanceof OpaqueColor.SpotColor)) {
            // SpotColor
            OpaqueColor.SpotColor spot = (OpaqueColor.SpotColor) specStroke.paint;
            float[] alt = {0};
            if (spot.altcolor instanceof OpaqueColor.Grayscale) {
                OpaqueColor.Grayscale altcolor = (OpaqueColor.Grayscale) spot.altcolor;
                alt = new float[] {(float) altcolor.g };
            } else if (spot.altcolor instanceof OpaqueColor.RGB) {
                OpaqueColor.RGB altcolor = (OpaqueColor.RGB) spot.altcolor;
                alt = new float[] {(float) altcolor.r, (float) altcolor.g, (float) altcolor.b};
            } else if (spot.altcolor instanceof OpaqueColor.CMYK) {
                OpaqueColor.CMYK altcolor = (OpaqueColor.CMYK) spot.altcolor;
                alt = new float[] {(float) altcolor.c, (float) altcolor.m, (float) altcolor.y, (float) altcolor.k};
            }

            writer.doc.setSpotColorStroke( (float) spot.tint, spot.colorant, alt);
        } else if ((specStroke.paint instanceof OpaqueColor.Registration)) {
            // Registration
            OpaqueColor.Registration registration = (OpaqueColor.Registration) specStroke.paint;
            float[] alt = {0};
            writer.doc.setSpotColorStroke((float) registration.tint, "All", alt);
        }

        writer.println("" + writer.pdf_float(specStroke.thickness) + " w ");
        writer.println((specStroke.lineCap) + " J");
        writer.println((specStroke.lineJoin) + " j");
        // A miter limit only matters for miter joins, which lineJoin 0 selects.
        if (specStroke.lineJoin == 0) {
            writer.println(writer.pdf_float(specStroke.miterLimit) + " M");
        }
        // dashArray {3, 2} with phase 0 writes "[3 2] 0 d". null writes "[] 0 d", a solid line
        // that also resets any dash set before.
        if (specStroke.dashArray != null) {
            writer.print("[");
            for (int i = 0; i < specStroke.dashArray.length; i++) {
                if (i > 0) {
                    writer.print(" ");
                }
                writer.print("" + writer.pdf_float(specStroke.dashArray[i]));
            }
            writer.println("] " + writer.pdf_float(specStroke.dashPhase) + " d");
        } else {
            writer.println("[] 0 d");
        }
    }


    /** Copy data from encoded image stream (possibly, add filters) */
    private void copyBitmapData(PDFOutputStream writer)
    {
      // The encoded bytes are passed through as they are, so the filter keys must match
      // compressionMethod exactly.
      BitmapImage bitmap = (BitmapImage)image;
      switch(bitmap.compressionMethod)
      {
      case 2: // Flate
          writer.println("/Filter /FlateDecode");
          writePredictor(writer,bitmap,false);
          break;
      // The /DecodeParms dictionary is opened here so EarlyChange 0 and any predictor keys share
      // it; writePredictor is told to append and leaves it open, and it is closed on the next
      // line.
      case 7: // LZW with EarlyChange 0
          writer.println("/Filter /LZWDecode");
          writer.print("/DecodeParms <</EarlyChange 0");
          writePredictor(writer,bitmap,true);
          writer.println(">>");
          break;
      case 8: // LZW
          writer.println("/Filter /LZWDecode");
          writePredictor(writer,bitmap,false);
          break;
      case 3: // JPEG
          writer.println("/Filter /DCTDecode");break;
      // CCITT K 0 is pure one-dimensional coding, K 1 mixed, and K -1 group 4. Columns and Rows
      // are the pixel sizes.
      case 4: // CCITT 1D
          writer.println("/Filter /CCITTFaxDecode");
          writer.println("/DecodeParms <</K 0 /Columns "+bitmap.pxWidth+" /Rows "+bitmap.pxHeight+">>");
          break;
      case 5: // CCITT 2D
          writer.println("/Filter /CCITTFaxDecode");
          writer.println("/DecodeParms <</K 1 /Columns "+bitmap.pxWidth+" /Rows "+bitmap.pxHeight+">>");
          break;
      case 6: // CCITT group 4
          writer.println("/Filter /CCITTFaxDecode");
          writer.println("/DecodeParms <</K -1 /Columns "+bitmap.pxWidth+" /Rows "+bitmap.pxHeight+">>");
          break;
      case 1: // run length
          writer.println("/Filter /RunLengthDecode");
          break;
      // An unknown method falls back to writing decoded data. The return keeps this method from
      // writing a second /Length and stream.
      default:
          expandBitmapData(writer);return;
      }

      writer.println("/Length "+length_id.toStringR());
      writer.println(">>");
      writer.println("stream");
      // The length counts only bytes written between the start and the finish of the stream.
      int pos1 = writer.size();
      writer.startCompressedStream();

      try{
          bitmap.copyData(writer.getCurrentOutputStream());
      } catch(IOException ex){
          // Copy errors are reported, and the stream and object are still closed below.
          writer.exception("Image '"+image.toDisplayString()+"' is not correct", ex);
      }
      catch(ImageFormatException ex){
          writer.exception("Image '"+image.toDisplayString()+"' has broken format", ex);
      }

      writer.finishCompressedStream();
      int pos2 = writer.size();
      length = pos2-pos1;
      writer.println("endstream");
      writer.println("endobj");
    }
    /** unknown format case */
    private void expandBitmapData(PDFOutputStream writer)
    {
      // Decoded samples are written, with Flate declared only when the writer compresses.
      if(writer.compression) writer.println("/Filter [/FlateDecode]");
      writer.println("/Length "+length_id.toStringR());
      writer.println(">>");
      writer.println("stream");
      int pos1 = writer.size();
      writer.startStream();
      try{
          ((BitmapImage)image).expandData(writer.getCurrentOutputStream());
      }
      catch(IOException ex){
          writer.exception("Image '"+image.toDisplayString()+"' cannot be processed", ex);
      }
      catch(ImageFormatException ex){
          writer.exception("Image '"+image.toDisplayString()+"' has unrecognizable format", ex);
      }
      writer.finishStream();
      int pos2 = writer.size();
      length = pos2-pos1;
      writer.println("endstream");
      writer.println("endobj");
    }

    /**
     * Must run after writeTail, because the measured length and the sub-forms and copied objects
     * queued during writing are only known then.
     */
    void writeSubObjects(PDFOutputStream writer)
    {
      if(this.image==null) return;
      writer.printLength(length_id, length);
      if(cspace_id!=null)
      { writer.beginStream(cspace_id);
        // The raw palette bytes fill the object number reserved in writeBody for the indexed color
        // space.
        writer.print(((BitmapImage)image).colorTable);
        writer.endStream();
      }
      if(formResources!=null)
      { formResources.write(writer);
      }
      // Each queued clip sub-form is written as its own PDFImage under the id already named in
      // formResources.
      for(Enumeration e=subTrees.keys(); e.hasMoreElements();) {
          String key = (String)e.nextElement();
          ImageTree tree = (ImageTree)subTrees.get(key);
          VectorImage vectorImage = new SubTreeVectorImage(tree);
          // Set so the new PDFImage's constructor takes the vector tree path instead of a preview
          // or rasterizing.
          vectorImage.supportsVectorRendering = true;
          PDFImage imageXObject = new PDFImage((IndirectObject)subIds.get(key), vectorImage, writer);
          imageXObject.write(writer);
      }

      PDFUniversalObject obj;
      if(this.image instanceof PDFInstance)
      {
        try{
            PDFInstance copy = (PDFInstance)image;
            copy.open();
            String  objid_str = "0";
            Integer objid_int = new Integer(0);
            try{
              // The queue is checked again on each pass, so entries added while writing are also
              // handled. Each old id is written under the new id that converObjects gives it.
              while(!copy.pendingObjects.isEmpty())
              {
                objid_str = (String)copy.pendingObjects.shift();
                objid_int = (Integer)copy.converObjects.get(objid_str);

                obj = copy.getObject(new Integer(objid_str));


                // Stream objects get their data loaded before they are written.
                if(obj.objdata instanceof PDFStream)
                {
                  obj.objdata = copy.getStream(obj);
                }
                obj.setID(objid_int);
                obj.write(writer, copy);
              }
            }catch(ImageFormatException imageException){

               // The object that failed is still written, as the number 0, so its reserved id
               // exists; the loop then stops, and the finally block writes empty objects for the
               // rest.
               writer.warning(imageException.getMessage());
               obj = new PDFUniversalObject(objid_int); // preventing error flow
               obj.objdata  = new PDFNumeric("0", true);// this means instance is skipped
               obj.write(writer, copy);
            }
            finally
            {
              // write placeholders for objects that were not copied
              while(!copy.pendingObjects.isEmpty())
              { objid_str = (String)copy.pendingObjects.shift();
                objid_int = (Integer)copy.converObjects.get(objid_str);
                obj = new PDFUniversalObject(objid_int);
                obj.write(writer, copy);
              }
              copy.close();
            }
        }catch(IOException ex)
        {writer.exception("", ex);}
      }
    }

    private void writePredictor(PDFOutputStream writer, BitmapImage bitmap, boolean concat)
    {
      // Predictor 0 means none, and no keys are written.
      if(bitmap.predictor==0) return;
      // With concat, keys are appended to a /DecodeParms dictionary the caller already opened, and
      // it is left open; otherwise this method opens and closes its own.
      writer.print(concat ? " " : "/DecodeParms <<");
      switch(bitmap.predictor)
      {
      // TIFF prediction maps to Predictor 2; PNG maps to 15, which lets each row pick its own PNG
      // filter.
      case 1: writer.print("/Predictor 2"); break;  // TIFF
      case 2: writer.print("/Predictor 15"); break; // PNG
      }
      writer.print(" /Columns "+bitmap.pxWidth);
      // 8 bits is the default, so it is only written when different.
      if(bitmap.bitsPerComponent!=8) writer.print(" /BitsPerComponent "+bitmap.bitsPerComponent);
      // Colors defaults to 1, so only RGB (3) and the two CMYK codes (4) are written. An RGB 8-bit
      // PNG-predicted image 100 pixels wide gives "/DecodeParms <</Predictor 15 /Columns 100
      // /Colors 3>>".
      switch(bitmap.colorSpace)
      {
       case 6: break;
       case 1: writer.print(" /Colors 3"); break;
       case 3:
       case 2: writer.print(" /Colors 4"); break;
       case 5: break;
      }
      if(!concat) writer.println(">>");
    }

     /** print out matrix */
    private void printMatrix(PDFOutputStream writer, double[] matrix) {
        // cm multiplies this matrix onto the current transform; it does not replace it.
        writer.println("" + writer.pdf_float(matrix[0]) + " " +
                            writer.pdf_float(matrix[1]) + " " +
                            writer.pdf_float(matrix[2]) + " " +
                            writer.pdf_float(matrix[3]) + " " +
                            writer.pdf_float(matrix[4]) + " " +
                            writer.pdf_float(matrix[5]) + " cm");
    }
    /** Calculate bounding box. */
    private double[] calcBBox(double startX, double startY, double width, double height, double[] matrix, GraphicGroup group) {
       // Returns {minX, minY, maxX, maxY} over the four mapped corners. The box starts at zeros,
       // so it always holds the origin: corners at (10,10) and (60,60) give {0,0,60,60}.
       double[]bbox = {0,0,0,0};
       double[] coord = group.transformCoordinates(matrix,startX,startY);
       if (coord[0] < bbox[0]) bbox[0] = coord[0]; else if (coord[0] > bbox[2]) bbox[2] = coord[0];
       if (coord[1] < bbox[1]) bbox[1] = coord[1]; else if (coord[1] > bbox[3]) bbox[3] = coord[1];

       coord = group.transformCoordinates(matrix,startX,startY+height);
       if (coord[0] < bbox[0]) bbox[0] = coord[0]; else if (coord[0] > bbox[2]) bbox[2] = coord[0];
       if (coord[1] < bbox[1]) bbox[1] = coord[1]; else if (coord[1] > bbox[3]) bbox[3] = coord[1];

       coord = group.transformCoordinates(matrix,startX+width,startY+height);
       if (coord[0] < bbox[0]) bbox[0] = coord[0]; else if (coord[0] > bbox[2]) bbox[2] = coord[0];
       if (coord[1] < bbox[1]) bbox[1] = coord[1]; else if (coord[1] > bbox[3]) bbox[3] = coord[1];

       coord = group.transformCoordinates(matrix,startX+width,startY);
       if (coord[0] < bbox[0]) bbox[0] = coord[0]; else if (coord[0] > bbox[2]) bbox[2] = coord[0];
       if (coord[1] < bbox[1]) bbox[1] = coord[1]; else if (coord[1] > bbox[3]) bbox[3] = coord[1];

       return bbox;
    }

    /**
     * Counts from -1, so the first call makes the id 0.
     */
    void setMarkedContentID(){
       markedContentsCount++;
    }
    /**
     * Returns -1 until setMarkedContentID is first called.
     */
    int getMarkedContentID(){
       return markedContentsCount;
    }

    /**
     * Wraps a tree that is already built so a clip's content can go through PDFImage like any
     * vector image. parse does nothing, since there is nothing to read.
     */
    class SubTreeVectorImage extends VectorImage {
        ImageTree imageTree=null;

        public SubTreeVectorImage(ImageTree tree){
            imageTree = tree;
        }
        public ImageTree getImageTree() throws IOException, ImageFormatException{
            return imageTree;
        }
        public void parse() throws IOException, ImageFormatException {}
    }

}
