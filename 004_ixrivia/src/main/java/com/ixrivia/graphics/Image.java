/*
 * Base for parsed images: holds the source, MIME type and size in points, and opens the source
 * through its ImageFactory, which must be set before parse or any stream call. Subclasses fill
 * width and height in parse. main parses each named file with a given handler class and prints the
 * result.
 */
package com.ixrivia.graphics;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.io.IOException;
import java.io.InputStream;

public abstract class Image {
	
    public URLSpec source = null;
    public String mimetype = null;
	public double width = 0;
	public double height = 0;
	
	protected ImageFactory factory;
	
	public String toString() {
		return getClass().getName()+":"
			+ "source='" + source + "'" + ","
			+ "mimetype='" + mimetype + "'" + ","
			+ "width=" + width + " pt" + ","
			+ "height=" + height + " pt";
	}
	
	/**
	 * Names the image in error messages: '[null]' without a source, and '[instream]' when the
	 * source scheme is 1.
	 */
	public String toDisplayString() {
		if (source == null) {
			return "[null]";
		} else {
			return (source.scheme == 1) ? "[instream]" : source.toString();
		}
	}
	
	public abstract void parse() throws IOException, ImageFormatException;
	
	public InputStream openImageStream() throws IOException {
		return factory.openStream(source);
	}
	
	public SeekableInput openSeekableImageStream() throws IOException {
		return factory.openSeekableStream(source);
	}
	
	public static void main(String[] args) {
		if (args.length <= 1) {
			System.err.println("Usage: com.ixrivia.graphics.Image <image handler class> {<image file name>}");
		} else {
			// Each file gets a fresh handler instance, error handler, cache and factory; an
			// exception is printed and the loop moves on to the next file.
			for (int i = 1; i != args.length; i++) {  //process each image file
				try {
					Image img = (Image) Class.forName(args[0]).newInstance();
					ErrorHandler eh = new DefaultErrorHandler();
					URLCache uch = new URLCache(eh);
					img.factory = new ImageFactory(new FontCatalog(uch, eh), uch, eh);
					img.source = new URLSpec(args[i]);
					img.parse();
					System.out.println(img);
				} catch (Exception e) {
					System.err.println(e);
					e.printStackTrace(System.err);
				}
			}
		}
	}
}
