/*
 * Collects document information strings and writes them as a PDF info dictionary. set stores only
 * recognised keys, and writeBody emits each stored value that is not null. writeBody also adds a
 * fixed /Trapped entry and a creation and modification timestamp. The object has no child objects
 * to write.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.User;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Info extends PDFObject
{
    String Keywords;
    String Subject;
    String Title;
    String Creator;
    String Author;
    String Producer;
    String PDFXVersion;
    String PDFXConformance;
    Info(IndirectObject indobj)
    {
        super(indobj);
    }

    void writeSubObjects(PDFOutputStream out){}
    /**
     * Unknown keys, and null keys or values, are ignored. A later call with the same key replaces
     * the earlier value.
     */
    void set(String key, String value)
    {
        if( key == null ) return;
        if( value == null) return;
        if( key.equals("Keywords") ) Keywords = new String(value);
        else if( key.equals("Subject") ) Subject = new String(value);
        else if( key.equals("Title") ) Title = new String(value);
        else if( key.equals("Creator") ) Creator = new String(value);
        else if( key.equals("Author") ) Author = new String(value);
        else if( key.equals("Producer") ) Producer = new String(value);
        else if( key.equals("GTS_PDFXVersion") ) PDFXVersion = new String(value);
        else if( key.equals("GTS_PDFXConformance") ) PDFXConformance = new String(value);
    }
    void writeBody(PDFOutputStream out)
    {
        if( Keywords != null )
        {
            out.print("/Keywords ");
            out.print_annotation(Keywords);
            out.println();
        }
        if( Subject != null )
        {
            out.print("/Subject ");
            out.print_annotation(Subject);
            out.println();
        }
        if( Title != null )
        {
            out.print("/Title ");
            out.print_annotation(Title);
            out.println();
        }
        if( Creator != null )
        {
            out.print("/Creator ");
            out.print_annotation(Creator);
            out.println();
        }
        if( Author != null )
        {
            out.print("/Author ");
            out.print_annotation(Author);
            out.println();
        }
        if( Producer != null )
        {
            out.print("/Producer ");
            out.print_annotation(Producer);
            out.println();
        }
        // /Trapped is always written as False, whatever values have been set.
        out.println("/Trapped /False");
        String CreationDate;
        // When the com.ixrivia.pdflib.nodate user property is exactly true, a fixed date is used,
        // so repeated runs produce identical output.
        final boolean nodate="true".equals(User.getProperty("com.ixrivia.pdflib.nodate"));
        if(nodate)
        {
            CreationDate = "D:19700101000000";
        }
        else
        {
            Calendar now = new GregorianCalendar();
            now.setTime(new Date());
            // Builds D:YYYYMMDDHHmmSS from the local clock with no time-zone suffix. Calendar
            // months are zero-based, so month index 2 becomes 03 after the +1.
            CreationDate = new String( "D:" + new Integer(now.get(Calendar.YEAR)) +
                            addzero(now.get(Calendar.MONTH)+1) +
                            addzero(now.get(Calendar.DAY_OF_MONTH)) +
                            addzero(now.get(Calendar.HOUR_OF_DAY)) +
                            addzero(now.get(Calendar.MINUTE)) +
                            addzero(now.get(Calendar.SECOND)) );
        }
        // ModDate reuses the same timestamp, so the two dates are always equal.
        out.print("/CreationDate ");
        out.print_annotation(CreationDate);
        out.println();
        out.print("/ModDate ");
        out.print_annotation(CreationDate);
        out.println();
        if(PDFXVersion != null)
        {
            out.print("/GTS_PDFXVersion ");
            out.print_annotation(PDFXVersion);
            out.println();
        }
        if(PDFXConformance != null)
        {
            out.print("/GTS_PDFXConformance ");
            out.print_annotation(PDFXConformance);
            out.println();
        }
    }

    /**
     * Pads to two digits: 7 becomes 07, and 12 stays 12.
     */
    private static String addzero(int n) {
        return (n<10) ? "0"+n : Integer.toString(n);
    }
}
