/*
 * Converts one Image into a PDF XObject: bitmaps become /Image streams, pages of other PDF files
 * and vector drawings become /Form streams. The constructor sorts the image by kind, swaps
 * unsupported vector images for a bitmap, and under PDF/X clears checkColorSpaceSuccess for
 * disallowed colour spaces. Writing needs three calls in order: writeBody sets length_id and
 * writes dictionary entries, writeTail ends the dictionary and writes and measures the stream, and
 * writeSubObjects writes the measured length and the indirect objects the stream refers to. For
 * vector images PaintGraphicObject walks the graphic tree recursively, sharing the clipping flags
 * and accumulated matrices held in fields, and queues complex clipped sub-trees in subTrees/subIds
 * to be written later as separate PDFImage forms.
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
 * The PDFImage class represents the image object.
 * It also checks images used in PDF/X documents. 
 * 
 */
public class PDFImage extends PDFObject {
    /**
    * Image which identifies the current image object.
    */
    Image image;
    /**
     * Set only when the vector image supports vector rendering; a non-null tree is what makes
     * writeTail call writeImageTree.
     */
    ImageTree imageTree;
    
    /**
     * Byte count of the stream data, taken as the difference of output.size() before and after the
     * stream; writeSubObjects writes it into the object reserved as length_id.
     */
    int length;
    /**
     * length_id is reserved in writeBody for every non-null image; cspace_id is set only for the
     * indexed colour space (code 6), whose palette stream writeSubObjects writes.
     */
    IndirectObject length_id, cspace_id = null;
    /**
     * Resource dictionary of the source page, read in copyContent and written into the form
     * dictionary relative to the opened source file.
     */
    PDFDictionary resources = null;
    /**
     * Resources of the vector form; painting adds sub-form entries to it, and writeSubObjects
     * writes it under the object number given in writeImageTree.
     */
    Resources formResources = null;
    /**
     * True while a clip path is being painted, so contours end with W/W* and n instead of a paint
     * operator, and text uses render mode 7.
     */
    boolean clippingPending = false;
    /**
     * Result of clippath.isSimple() for the clip being handled: when true the clip is set inline
     * and the content follows in the same stream; when false the content goes into a separate form
     * drawn with Do inside q/Q.
     */
    boolean simpleClipping = false;
    /**
     * Both tables are keyed by the same generated name ("Img0", "Img1", ...): subTrees holds the
     * clipped ImageTree, subIds its reserved object number.
     */
    Hashtable subTrees = new Hashtable();
    Hashtable subIds = new Hashtable();
    /**
     * Name of the most recent complex-clip sub-form; the Do emitted while painting the clip path
     * refers to this name, so it must be set before the clip path is painted.
     */
    String lastSubobjName;
    /**
     * clipMatrix accumulates group transforms inside a clip path and contentMatrix those of
     * ordinary content; both start as the identity and are restored after each group.
     */
    double[] clipMatrix = {1, 0, 0, 1, 0, 0};
    double[] contentMatrix = {1, 0, 0, 1, 0, 0};
    /**
     * Counter that makes sub-form names unique: the first complex clip is Img0, the next Img1.
     */
    int subcount = 0;
    /*
    * Special flag for bitmap images processing.
    * 
    * If 'true', colorspace that was used in bitmap image was valid according to PDF/X, 
    * and no special actions are required in moment of creating the document.
    * 
    * If 'false', used colorspace wasn't valid according to PDF/X, and document's conformance
    * level was changes to "none" mode.
    */
    boolean checkColorSpaceSuccess = true;
    /**
     * Starts at -1 so that the first setMarkedContentID call makes the ID 0.
     */
    int markedContentsCount = -1;
    
    /**
    * Construct PDf image object using image identifier and image.
    * @param id IndirectObject which is identifier for this image.
    * @param image which will be in pdf document.
    * @param output PDFOutputStream that is used for logging messages.
    */
    PDFImage(IndirectObject id, Image image, PDFOutputStream output) {
        // Passes pdfX as false, so no PDF/X checks run for images built this way (sub-forms in
        // writeSubObjects included).
        this(id, image, output, false);
    }
    
    /**
    * Construct PDf image object using image identifier and image.
    * @param id IndirectObject which is identifier for this image.
    * @param image which will be in pdf document.
    * @param output PDFOutputStream that is used for logging messages.
    * @param pdfX indicates if PDFX is enabled.
    */
    PDFImage(IndirectObject id, Image image, PDFOutputStream output, boolean pdfX) {
        // The image is kept as given; below it may be replaced by a bitmap or set to null, and
        // every later method branches on its final type.
        super(id);
        this.image = image;
        this.imageTree = null;
        
        try {
            if (image instanceof BitmapImage) {
                if (pdfX) { //PDFX is active, check colorspace validity
                    BitmapImage bimage = (BitmapImage) this.image;
                    // Code 1 is the value writeBody writes as /DeviceRGB; code 6 below is the one
                    // written as /Indexed over /DeviceRGB.
                    if (bimage.colorSpace == 1) {
                        //wrong colorspace is used, report error and revert to 'None' 
                        checkColorSpaceSuccess = false;
                        output.error("Image '" + image.toDisplayString() + 
                                "' has RGB color space that is not allowed in " + 
                        "PDF/X; PDF/X status reverted to 'none'.");
                    }
                    if (bimage.colorSpace == 6) {
                        //wrong colorspace is used, report error and revert to 'None' 
                        checkColorSpaceSuccess = false;
                        output.error("Image '" + image.toDisplayString() + 
                                "' has Indexed color space with RGB colorants that is not " + 
                        "allowed in PDF/X; PDF/X status reverted to 'none'.");
                    }
                }
            } else if (image instanceof PDFInstance) {
                // Pages of other PDF files are refused under PDF/X whatever they contain, but the
                // image is still kept and written.
                if (pdfX) { //PDFX is active, PDF image is not allowed
                    checkColorSpaceSuccess = false;
                    output.error("Image '" + image.toDisplayString() + 
                            "' is a PDF image that is not allowed in " +
                    "PDF/X; PDF/X status reverted to 'none'.");
                }
            } else if (image instanceof VectorImage) {
                VectorImage vimage = (VectorImage)image;
                // Preference order: native vector tree, then the stored bitmap preview, then
                // rasterizing with argument 300, otherwise a PDFException; after either bitmap
                // replacement later methods treat the image as a BitmapImage.
                if (vimage.supportsVectorRendering) {
                    imageTree = vimage.getImageTree();
                } else if (vimage.hasBitmapPreview) {
                    this.image = vimage.getBitmapPreview();
                } else if (vimage.supportsRasterizing) {
                    this.image = vimage.rasterize(300); // ! constant
                } else {
                    throw new PDFException("Unsupported format " + image.mimetype + " for image '" + image.toDisplayString() + "'");
                }
            }   
        } catch (Exception e) {
            // Any failure, including the PDFException above, nulls the image: writeBody then
            // writes nothing, writeTail only closes the dictionary, writeSubObjects returns at
            // once and the size getters return 0.
            this.image = null;
            output.exception("Cannot parse image '" + image.toDisplayString() + "'", e);
        }
    }
    
    
    /**
    * Calculates the width of image.
    * @return width of image, or 0 if image is null.
    */
    double getWidth() {
        // Reports the Image's own width field, not the pixel count used in the dictionary.
        return (image==null) ? 0.0 : image.width;
    }
    
    
    /**
    * Calculates the height of image.
    * @return height of image, or 0 if image is null.
    */
    double getHeight() {
        return (image==null) ? 0.0 : image.height;
    }
    
    
    /**
    * Gets the type of image object.
    * @return string which identifies type of this object.
    */
    String getType() {
        // Every kind is an XObject; the /Subtype line, written later, tells bitmaps and forms
        // apart.
        return "XObject";
    }
    
    
    /**
    * Writes the body of the image object to the PDF stream.
    * Constructs main ditionary and writes corresponding code to the body.
    * @param output PDFOutputStream where code will be written.
    * @see #writeTail
    * @see #writeSubObjects
    */
    void writeBody(PDFOutputStream output) {
        
        
        // :todo: colors in indexed bitmaps
        if (image == null)
            return;
        
        // Reserves an object number for /Length because the stream size is only known after
        // writeTail; writeSubObjects later writes length into this object.
        length_id = new IndirectObject(output.lastObjectNumber++);
        
        
        // Only bitmaps get their entries here; PDF and vector images write /Subtype/Form and the
        // rest in writeTail.
        if (image instanceof BitmapImage) {
            output.println("/Subtype/Image");
            BitmapImage bimage = (BitmapImage)image;
            output.println("/Width " + bimage.pxWidth); 
            output.println("/Height " + bimage.pxHeight);
            
            
            switch (bimage.colorSpace) {
                case 1 :
                    output.println("/ColorSpace /DeviceRGB");
                    break;
                case 2 :
                    output.println("/ColorSpace /DeviceCMYK");
                    break;
                case 3 :
                    output.println("/ColorSpace /DeviceCMYK");
                    // Code 3 is CMYK with every one of the four components inverted by mapping 1
                    // to 0.
                    output.println("/Decode [1 0 1 0 1 0 1 0]");
                    break;
                case 4 :
                    output.println("/ColorSpace /DeviceGray");
                    break;
                case 5 :
                    output.println("/ColorSpace /DeviceGray");
                    // Code 5 is grayscale inverted by the same Decode mapping.
                    output.println("/Decode [1 0]");
                    break;
                case 6 :
                    // The palette holds 3 bytes per entry, so a 768-byte table gives 256 entries
                    // and a hival of 255.
                    int cnt = bimage.colorTable.length / 3;
                    cspace_id = new IndirectObject(output.lastObjectNumber++);
                    // Advances the counter a second time, so the indexed colour space uses two
                    // object numbers.
                    output.lastObjectNumber++;
                    output.println("/ColorSpace [/Indexed /DeviceRGB " 
                    + (cnt-1) + " " + cspace_id.toStringR() + "]");
                    break;
            }
            
            output.println("/BitsPerComponent " + bimage.bitsPerComponent);
            
            // Writes a colour-key mask with each component as an equal min/max pair, so only that
            // exact colour is masked.
            if (bimage.transparentColor != null) {
                // :todo: support transparency in new portable way
                output.print("/Mask [");
                for (int i = 0; i < bimage.transparentColor.length; i++) {
                    if (i>0)
                        output.print(" ");
                    // Masking with 0xFF reads the byte as unsigned; for an RGB key of bytes 255,
                    // 0, 0 the line becomes "/Mask [255 255 0 0 0 0]".
                    int comp = bimage.transparentColor[i] & 0xFF;
                    output.print(comp+" "+comp);
                }
                output.println("]");
            }
            
            
        }
        
        
    }
    
    
    /**
    * Writes the 'tail' of the dictionary to PDF stream.
    * Main goal is to define the correct finish  for the dictionary.
    * Different kind of image objects may write different information there.
    * @param output PDFOutputStream where code will be written.
    * @see #writeBody
    */
    void writeTail(PDFOutputStream output) {
        // :todo: JPEG, PDF, EPS, WMF/EMF...
        if (image == null)
            output.println(">>\nendobj");
        else if (image instanceof BitmapImage) {
            // canCopyData chooses between passing the encoded data through with a matching filter
            // and writing decoded samples.
            BitmapImage bimage = (BitmapImage)image;
            if (bimage.canCopyData)
                copyBitmapData(output);
            else
                expandBitmapData(output);
        } else if (image instanceof PDFInstance) {
            try {
                // Errors here are logged and end the object's output without being rethrown.
                copyContent(output);
            } catch (Exception e) {
                output.exception("Cannot copy the contents of a PDF image", e);
            }
        } else if (image instanceof VectorImage) {
            // Construct the stream content
            if (this.imageTree != null)
                writeImageTree(output);
        }
    }
    
    
    /**
     * Wraps the first page of another PDF as a form XObject. It works on a clone with empty
     * conversion tables, so only objects referenced while writing this page are recorded, and in
     * the finally block the tables go back onto the original image for writeSubObjects to emit.
     */
    private void copyContent(PDFOutputStream output) {
        try {
            output.println("/Subtype/Form");
            
            
            PDFInstance copy = (PDFInstance)((PDFInstance)image).clone();
            copy.converObjects.clear();
            copy.pendingObjects.clear();
            
            try {
                // Open and close are paired through the finally block below, which also runs after
                // the early returns.
                copy.open();
                
                Rectangle cmb = null;
                PDFDictionary page = null;
                try {
                    // The media box serves both as /BBox and as the origin for the rotation
                    // matrix.
                    cmb = copy.getMediaBox();
                    
                    page = copy.getDictionary(copy.getPage(0));
                    
                    
                    // :todo: crop/art/trimbox in the future
                    Rectangle bb = cmb, mb = cmb;
                    
                    output.println("/BBox [" 
                    +PDFOutputStream.pdf_float(bb.x1) + " " 
                    +PDFOutputStream.pdf_float(bb.y1) + " " 
                    +PDFOutputStream.pdf_float(bb.x2) + " " 
                    +PDFOutputStream.pdf_float(bb.y2) + "]");
                    
                    
                    // compute /Matrix
                    //Build transform matrix
                    float s = 1;
                    
                    // Undoes the page rotation and moves the media box corner to 0,0: for angle 0
                    // and a box starting at (10,20) the matrix is [1 0 0 1 -10 -20]; for 90 a
                    // point maps to (y - y1, x2 - x).
                    float[] m = new float[6];
                    
                    
                    
                    // emit /Matrix
                    switch (copy.angle) {
                        case 0:
                            m[0] = s; m[1] = 0; m[2] = 0; m[3] = s;
                            m[4] = -mb.x1 * s; m[5] = -mb.y1 * s;
                            break;
                        case 90:
                            m[0] = 0; m[1] = -s; m[2] = s; m[3] = 0;
                            m[4] = -mb.y1 * s; m[5] = mb.x2 * s;
                            break;
                        case 180:
                            m[0] = -s; m[1] = 0; m[2] = 0; m[3] = -s;
                            m[4] = mb.x2 * s; m[5] = mb.y2 * s;
                            break;
                        case 270:
                            m[0] = 0; m[1] = s; m[2] = -s; m[3] = 0;
                            m[4] = mb.y2 * s; m[5] = -mb.x1 * s;
                            break;
                    }
                    output.println("/Matrix [" 
                    +PDFOutputStream.pdf_float(m[0]) + " " 
                    +PDFOutputStream.pdf_float(m[1]) + " " 
                    +PDFOutputStream.pdf_float(m[2]) + " " 
                    +PDFOutputStream.pdf_float(m[3]) + " " 
                    +PDFOutputStream.pdf_float(m[4]) + " " 
                    +PDFOutputStream.pdf_float(m[5]) + "]");
                    
                    // process Filter
                    if (page.dict.containsKey("/Filter")) 
                        output.println("/Filter " + page.dict.get("/Filter").toString());
                    else if (output.compression) 
                        output.println("/Filter /FlateDecode");
                    
                    // process Resources
                    
                    
                    try {
                        // A ClassCastException here means the resource entry does not have the
                        // expected type, and it is reported as a broken file.
                        resources = copy.getResources();
                    } catch (ClassCastException e) {
                        throw new PDFExternalFileException("Broken pdf file " + copy.toDisplayString());
                    }
                    
                    
                    
                } catch (IOException e) {
                    // :todo: revise this error handling
                    output.exception("", e);
                    // On failure the dictionary is closed with no stream body and the method
                    // returns early.
                    output.println(">>\nendobj");
                    return;
                } catch (ImageFormatException e) {
                    // :todo: revise this error handling
                    output.exception("", e);
                    output.println(">>\nendobj");
                    return;
                }
                
                try {
                    output.println("/Resources");
                    // The resources are written relative to the opened copy, so any references
                    // they make are resolved in that file.
                    resources.write(output, copy);
                    
                    // process Length
                    // :todo: take in account /Filter
                    output.println("/Length " + length_id.toStringR()); 
                    
                    output.println(">>");
                } catch (IOException e) {
                    // :todo: revise this error handling
                    output.exception("", e);
                    output.println(">>\nendobj");
                    return;
                }
                
                
                output.println("stream");
                try {
                    try {
                        int start = output.size();
                        // The same page /Filter test as above picks startCompressedStream or
                        // startStream, so the stream handling matches the filter line written into
                        // the dictionary.
                        boolean compress = page.dict.containsKey("/Filter");
                        if (compress)
                            output.startCompressedStream();
                        else
                            output.startStream();
                        
                        copy.getContent(output);
                        
                        if (compress)
                            output.finishCompressedStream();
                        else
                            output.finishStream();
                        
                        // Measured from after "stream" to after the data, and written later by
                        // writeSubObjects into the length_id object.
                        length = output.size() - start;
                    } catch (IOException e) {
                        // :todo: revise this error handling
                        output.exception("", e);
                    }
                } catch (ImageFormatException e) {
                    // :todo: revise this error handling
                    output.exception("", e);
                }
                
                output.println("endstream");
                output.println("endobj");
                
            }
            finally {
                copy.close();
                
                // Clones of the copy's tables replace the original image's tables, so the queue of
                // referenced objects survives closing the copy.
                synchronized (copy) {
                    
                    ((PDFInstance)image).converObjects = (Hashtable)copy.converObjects.clone();
                    ((PDFInstance)image).pendingObjects = (List)copy.pendingObjects.clone();
                }
            }
        } catch (IOException e) {
            output.exception("", e);
        }
    }
    
    
    /**
    * Writes a complex vector image to the document.
    * @param output PDFOutputStream into which image will be written.
    */
    private void writeImageTree(PDFOutputStream output) {
        // The form's content is produced by walking the graphic tree; doc.currentImage points to
        // this object while painting.
        output.println("/Subtype/Form");
        output.doc.currentImage = this;
        
        // The resources object number is reserved before painting because complex clips add
        // sub-form entries to formResources during the walk; its contents are written in
        // writeSubObjects.
        IndirectObject inresourcesref = new IndirectObject(output.lastObjectNumber++);
        
        this.formResources = new Resources(inresourcesref);
        
        
        // The box spans the tree origin plus its size: a tree starting at (10,20) sized 100 by 50
        // gives [10 20 110 70].
        output.println("/BBox [" 
        +PDFOutputStream.pdf_float(imageTree.startX) + " " 
        +PDFOutputStream.pdf_float(imageTree.startY) + " " 
        +PDFOutputStream.pdf_float(imageTree.startX + imageTree.width) + " " 
        +PDFOutputStream.pdf_float(imageTree.startY + imageTree.height) + "]");
        
        // Refers to the object reserved in writeBody; the measured value is filled in by
        // writeSubObjects.
        output.println("/Length " + length_id.toStringR()); 
        output.println("/Resources " + inresourcesref.toStringR());
        if (output.compression)
            output.println("/Filter /FlateDecode");
        output.println(">>");
        
        
        
        
        output.println("stream");
        try {
            int start = output.size();
            output.startStream();
            // reset default char and word spacing for each form
            output.doc.setCharSpacing(0);
            output.doc.setWordSpacing(0);
            
            // Painting starts at the root with clippingPending false and both matrices at their
            // current values.
            PaintGraphicObject(output, imageTree.root);
            
            output.finishStream();
            length = output.size() - start;
        } catch (IOException e) {
            output.exception("", e);
        }
        output.println("endstream");
        output.println("endobj");
        
    }
    
    /**
    * Writes the single graphic object to the pdf file.
    * The method is called by the writeImageTree() for each graphic object inside the tree.
    * @param output PDFOutputStream where graphic object will be written.
    * @throws IOException if trouble
    * @see #writeImageTree(PDFOutputStream) 
    */
    void PaintGraphicObject(PDFOutputStream output, GraphicObject obj) throws IOException {
        // Groups save the graphics state when they transform or clip; contours become path or text
        // operators; external images go to doc.placeImage. Recursion shares clippingPending,
        // simpleClipping, the matrices and lastSubobjName, so each group restores what it changes
        // before returning.
        boolean gStateOnTop = false;
        boolean localClippingPending = false;
        double[] oldPath = contentMatrix;
        double[] clipPath = contentMatrix;
        
        if (obj instanceof GraphicGroup) {
            GraphicGroup grp = (GraphicGroup)obj;
            
            // Inside a clip path no q is written, since a Q there would also throw away the clip
            // just set.
            if (!gStateOnTop && !clippingPending && (!grp.isIdentityTransform() || grp.clippath != null)) {
                output.println("q");
                gStateOnTop = true;
            }

            if (!grp.isIdentityTransform() && !clippingPending)  {
                printMatrix(output, grp.matrix);

                // clipPath becomes the product of the inherited content transform and this group's
                // matrix, the group's full transform, handed to the children and used for sub-form
                // bounds.
                clipPath = grp.multipleMatrix(contentMatrix, grp.matrix);
            }
            
            
            if (grp.clippath != null && !clippingPending) {                
                // Both flags are set: the local one marks this call as the clip's owner, so only
                // this call clears clippingPending at the end.
                localClippingPending = true;
                clippingPending = true;

                GraphicGroup clippath = grp.clippath;
                
                simpleClipping = clippath.isSimple();

                // The copy keeps the children but drops the clip and uses the identity matrix,
                // because this group's transform has already been written with cm above.
                GraphicGroup grpCopy = (GraphicGroup)grp.clone();
                grpCopy.clippath = null;
                grpCopy.matrix = new double[] {1, 0, 0, 1, 0, 0};
                
                if (!simpleClipping) {
                    // complex clipping: the clipped content goes to a separate form XObject
                    IndirectObject clipId = new IndirectObject(output.lastObjectNumber++);
                    lastSubobjName = "Img"+subcount;
                    formResources.addImage("/" + lastSubobjName + " " + clipId.toStringR());

                    // Maps the tree's rectangle through the inverse of the accumulated transform,
                    // so the sub-form box is in the group's own coordinates.
                    double[] bbox = calcBBox(imageTree.startX, imageTree.startY,
                            imageTree.width, imageTree.height, grpCopy.reverseMatrix(clipPath), grpCopy);

                    // Turns the corner coordinates into width and height, which ImageTree takes
                    // after the origin.
                    bbox[2] = bbox[2] - bbox[0];
                    bbox[3] = bbox[3] - bbox[1];

                    // The sub-tree is only queued here; writeSubObjects later writes it as its own
                    // PDFImage under clipId.
                    ImageTree it = new ImageTree(bbox[0], bbox[1], bbox[2], bbox[3]);
                    it.root = grpCopy;
                    subTrees.put(lastSubobjName, it);
                    subIds.put(lastSubobjName, clipId);
                    
                    subcount++;
                }
                
                // Painted with clippingPending set, so contours in the clip path set the clip
                // (and, when complex, draw the sub-form with Do) instead of painting.
                PaintGraphicObject(output, clippath);
                
                if (simpleClipping) {
                    clippingPending = false;
                    
                    // Content of a simple clip is painted right after the inline W n, using the
                    // group's accumulated transform so nested clips compute correct bounds.
                    contentMatrix = clipPath;
                    PaintGraphicObject(output, grpCopy);
                    contentMatrix = oldPath;
                }
            } else {
                if (clippingPending) {
                    double[] oldMatrix = clipMatrix;
                    double[] matpath = clipMatrix;
                    
                    
                    if (!grp.isIdentityTransform()) {
                        // Inside a clip path the transforms of nested groups accumulate in
                        // clipMatrix, separate from contentMatrix.
                        matpath = grp.multipleMatrix(clipMatrix, grp.matrix);
                    }
                    
                    // XXX restrict to one element or use union
                    
                    if (simpleClipping && grp.children.length() > 1)
                        output.error("Unexpected number of elements in the clipPath - " +
                                "expected zero or one, found: " + grp.children.length());

                    for (Enumeration e = grp.children.elements(); e.hasMoreElements(); ) {
                        // Each child starts from the same accumulated matrix, whatever the
                        // previous child's recursion left.
                        clipMatrix = matpath;
                        GraphicObject clipg = (GraphicObject)e.nextElement();
                        
                        if (clipg instanceof Contour) {                               
                            
                            if (!simpleClipping)
                                output.println("q");
                            
                            if (!grp.isIdentityTransform(clipMatrix)) {
                                // The transform is written before the contour and undone with the
                                // inverse afterwards, so the clip set by W keeps the transform
                                // while later content does not.
                                printMatrix(output, clipMatrix);
                            }
                            
                            PaintGraphicObject(output, clipg);
                            if (!grp.isIdentityTransform(clipMatrix))
                                printMatrix(output, grp.reverseMatrix(clipMatrix));
                            
                            
                            
                            if (!simpleClipping) {
                                // For a complex clip each contour is bracketed by q/Q, so the
                                // sub-form drawn by Do is clipped by that contour alone and the
                                // clip ends at Q.
                                output.println("/" + lastSubobjName + " Do");
                                output.println("Q");
                            }
                            
                        } else if (clipg instanceof GraphicGroup) {
                            PaintGraphicObject(output, clipg);
                        } else {
                            // Only contours and groups can take part in a clip path; other objects
                            // are skipped with a warning.
                            output.warning("Unexpected element in the clipPath: " +
                                    clipg.getClass() + " skipping...");
                        }
                    }
                    clipMatrix = oldMatrix;
                } else {
                    for (Enumeration e = grp.children.elements(); e.hasMoreElements(); ) {
                        // Each child starts from this group's accumulated transform, and after the
                        // loop the inherited value comes back.
                        contentMatrix = clipPath;
                        PaintGraphicObject(output, (GraphicObject)e.nextElement());
                    }
                    contentMatrix = oldPath;
                }
            }

            if (localClippingPending)
                clippingPending = false;

            if (gStateOnTop)
                output.println("Q");
            
        } else if (obj instanceof Contour) {
            Contour cpath = (Contour)obj;
            // A stroke counts only when it has a paint, so a StrokeSpec with no paint leaves the
            // outline undrawn.
            boolean isFill = cpath.fill != null;
            boolean isStroke = cpath.stroke != null && cpath.stroke.paint != null;
            
            // A contour with nothing to paint is skipped unless it is part of a clip path, where
            // its geometry is needed for W.
            if (!isFill && !isStroke && !clippingPending)
                return;
            
            // Colours are set even while clipping, since the painted flags are tested before
            // clippingPending.
            if (isFill)
                PaintFillSpec(output, cpath.fill, cpath.fillOpacity);
            
            if (isStroke)
                PaintStrokeSpec(output, cpath.stroke, cpath.strokeOpacity);
            
            
            
            if (cpath instanceof Path) {
                Path ppath = (Path)cpath;
                
                for (Enumeration e2 = ppath.subs.elements(); e2.hasMoreElements(); ) {
                    Subpath sub = (Subpath)e2.nextElement();
                    PaintSubpath(output, sub);
                }

                if (clippingPending) {
                    // clipRule 0 gives nonzero winding (W), any other value even-odd (W*); n then
                    // ends the path without painting.
                    output.println((cpath.clipRule == 0) ? "W": "W*");
                    output.println("n");
                } else {
                    if (isFill && isStroke) {
                        // With a stroke opacity other than 1, the fill and the stroke are separate
                        // operations: the path is filled, written again and then stroked;
                        // otherwise one B or B* does both.
                        if (cpath.strokeOpacity != 1) {
                            output.println((cpath.fillRule == 0) ? "f": "f*");
                            for (Enumeration e2 = ppath.subs.elements(); e2.hasMoreElements(); ) {
                                Subpath sub = (Subpath)e2.nextElement();
                                PaintSubpath(output, sub);
                            }

                            output.println("S");
                        } else
                            output.println((cpath.fillRule == 0) ? "B": "B*");
                    } else if (isFill)
                        output.println((cpath.fillRule == 0) ? "f": "f*");
                    else if (isStroke)
                        output.println("S");
                }
            } else if (cpath instanceof Text) {
                
                Text otext = (Text)cpath;
                output.startText();          
                // Font size and horizontal scale are set on the document before the font is chosen
                // for this text object.
                output.doc.setFontSize((float)otext.font.size);
                output.doc.setHorzScale((float)otext.font.stretch);
                // :todo: reasonable angle for text
                output.doc.u28.selectFont(otext.font.family,
                        otext.font.weight, otext.font.style, otext.font.variant);
                
                
                if (clippingPending)
                    output.println("7 Tr");
                
                else {
                    if (isFill && isStroke) {
                        if (cpath.strokeOpacity != 1) {
                            // With a partial stroke opacity the text is written twice in separate
                            // text objects, first filled (mode 0), then stroked (mode 1) by the
                            // common code below; otherwise mode 2 fills and strokes at once.
                            output.println("0 Tr");
                            
                            output.doc.setTextPos((float)otext.x, (float)otext.y);
                            output.doc.u28.processText(new String(otext.value));
                            
                            output.endText();
                            output.startText();
                            
                            output.println("1 Tr");
                        } else
                            output.println("2 Tr");
                    } else if (isStroke)
                        output.println("1 Tr");
                    else if (isFill)
                        output.println("0 Tr");
                }
                
                
                // Position and text are written after the render mode so the mode applies to these
                // glyphs.
                output.doc.setTextPos((float)otext.x, (float)otext.y);
                output.doc.u28.processText(new String(otext.value));
                
                output.endText();
            }
            
        } else if (obj instanceof ExternalImage) {
            ExternalImage img = (ExternalImage)obj;
            
            // Embedded images are handed to the document's own placement code instead of being
            // drawn here.
            output.doc.placeImage(img.image);
        }
        
    }
    

    
    /**
    * Writes a Subpath object in a form of PDF 'operators' to the PDF file. 
    * @param output PDFOutputStream where subpath will be written.
    * @param subpath Subpath object which will be written.
    * @throws IOException if trouble
    * @see #writeImageTree(PDFOutputStream) 
    */
    void PaintSubpath(PDFOutputStream output, Subpath subpath) throws IOException {
        // Writes m for the start point, l for each line, c for each cubic curve with its two
        // control points, and h when the subpath is closed; other segment types produce no output.
        output.println("" + PDFOutputStream.pdf_float(subpath.startX) + " " + 
                PDFOutputStream.pdf_float(subpath.startY) + " m");
        
        for (Enumeration e2 = subpath.segs.elements(); e2.hasMoreElements(); ) {
            Subpath.Segment seg = (Subpath.Segment)e2.nextElement();
            
            if (seg instanceof Subpath.Line) {
                seg = (Subpath.Line)seg;
                output.println("" + PDFOutputStream.pdf_float(((Subpath.Line)seg).xend) + " " + 
                        PDFOutputStream.pdf_float(((Subpath.Line)seg).yend) + " l");
                
            } else if (seg instanceof Subpath.Curve) {
                seg = (Subpath.Curve)seg;
                output.println("" + PDFOutputStream.pdf_float(((Subpath.Curve)seg).cpx1) + " " + 
                        PDFOutputStream.pdf_float(((Subpath.Curve)seg).cpy1) + " " + 
                        PDFOutputStream.pdf_float(((Subpath.Curve)seg).cpx2) + " " + 
                        PDFOutputStream.pdf_float(((Subpath.Curve)seg).cpy2) + " " + 
                        PDFOutputStream.pdf_float(((Subpath.Curve)seg).xend) + " " + 
                        PDFOutputStream.pdf_float(((Subpath.Curve)seg).yend) + " c");
            }
        }
        
        if (subpath.closed)
            output.println("h");
        
    }
    
    /**
    * Writes a fill paint spec to the PDF file.
    * @param output PDFOutputStream where subpath will be written.
    * @param paint PaintSpec object which will be written.
    * @param opacity which will be used for this fill paint.
    * @throws IOException if trouble
    * @see #writeImageTree(PDFOutputStream) 
    */
    void PaintFillSpec(PDFOutputStream output, PaintSpec paint, double opacity) throws IOException {
        // Opacity is set first for every paint type; a paint of none of the types below changes
        // only the opacity.
        output.doc.setOpacityFill((float)opacity);
        
        if (paint instanceof OpaqueColor.Grayscale) {
            OpaqueColor.Grayscale gray = (OpaqueColor.Grayscale)paint;
            output.doc.setGrayFill((float)gray.g);
        } else if (paint instanceof OpaqueColor.RGB) {
            OpaqueColor.RGB rgb = (OpaqueColor.RGB)paint;
            output.doc.setRGBColorFill((float)rgb.r, (float)rgb.g,
                    (float)rgb.b);
        } else if (paint instanceof OpaqueColor.CMYK) {
            OpaqueColor.CMYK cmyk = (OpaqueColor.CMYK)paint;
            output.doc.setCMYKColorFill((float)cmyk.c,
                    (float)cmyk.m, (float)cmyk.y, 
                    (float)cmyk.k);
        } else if (paint instanceof OpaqueColor.SpotColor) {
            OpaqueColor.SpotColor spot = (OpaqueColor.SpotColor)paint;
            // The alternate colour defaults to a single 0 component and is replaced by the gray,
            // RGB or CMYK components of the spot's altcolor when it is one of those types.
            float[] alt = { 0 };
            if (spot.altcolor != null) {
                if (spot.altcolor instanceof OpaqueColor.Grayscale) {
                    OpaqueColor.Grayscale gray = (OpaqueColor.Grayscale)spot.altcolor;
                    alt = new float[] { (float)gray.g };
                } else if (spot.altcolor instanceof OpaqueColor.RGB) {
                    OpaqueColor.RGB rgb = (OpaqueColor.RGB)spot.altcolor;
                    alt = new float[] { (float)rgb.r, (float)rgb.g, (float)rgb.b };
                } else if (spot.altcolor instanceof OpaqueColor.CMYK) {
                    OpaqueColor.CMYK cmyk = (OpaqueColor.CMYK)spot.altcolor;
                    alt = new float[] { (float)cmyk.c, (float)cmyk.m, (float)cmyk.y, (float)cmyk.k };
                }
            }
            output.doc.setSpotColorFill((float)spot.tint, spot.colorant, alt);
        } else if (paint instanceof OpaqueColor.Registration) {
            OpaqueColor.Registration registration = (OpaqueColor.Registration)paint;
            // Registration colour is written as a spot colour named All, which in PDF paints on
            // every separation, with a single-component alternate of 0.
            output.doc.setSpotColorFill((float)registration.tint, "All", new float[] { 0 });
        } 
    }
    

    
    /**
    * Writes a stroke paint spec to the PDF file.
    * @param output PDFOutputStream where subpath will be written.
    * @param spec StrokeSpec object which will be written.
    * @param opacity which will be used for this stroke paint.
    * @throws IOException if trouble
    * @see #writeImageTree(PDFOutputStream) 
    */
    void PaintStrokeSpec(PDFOutputStream output, StrokeSpec spec, double opacity) throws IOException {
        
        // Same colour handling as the fill version, applied to the stroke operators.
        output.doc.setOpacityStroke((float)opacity);
        
        if (spec.paint instanceof OpaqueColor.Grayscale) {
            OpaqueColor.Grayscale gray = (OpaqueColor.Grayscale)spec.paint;
            output.doc.setGrayStroke((float)gray.g);
        } else if (spec.paint instanceof OpaqueColor.RGB) {
            OpaqueColor.RGB rgb = (OpaqueColor.RGB)spec.paint;
            output.doc.setRGBColorStroke((float)rgb.r, (float)rgb.g,
                    (float)rgb.b);
        } else if (spec.paint instanceof OpaqueColor.CMYK) {
            OpaqueColor.CMYK cmyk = (OpaqueColor.CMYK)spec.paint;
            output.doc.setCMYKColorStroke((float)cmyk.c,
                    (float)cmyk.m, (float)cmyk.y, 
                    (float)cmyk.k);
        } else if (spec.paint instanceof OpaqueColor.SpotColor) {
            OpaqueColor.SpotColor spot = (OpaqueColor.SpotColor)spec.paint;
            float[] alt = { 0 };
            if (spot.altcolor != null) {
                if (spot.altcolor instanceof OpaqueColor.Grayscale) {
                    OpaqueColor.Grayscale gray = (OpaqueColor.Grayscale)spot.altcolor;
                    alt = new float[] { (float)gray.g };
                } else if (spot.altcolor instanceof OpaqueColor.RGB) {
                    OpaqueColor.RGB rgb = (OpaqueColor.RGB)spot.altcolor;
                    alt = new float[] { (float)rgb.r, (float)rgb.g, (float)rgb.b };
                } else if (spot.altcolor instanceof OpaqueColor.CMYK) {
                    OpaqueColor.CMYK cmyk = (OpaqueColor.CMYK)spot.altcolor;
                    alt = new float[] { (float)cmyk.c, (float)cmyk.m, (float)cmyk.y, (float)cmyk.k };
                }
            }
            output.doc.setSpotColorStroke((float)spot.tint, spot.colorant, alt);
        } else if (spec.paint instanceof OpaqueColor.Registration) {
            OpaqueColor.Registration registration = (OpaqueColor.Registration)spec.paint;
            output.doc.setSpotColorStroke((float)registration.tint, "All", new float[] { 0 });
        } 
        
        
        // Width, cap and join are written for every stroke; the miter limit only for join 0, the
        // miter join in PDF.
        output.println("" + PDFOutputStream.pdf_float(spec.thickness) + " w ");
        output.println("" + spec.lineCap + " J");
        output.println("" + spec.lineJoin + " j");
        if (spec.lineJoin == 0)
            output.println("" + PDFOutputStream.pdf_float(spec.miterLimit) + " M");
        
        // A dash array [3, 2] with phase 0 becomes "[3 2] 0 d"; a null array writes "[] 0 d", a
        // solid line.
        if (spec.dashArray != null) {
            output.print("[");
            for (int i = 0; i < spec.dashArray.length; i++) {
                if (i>0)
                    output.print(" ");
                
                output.print("" + PDFOutputStream.pdf_float(spec.dashArray[i]));
                
            }
            
            output.println("] " + PDFOutputStream.pdf_float(spec.dashPhase) + " d");
        } else
            output.println("[] 0 d");
        
    }
    
    /**
     * Passes the encoded bitmap data through unchanged, declaring the matching PDF filter for each
     * compressionMethod code; codes without a filter fall back to writing decoded samples.
     */
    private void copyBitmapData(PDFOutputStream output) {
        
        BitmapImage bimage = (BitmapImage)image;
        switch (bimage.compressionMethod) {
            case 1:
                output.println("/Filter /RunLengthDecode");
                break;
            case 2:
                output.println("/Filter /FlateDecode");
                writePredictor(output, bimage, false);
                break;
            case 3:
                output.println("/Filter /DCTDecode");
                break;
            case 4:
                output.println("/Filter /CCITTFaxDecode");
                // CCITT K 0 means Group 3 one-dimensional coding, K 1 (below) Group 3
                // two-dimensional, and K -1 Group 4.
                output.println("/DecodeParms <</K 0 /Columns " + bimage.pxWidth + " /Rows " + bimage.pxHeight + ">>");
                break;
            case 5:
                output.println("/Filter /CCITTFaxDecode");
                output.println("/DecodeParms <</K 1 /Columns " + bimage.pxWidth + " /Rows " + bimage.pxHeight + ">>");
                break;
            case 6:
                output.println("/Filter /CCITTFaxDecode");
                output.println("/DecodeParms <</K -1 /Columns " + bimage.pxWidth + " /Rows " + bimage.pxHeight + ">>");
                break;
            case 7:
                output.println("/Filter /LZWDecode");
                // LZW with EarlyChange 0 opens its own DecodeParms, so writePredictor is told to
                // append inside it instead of opening a new one.
                output.print("/DecodeParms <</EarlyChange 0");
                writePredictor(output, bimage, true);
                output.println(">>");
                break;
            case 8:
                output.println("/Filter /LZWDecode");
                writePredictor(output, bimage, false);
                break;
            default :
                expandBitmapData(output);
                // Returns right away because expandBitmapData writes its own Length, stream and
                // endobj.
                return;
                
        }
        output.println("/Length " + length_id.toStringR());
        output.println(">>");
        output.println("stream");
        int start = output.size();
        // The already encoded data is written through startCompressedStream, unlike
        // expandBitmapData which uses startStream.
        output.startCompressedStream();
        try {
            bimage.copyData(output.getCurrentOutputStream());
        } catch (IOException e) {
            output.exception("Image '" + bimage.toDisplayString() + "' is not correct", e);
        } catch (ImageFormatException e) {
            output.exception("Image '" + bimage.toDisplayString() + "' has broken format", e);
        }
        output.finishCompressedStream();
        // A read error is logged but the stream is still closed and measured, so the object stays
        // complete.
        length = output.size() - start;
        output.println("endstream");
        output.println("endobj");
    }
    
    /**
     * Writes the decoded samples, declaring Flate only when output compression is on.
     */
    private void expandBitmapData(PDFOutputStream output) {
        if (output.compression)
            output.println("/Filter [/FlateDecode]");

        output.println("/Length " + length_id.toStringR());
        output.println(">>");
        output.println("stream");
        
        int start = output.size();
        output.startStream();
        try {
            ((BitmapImage)image).expandData(output.getCurrentOutputStream());
        } catch (IOException e) {
            output.exception("Image '" + ((BitmapImage)image).toDisplayString() + "' cannot be processed", e);
        } catch (ImageFormatException e) {
            output.exception("Image '" + ((BitmapImage)image).toDisplayString() + "' has unrecognizable format", e);
        }
        output.finishStream();
        length = output.size() - start;
        
        output.println("endstream");
        output.println("endobj");
    }

    
    /**
    * Writes sub-objects of the image to PDF stream.
    * @param output PDFOutputStream where code will be written.
    * @see #writeBody
    * @see #writeTail
    */
    void writeSubObjects(PDFOutputStream output) {
        
        // Nothing was written for a null image, so there is no length or sub-object to add.
        if (image == null)
            return;
 
        
        // Must run after writeTail, which sets length.
        output.printLength(length_id, length);
        
        // :todo: dct, ccitt, jbig2, etc. resources and predictors
        if (cspace_id != null) {
            // The raw palette bytes become the indexed colour space's lookup stream, under the
            // number given in writeBody.
            output.beginStream(cspace_id);
            output.print(((BitmapImage)image).colorTable);
            output.endStream();
        }
        
        if (formResources != null) {
            formResources.write(output);
        }
        
        for (Enumeration e = subTrees.keys(); e.hasMoreElements(); ) {
            String name = (String)e.nextElement();
            ImageTree it = (ImageTree)subTrees.get(name);
            // Each queued clipped sub-tree goes back through the constructor's vector branch as a
            // new PDFImage under its reserved id; any complex clips inside it are queued and
            // written by that new object.
            VectorImage vimage = new SubTreeVectorImage(it);
            vimage.supportsVectorRendering = true;
            PDFImage img = new PDFImage((IndirectObject)subIds.get(name), vimage, output);
            img.write(output);
        }

        // emit objects picked from other PDF files
        if (image instanceof PDFInstance) {
            try {
                // A fresh clone is opened to read the objects the page referred to; the tables
                // copied back in copyContent give the queue of source object numbers and their new
                // ids.
                PDFInstance copy = (PDFInstance)((PDFInstance)image).clone();
                copy.open();

                String number = "0";
                Integer cur = new Integer(0);
                try {
                    // The loop runs until the queue is empty, so entries added while writing an
                    // object are handled too; each object gets its new number via converObjects
                    // before being written.
                    while (!copy.pendingObjects.isEmpty()) {
                        number = (String)copy.pendingObjects.shift();
                        // cur is set before the object is read, so on a format error the
                        // placeholder below gets the id of the failing object.
                        cur = (Integer)copy.converObjects.get(number);

                        PDFUniversalObject o = copy.getObject(new Integer(number));
                        // Stream objects are loaded in full with getStream before writing.
                        if (o.objdata instanceof PDFStream)
                            o.objdata = copy.getStream(o);

                        o.setID(cur);

                        o.write(output, copy);
                    }
                } catch (ImageFormatException e) {
                    output.warning(e.getMessage());
                    PDFUniversalObject o = new PDFUniversalObject(cur);
                    
                    // The failing object is replaced by the number 0 so references to its id still
                    // resolve.
                    o.objdata = new PDFNumeric("0", true);
                    o.write(output, copy);
                } finally {
                    // Write null objects for the remaining pending references
                    while (!copy.pendingObjects.isEmpty()) {
                        number = (String)copy.pendingObjects.shift();
                        cur = (Integer)copy.converObjects.get(number);

                        // These placeholders are written with no data set, and copy is closed once
                        // the queue is drained.
                        PDFUniversalObject o = new PDFUniversalObject(cur);
                        
                        o.write(output, copy);
                    }
                    copy.close();
                }
            } catch (IOException e) {
                output.exception("", e);
            }
        }
        
    }
    
    /**
     * Appends predictor parameters for the Flate and LZW filters; opens its own DecodeParms unless
     * the caller already has, and closes only the one it opened.
     */
    private void writePredictor(PDFOutputStream output, BitmapImage bimage, boolean decodeParms) {
        
        if (bimage.predictor == 0)
            return;
        
        output.print((decodeParms) ?  " " : "/DecodeParms <<");
        
        // Predictor code 1 is the TIFF predictor (2) and code 2 the PNG optimum predictor (15);
        // code 2, 100 pixels wide, 8-bit RGB gives "/DecodeParms <</Predictor 15 /Columns 100
        // /Colors 3>>".
        switch (bimage.predictor) {
            case 1:
                output.print("/Predictor 2");
                break;
            case 2:
                output.print("/Predictor 15");
                break;
        }
        
        output.print(" /Columns " + bimage.pxWidth);
        
        // 8 bits is the default, so it is written only when different.
        if (bimage.bitsPerComponent != 8)
            output.print(" /BitsPerComponent " + bimage.bitsPerComponent);
        
        // colors
        switch(bimage.colorSpace) {
            // Colour code 1 has 3 components, codes 2 and 3 have 4; other codes leave /Colors at
            // its default of 1.
            case 1:
                output.print(" /Colors 3");
                break;
            case 2:
            case 3:
                output.print(" /Colors 4");
        }
        
        if (!decodeParms)
            output.println(">>");
    }

    /**
     * Writes the six values as a cm operator, which multiplies them into the current transform.
     */
    private void printMatrix(PDFOutputStream output, double[] matrix) {
        output.println("" +
                PDFOutputStream.pdf_float(matrix[0]) + " " +
                PDFOutputStream.pdf_float(matrix[1]) + " " +
                PDFOutputStream.pdf_float(matrix[2]) + " " +
                PDFOutputStream.pdf_float(matrix[3]) + " " +
                PDFOutputStream.pdf_float(matrix[4]) + " " +
                PDFOutputStream.pdf_float(matrix[5]) + " cm");

    }

    /**
     * Maps the four corners of the rectangle through the matrix and returns [minX, minY, maxX,
     * maxY]; the box starts at {0,0,0,0}, so the origin always lies inside it. With the identity,
     * x=10, y=20, width 100 and height 50, the result is [0, 0, 110, 70].
     */
    private double[] calcBBox(double x, double y, double width, double height, double[] matrix, GraphicGroup grp) {
        double[] bbox = {0, 0, 0, 0};
        
        double[] result = grp.transformCoordinates(matrix, x, y);
        if (result[0] < bbox[0])
            bbox[0] = result[0];
        else if (result[0] > bbox[2])
            bbox[2] = result[0];
        if (result[1] < bbox[1])
            bbox[1] = result[1];
        else if (result[1] > bbox[3])
            bbox[3] = result[1];
        
        result = grp.transformCoordinates(matrix, x, y + height);
        if (result[0] < bbox[0])
            bbox[0] = result[0];
        else if (result[0] > bbox[2])
            bbox[2] = result[0];
        if (result[1] < bbox[1])
            bbox[1] = result[1];
        else if (result[1] > bbox[3])
            bbox[3] = result[1];

        result = grp.transformCoordinates(matrix, x + width, y + height);
        if (result[0] < bbox[0])
            bbox[0] = result[0];
        else if (result[0] > bbox[2])
            bbox[2] = result[0];
        if (result[1] < bbox[1])
            bbox[1] = result[1];
        else if (result[1] > bbox[3])
            bbox[3] = result[1];
        
        result = grp.transformCoordinates(matrix, x + width, y);
        if (result[0] < bbox[0])
            bbox[0] = result[0];
        else if (result[0] > bbox[2])
            bbox[2] = result[0];
        if (result[1] < bbox[1])
            bbox[1] = result[1];
        else if (result[1] > bbox[3])
            bbox[3] = result[1];
        

        return bbox;
    }
    
     void setMarkedContentID() {
        // Each call advances the ID by one; getMarkedContentID returns the current value without
        // changing it.
        markedContentsCount++;
    }
    
    int getMarkedContentID() {
        return markedContentsCount;
    }
    
    /**
     * Wraps an already built ImageTree as a VectorImage so a clipped sub-tree can go through the
     * constructor's vector branch; parse does nothing because the tree already exists, and the
     * caller must set supportsVectorRendering.
     */
    class SubTreeVectorImage extends VectorImage {
        ImageTree imageTree = null;
        
        public void parse() throws java.io.IOException, ImageFormatException {
        }
        
        public SubTreeVectorImage(ImageTree tree) {
            super();
            this.imageTree = tree;
        }
        
        public ImageTree getImageTree() throws java.io.IOException, ImageFormatException {
            return this.imageTree;
        }
    }
    
}
