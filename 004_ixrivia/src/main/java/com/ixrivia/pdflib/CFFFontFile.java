/*
 * Writes an embedded CFF font program as a PDF FontFile3 stream. writeBody writes /Length as a
 * reference to a freshly numbered object, then the filter and the subtype. writeTail closes the
 * dictionary, writes the stream data and measures its length; the data is either a subset built
 * from the glyphs in use or the CFF table copied as it is. writeSubObjects finally writes that
 * length object, so the three calls need this order.
 */
package com.ixrivia.pdflib;

import com.ixrivia.fonts.CFFFont;
import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.Metric;
import com.ixrivia.fonts.TTMetric;
import com.ixrivia.util.SeekableByteArrayInputStream;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.SeekableInputOffsetFilter;

/**
 * Subsetting capabilities has been built here.
 *
 */
public class CFFFontFile
 extends PDFFontFile
{
    CFFFontFile(IndirectObject id,
                FontDescriptor descriptor, boolean enableSubset)
    {
        super(id, descriptor, enableSubset);
    }

    /**
     * Avoid name conflicts between different type of fonts, return real type
     */
    public String pdfFontType()
    {
        return "FontFile3";
    }

    void writeBody(PDFOutputStream out)
    {
        writeBaseData(out);
        // CID-keyed CFF data takes the subtype CIDFontType0C, other CFF data Type1C.
        if(descriptor.record.getMetric().isCIDFont){
            out.println("/Subtype /CIDFontType0C");
        }else{
            out.println("/Subtype /Type1C");
        }
    }

    void writeTail(PDFOutputStream out)
    {
        out.println(">>");  // font file dictionary closing

        out.println("stream");
        // soffset marks the output size right after the stream keyword, so length later counts
        // only the stream body.
        int soffset = out.size();
        out.startStream();

        try
        {
            Metric mtx = descriptor.record.getMetric();
            if(enableSubset && descriptor.record.subset)
            {
                // to use subset we have to make sure fontfile is seekable
                SeekableInput raf = descriptor.record.openSeekableFontStream();
                // The whole CFF table, cff_length bytes starting at cff_offset in the font file,
                // is read into memory so CFFFont can work on a seekable byte array.
                byte cff_buf[] = new byte[(int)((TTMetric)mtx).cff_length];
                try
                {
                    raf.seek(((TTMetric)mtx).cff_offset);
                    raf.readFully(cff_buf);
                }
                catch(Exception e)
                {
                    raf.close();
                    throw e;
                }
                SeekableByteArrayInputStream cff_stream = new SeekableByteArrayInputStream(cff_buf);
                try
                {
                    CFFFont ff = new CFFFont(cff_stream, ((TTMetric)mtx).getCFFMetric());
                    // Tries every 16-bit code; each code marked used that has metrics in uniTable
                    // adds the glyph given by its c value.
                    for(int k=0; k<0x10000; ++k)
                    {
                        if(descriptor.used.checkGlyph((char)k))
                        {
                            CharMetrics cm = (CharMetrics)mtx.uniTable.get((char)k);
                            if(cm!=null)
                            {
                                ff.addGlyph(cm.c);
                            }
                        }
                    }
                    byte[] fontdata = ff.createSubset();
                    out.print(fontdata);
                }
                catch(Exception e)
                {
                    throw e;
                }
                finally
                {
                    cff_stream.close();
                    raf.close();
                }
            }
            else
            {
                SeekableInput raf = descriptor.record.openSeekableFontStream();
                // Reads through an offset filter so that reading starts at cff_offset. The loop
                // copies cff_length bytes in 16 KB chunks, so 40000 bytes go out as 16384, 16384
                // and 7232.
                SeekableInputOffsetFilter cff_stream = new SeekableInputOffsetFilter(raf, ((TTMetric)mtx).cff_offset);
                try
                {
                    long len = ((TTMetric)mtx).cff_length;
                    byte[] buf = new byte[16384];
                    while(len>0)
                    {
                        int chunksize = (len<buf.length)?(int)len:buf.length;
                        len -= chunksize;
                        cff_stream.read(buf, 0, chunksize);
                        out.print(buf, 0, chunksize);
                    }
                }
                catch(Exception e)
                {
                    throw e;
                }
                finally
                {
                    cff_stream.close();
                    raf.close();
                }
            }
        }
        catch(Exception e)
        {
            out.exception("Cannot output subset for CFF font '"+
                          descriptor.record.fontfile+"'", e);
        }
        out.finishStream();
        length = out.size() - soffset;
        out.println("endstream");
        out.println("endobj");
    }
    
   /** outputs basic (that shared between both types) parts of
      font file stream dictionary
    */
    public void writeBaseData(PDFOutputStream out)
    {
        // Takes the next object number for the length, whose value is known only after writeTail;
        // writeSubObjects then writes it through printLength.
        length_id = new IndirectObject(out.lastObjectNumber++);
        out.println("/Length "+length_id.toStringR());
        if(out.compression)
        {
            out.println("/Filter /FlateDecode");
        }
    }
   
    public void writeSubObjects(PDFOutputStream out)
    {
        out.printLength(length_id, length);
    }
}
