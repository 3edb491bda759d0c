package com.ixrivia.pdflib;

import com.ixrivia.crypto.Hex;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.pdflib.parser.PDFString;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.SeekableByteArrayInputStream;
import com.ixrivia.util.SeekableFileInputStream;
import com.ixrivia.util.SeekableInput;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * The byte sink of a PDF document. Characters are written as single bytes. Inside a stream
 * (between <code>startStream</code> and <code>finishStream</code>) the bytes pass through
 * Flate compression and the encryption of the current object; outside they go to the output
 * as they are. <code>size()</code> counts the bytes that reached the output, which gives the
 * xref offsets and the stream lengths.
 */
public class PDFOutputStream extends OutputStream {

    /** Debug trace of the writer and the parser, in XML; null (no trace) by default. */
    public static PrintStream dump = null;

    public PDFTrailer trailer;

    /** The document this stream writes. */
    PDFDocument doc;

    /** The next free object number. */
    public int lastObjectNumber;

    /** Whether new streams are Flate-compressed. */
    boolean compression;

    /** True while a text object (BT ... ET) is open. */
    boolean printText = false;

    /** Whether strings in dictionaries are written in UTF-16 rather than PDFDocEncoding. */
    boolean unicodeAnnotations = false;

    /** Directory for the unlinearized copy of the document; used when USE_TEMP_FILE is set. */
    File tmpdir = null;
    boolean USE_TEMP_FILE = false;

    /** The sink; its size() is the number of bytes written. */
    DataOutputStream output;

    /** Where bytes go now: the output, or the compression and encryption chain of a stream. */
    OutputStream currentOS;

    Encrypt encrypt = null;
    boolean useEncryption = false;

    private boolean linearize = false;
    private OutputStream linearizedOutput;
    private ByteArrayOutputStream unlinearizedBytes;
    private File unlinearizedFile;

    private Deflater deflater;
    private String documentID;

    /** The stream object opened by beginStream, and the offset of its data. */
    private IndirectObject streamID;
    private int streamStart;

    public PDFOutputStream(OutputStream out, PDFDocument doc) throws IOException {
        this.doc = doc;
        output = new DataOutputStream(out);
        currentOS = output;
    }

    // Numbers
    ////////////////////////////////////////////////////////////

    /**
     * Formats a number for PDF syntax: fixed point with at most four decimals, no exponent and
     * no trailing zeros, so 635.0 gives "635" and 0.5 gives "0.5".
     */
    public static String pdf_float(double d) {
        return format(d, 10000);
    }

    /**
     * Formats a destination coordinate: at most two decimals.
     */
    public static String pdf_float_coarse(double d) {
        return format(d, 100);
    }

    private static String format(double d, long scale) {
        long l = Math.round(Math.abs(d) * scale);
        if (l == 0) return "0";
        StringBuffer sb = new StringBuffer(d < 0 ? "-" : "");
        sb.append(l / scale);
        long fraction = l % scale;
        if (fraction != 0) {
            String digits = Long.toString(fraction + scale).substring(1);
            int end = digits.length();
            while (digits.charAt(end - 1) == '0') end--;
            sb.append('.').append(digits.substring(0, end));
        }
        return sb.toString();
    }

    public static void dumpprintln(String s) {
        if (dump != null) dump.println(s);
    }

    // Bytes
    ////////////////////////////////////////////////////////////

    public void write(int b) throws IOException {
        currentOS.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        currentOS.write(b, off, len);
    }

    public void close() throws IOException {
        output.close();
        if (linearize) linearizedOutput.close();
    }

    /** Bytes written to the output so far. */
    public int size() {
        return output.size();
    }

    public OutputStream getCurrentOutputStream() {
        return currentOS;
    }

    /** Writes one raw byte (the low eight bits). */
    public void print(int b) {
        try {
            currentOS.write(b);
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage());
        }
    }

    public void print(byte[] b) {
        print(b, 0, b.length);
    }

    public void print(byte[] b, int off, int len) {
        try {
            currentOS.write(b, off, len);
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage());
        }
    }

    /** Writes each character as one byte. */
    public void print(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) b[i] = (byte)s.charAt(i);
        print(b);
    }

    public void println() {
        print('\n');
    }

    public void println(String s) {
        print(s);
        println();
    }

    public void begin_dict() {
        print("<<");
    }

    public void end_dict() {
        println(">>");
    }

    /**
     * Writes <code>/key [r0 ... rn]</code> from the references under the keys 0 to lastKey;
     * nothing when lastKey is -1.
     */
    public void printVector(String key, Hashtable ids, int lastKey) {
        if (lastKey == -1) return;
        print("/" + key + " [");
        for (int i = 0; i <= lastKey; i++)
            print(((IndirectObject)ids.get(new Integer(i))).toStringR() + " ");
        println("]");
    }

    // Strings
    ////////////////////////////////////////////////////////////

    /**
     * A text string of a dictionary: UTF-16 when unicode annotations are on, PDFDocEncoding
     * otherwise, encrypted with the key of the current object.
     */
    public void print_annotation(String s) {
        print('(');
        if (unicodeAnnotations) new PDFString(s).unicode_quote(this);
        else new PDFString(s).pdfencoding_quote(this);
        print(')');
    }

    /** A string of a dictionary in PDFDocEncoding, such as a URI. */
    public void printStringPDFEncoding(String s) {
        print('(');
        new PDFString(s).pdfencoding_quote(this);
        print(')');
    }

    /**
     * The operand of a text operator in a content stream: one byte per character, escaped. The
     * content stream is encrypted as a whole, so the string is not.
     */
    public void printString(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) b[i] = (byte)s.charAt(i);
        print('(');
        print_quote_bytes(b);
        print(')');
    }

    /** Escaped bytes, without parentheses and without encryption. */
    public void print_quote_bytes(byte[] b) {
        new PDFString("").quote(this, b);
    }

    // Text objects
    ////////////////////////////////////////////////////////////

    public void startText() {
        if (!printText) {
            println("BT");
            printText = true;
        }
    }

    public void endText() {
        if (printText) {
            println("ET");
            printText = false;
        }
    }

    /** Sets the text matrix [a 0 c 1 e f], opening a text object if none is open. */
    public void setTextMatrix(float a, float c, float e, float f) {
        startText();
        println(pdf_float(a) + " 0 " + pdf_float(c) + " 1 " + pdf_float(e) + " " + pdf_float(f) + " Tm");
    }

    // Streams
    ////////////////////////////////////////////////////////////

    /** Routes the following bytes through encryption and, when compression is on, Flate. */
    public void startStream() {
        startCompressedStream();
        if (compression) {
            deflater = new Deflater();
            currentOS = new DeflaterOutputStream(currentOS, deflater);
        }
    }

    /** Routes the following bytes (already compressed data) through encryption only. */
    public void startCompressedStream() {
        currentOS = new BufferedOutputStream(output);
        if (getUseEncryption()) currentOS = encrypt.getCipherOutputStream(currentOS);
    }

    public void finishStream() {
        try {
            if (deflater != null) {
                ((DeflaterOutputStream)currentOS).finish();
                deflater.end();
                deflater = null;
            }
            currentOS.flush();
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage());
        }
        currentOS = output;
    }

    public void finishCompressedStream() {
        finishStream();
    }

    /**
     * Writes the head of stream object id, whose length goes to object id+1, and starts its data.
     * Returns the next free number, id+2.
     */
    public IndirectObject beginStream(IndirectObject id) {
        streamID = id;
        trailer.xref.addObjectOffset(id, size());
        generateCurrentKey(id.num);
        println(id + " obj");
        print("<</Length " + new IndirectObject(id.num + 1).toStringR());
        if (compression) print("/Filter/FlateDecode");
        println(">>");
        println("stream");
        streamStart = size();
        startStream();
        return new IndirectObject(id.num + 2);
    }

    /** Ends the stream opened by beginStream and writes its length object. */
    public void endStream() {
        finishStream();
        int length = size() - streamStart;
        println("endstream");
        println("endobj");
        printLength(new IndirectObject(streamID.num + 1), length);
    }

    /** Takes the next free object number. */
    public IndirectObject getNextID() {
        return new IndirectObject(lastObjectNumber++);
    }

    /** Writes the indirect length object id of a stream. */
    public void printLength(IndirectObject id, int length) {
        trailer.xref.addObjectOffset(id, size());
        println(id + " obj");
        println("" + length);
        println("endobj");
    }

    // Encryption
    ////////////////////////////////////////////////////////////

    /**
     * Encrypts the document with the standard security handler. The dictionary takes its number
     * when printTail writes it.
     */
    public void setUseEncryption(String userPassword, String ownerPassword, int permissions) {
        encrypt = new Encrypt(new IndirectObject(0), userPassword, ownerPassword, permissions, output.toString());
        useEncryption = true;
    }

    /**
     * Whether strings and streams are encrypted now. A document to be linearized is written
     * plain; Linearize encrypts the final file.
     */
    public boolean getUseEncryption() {
        return useEncryption && !linearize;
    }

    Encrypt getEncryptObject() {
        if (encrypt.obj_id.num == 0) encrypt.obj_id = new IndirectObject(lastObjectNumber++);
        return encrypt;
    }

    public void generateCurrentKey(int objNum) {
        if (getUseEncryption()) encrypt.generateCurrentKey(objNum);
    }

    public byte[] encryptArray(byte[] b) {
        return encrypt.encryptArray(b);
    }

    /** The file identifier; with encryption, the one the keys are made from. */
    public String getDocumentID() {
        if (encrypt != null) return encrypt.IDtoStr();
        if (documentID == null) documentID = Hex.toString(Encryption.generateID(output.toString()));
        return documentID;
    }

    // Linearization
    ////////////////////////////////////////////////////////////

    /**
     * With linearization on, the document is first written to a temporary file in tmpdir (when
     * disk caching is on) or to memory, and finish() writes its linearized copy to the output.
     */
    public void setLinearize(boolean linearize) {
        if (linearize == this.linearize) return;
        this.linearize = linearize;
        try {
            if (linearize) {
                linearizedOutput = output;
                OutputStream tmp;
                if (USE_TEMP_FILE) {
                    unlinearizedFile = File.createTempFile("pdf", ".tmp", tmpdir);
                    tmp = new BufferedOutputStream(new FileOutputStream(unlinearizedFile));
                } else {
                    tmp = unlinearizedBytes = new ByteArrayOutputStream();
                }
                output = new DataOutputStream(tmp);
            } else {
                output.close();
                if (unlinearizedFile != null) unlinearizedFile.delete();
                output = (DataOutputStream)linearizedOutput;
                unlinearizedFile = null;
                unlinearizedBytes = null;
            }
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage());
        }
        currentOS = output;
    }

    public boolean getLinearize() {
        return linearize;
    }

    /** Called after the trailer: flushes the output, or writes the linearized document. */
    public void finish() {
        try {
            output.flush();
            if (!linearize) return;
            output.close();
            SeekableInput src = unlinearizedFile != null
                ? (SeekableInput)new SeekableFileInputStream(unlinearizedFile)
                : new SeekableByteArrayInputStream(unlinearizedBytes.toByteArray());
            try {
                Linearize l = new Linearize(src, linearizedOutput, doc.imageFactory, doc.fontCatalog, doc.errorHandler);
                if (useEncryption) l.setUseEncryption(encrypt);
                l.linearize();
            } finally {
                src.close();
                if (unlinearizedFile != null) unlinearizedFile.delete();
            }
            linearizedOutput.flush();
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage());
        } catch (ImageFormatException e) {
            throw new PDFIOException(e.getMessage());
        }
    }

    // Messages
    ////////////////////////////////////////////////////////////

    public void warning(String message) {
        doc.errorHandler.warning(message);
    }

    public void error(String message) {
        doc.errorHandler.error(message);
    }

    public void exception(String message, Exception e) {
        doc.errorHandler.exception(message, e);
    }
}
