package com.ixrivia.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;

/**
 * A class representing the <i>data</i> URL.
 */
public class DataURL
{
	
	private final boolean base64;

	private final String type;

	private final String data;
	
	private final int dataoffset;
	
	URLSpec baseURL = null;



	public DataURL(URLSpec base, String src) throws MalformedURLException {
	
		this(src);

		if(base != null)
			baseURL = base.getBase();
	}

	/**
	 * Parses a <i>data</i> URL.
	 *
	 * @param src a <i>data</i> URL.
	 *
	 * @exception MalformedURLException src is not a valid <i>data</i>
	 * URL.
	 */
	public DataURL(String src) throws MalformedURLException {

		if(src.length() < 5 || ! "data:".equalsIgnoreCase(src.substring(0, 5)) )
			throw new MalformedURLException("Not a valid 'data' URL: "+src);
				
		int pos = src.indexOf(',');
		
		if(pos == -1) // no comma found in the input
			throw new MalformedURLException( 
						"Invalid structure of the 'data' URL: no comma found");
				
		data = src;
		dataoffset = pos + 1;
		String header = src.substring(5, pos).trim();
			
		// substract ";base64" encoder suffix, if found
	
		base64 = header.endsWith(";base64");
		if(base64)
			header = header.substring(0, header.length() - 7).trim();

		if(header.equals(""))
			type =  "text/plain;charset=US-ASCII";
		else if( header.indexOf('/') == -1)
			type =  "text/plain;" + header;
		else
			type = header;

	}

	/**
	 * Returns an input stream for this data URL.
	 *
	 * @return a stream for this data URL.
	 */
	public InputStream openStream() throws IOException {
		StringReader sr = new StringReader(data);
		sr.skip(dataoffset);
		if( base64 )
			return new Base64InputStream(sr);
		else
			return new URLDecodeInputStream(sr);
	}

	/**
	 * Returns the content type of this data URL.
	 *
	 * @return the content type of this data URL.
	 */
	public String getContentType() {
		return type;
	}

	/**
	 * Returns a string representing this data URL.
	 *
	 * @return this data URL as string.
	 */
	public String toString() {
		return data;
	}

	
	/**
	 * Command-line tool: with -base64 or -urlencode, writes the binary file
	 * as a data URL into the data URL file; otherwise decodes the data URL
	 * file, prints its content type and writes its content to the binary file.
	 *
	 * @param args comand line arguments.
	 *
	 * @throws Exception on any failure.
	 */
	public static void main(String[] args) throws Exception {

		if (args.length != 3) {
			System.err.println("Usage: {-urlencode | -base64 | -decode} <data URL file> <binary file>");
			System.exit(1);
		}
		
		if("-base64".equals(args[0])){

			FileWriter fw = new FileWriter(args[1]);
			fw.write("data:application/octet-stream;base64,");
			Base64OutputStream converter = new Base64OutputStream(fw);
			InputStream in = new FileInputStream(args[2]); 
		
			byte[] bbuf = new byte[1024];
			int nbytes = 0;
			while( (nbytes = in.read(bbuf)) != -1 )
				converter.write(bbuf, 0, nbytes);
			in.close();
			converter.close();
			fw.close();
			return;
		}
		if("-urlencode".equals(args[0])){
			
			final String urlCharSet =
				"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.!~*'()";
			
			char[] hexdigits = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
			
			FileWriter fw = new FileWriter(args[1]);
			fw.write("data:application/octet-stream,");
			InputStream in = new FileInputStream(args[2]); 
		
			byte[] bbuf = new byte[1024];
			int nbytes = 0;
			while( (nbytes = in.read(bbuf)) != -1 ){
				for(int i = 0; i < nbytes; i++){
					byte b = bbuf[i];
					if(urlCharSet.indexOf((char)b) != -1)
						fw.write((char)b);
					else {
						fw.write('%');
						fw.write(hexdigits[(b >> 4) & 0xF]);
						fw.write(hexdigits[b & 0xF]);
					}
				}
			}
			in.close();
			fw.close();
			return;
		}
				
	
		FileReader fr = new FileReader(args[1]);
		StringWriter sw = new StringWriter();
		char[] cbuf = new char[1024];
		int nchars = 0;
		while( (nchars = fr.read(cbuf)) != -1 )
			sw.write(cbuf, 0, nchars);
		DataURL url = new DataURL(sw.toString());
		System.out.println("Content-type: "+url.getContentType());
		InputStream in = url.openStream();
		OutputStream out = new FileOutputStream(args[2]);
		byte[] bbuf = new byte[1024];
		int nbytes = 0;
		while( (nbytes = in.read(bbuf)) != -1 )
			out.write(bbuf, 0, nbytes);
		
		fr.close();
		sw.close();
		in.close();
		out.close();
	}
}
