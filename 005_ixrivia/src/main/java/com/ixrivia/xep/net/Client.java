/*
 * Drives the client side of a line-based conversion protocol over one socket, on top of the
 * message primitives it inherits from Protocol. run and runbuf are state machines: each loop pass
 * reads one server message with recvMsg, then branches on the current state and the keyword held
 * in kwd, with the message text in arg. run sends each named input file in turn and writes each
 * returned result next to its input. runbuf sends one in-memory buffer and returns the result. The
 * sent map, shared by both, persists until cleanup clears it; main parses options, connects, calls
 * run and reports the files produced.
 */
package com.ixrivia.xep.net;

import com.ixrivia.util.Args;
import com.ixrivia.util.Compat;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.User;
import com.ixrivia.xep.Driver;
import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.DefaultLogger;
import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.lib.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;

public class Client extends Protocol
{
	/**
	 * Maps each input file name to the output file written for it; run fills it, and main reads it
	 * afterwards to print the input/output pairs.
	 */
	public	Hashtable	rendered = new Hashtable ();
	/**
	 * Holds file names already answered for a server SEND request, so each file is shipped at most
	 * once until cleanup empties it.
	 */
	private	Hashtable	sent     = new Hashtable ();

        public Client(Socket client) throws IOException
	{
	    super (client);
	}

    protected void OK (String message)
	{
	    System.err.println ("server says: "+ message);
	}

    protected void WARN (String message)
	{
	    System.err.println ("server warning: "+ message);
	}

    protected void ERR (String message)
	{
	    System.err.println ("server error: "+ message);
	}

    /**
     * The message is printed without a newline; a line break follows only a message starting with
     * "</", so log fragments between such closing markers share one output line.
     */
    protected void LOG (String message)
	{
	    System.err.print (message);
	    if (message.startsWith ("</"))
		System.err.println ();
	}

        /**
         * Every argument is a file to convert; the method returns after the server's BYE or after
         * the client itself sends BYE once the arguments run out.
         */
        public void run (List arguments) throws IOException, ProtocolException
	{
	    // state=0: protocol negotiation
	    // state=1: render next file
	    // state=2: file sent to server, get output
	    short state = 0;
	    Enumeration enumer = arguments.elements ();
	    String baseName = null;
	    String fname = null;

	    // Each pass handles exactly one incoming message; a pass that leaves state at 1 then falls
	    // into the file loop below, which sends the next file before the next receive.
	    for (;;) {
		recvMsg ();
		switch (state) {
		case 0 : {
		    switch (kwd) {
			case KW_HELO :
			    // The server's HELO carries its version; a rejected version gets a BYE and ends
			    // the session, and an accepted one is answered with the client's own version
			    // string.
			    if (isGood (arg)) {
				sendMsg (KW_HELO, "3.3.1 Trial");
				break;
			    }
			    ERR ("incompatible version");
			    sendMsg (KW_BYE, "version discrepancy");
			    return;
			case KW_BYE :
			    ERR (arg);
			    return;
			case KW_OK :
			case KW_WARN : {
			    if (kwd == KW_OK) {
				OK (arg);
			    } else {
				WARN (arg);
			    }
			    // Settings go out only after the server has confirmed the handshake with OK or
			    // WARN; VALIDATE is sent only if the property is set at all, so the server default
			    // applies otherwise.
			    sendMsg (KW_SET, "OUTPUT_PRODUCER="+ Driver.getOutputProducer ());
			    if (User.getProperty ("com.ixrivia.xep.VALIDATE") != null)
				sendMsg (KW_SET, "VALIDATE="+ Util.getBoolProperty ("com.ixrivia.xep.VALIDATE", true));
			    state = 1;
			    break;
			}
			case KW_ERR :
			case KW_LOG :
			case KW_RECV :
			case KW_SEND :
			case KW_SET :
			    throw new ProtocolException (
				"unexpected command '"+ kwnam [kwd] +"'");
			default:
			    throw new InternalException (
				"invalid keyword "+ kwd);
		    }
		    break;
		}

		// The file loop always changes state 1 to 2 or returns before recvMsg runs again, so any
		// message arriving with state 1 is treated as out of order.
		case 1: {
		    throw new ProtocolException (
			"unexpected command '"+ kwnam [kwd] +"'");
		}

		case 2: {
		    switch (kwd) {
			case KW_HELO :
			case KW_SET :
			    throw new ProtocolException (
				"unexpected command '"+ kwnam [kwd] +"'");
			case KW_BYE :
			    ERR (arg);
			    return;
			case KW_OK :
			    OK (arg);
			    break;
			case KW_WARN :
			    WARN (arg);
			    break;
			// ERR ends the current file without output; returning to state 1 lets the session
			// carry on with the next argument.
			case KW_ERR :
			    ERR (arg);
			    state = 1;
			    break;
			case KW_LOG : {
			    LOG (arg);
			    break;
			}
			case KW_RECV : {
			    // The argument must have the form "size extension". For example, "1234 pdf" gives
			    // idx 4, so 1234 bytes are read as data; Integer.decode also accepts forms such as
			    // "0x4D2".
			    int idx = arg.indexOf (' ');
			    if (idx == -1)
                throw new ProtocolException(
				"RECV: got '"+ arg +"', expected 'size extension'");
			    byte [] buf = recvData (
				Integer.decode (arg.substring (0, idx)));
			    // The output path is the input's base name plus the server's extension, e.g.
			    // "docs/report.fo" with "1234 pdf" becomes "docs/report.pdf".
			    String rnam = baseName +"."+ arg.substring (idx+1);
			    OutputStream outf = new BufferedOutputStream (
				new FileOutputStream (rnam)); // throw FileNotFound
			    outf.write (buf);
			    buf = null;
			    outf.close ();
			    outf = null;
			    // Records the pair only after the output file has been fully written and closed.
			    rendered.put (fname, rnam);
			    state = 1;
			    break;
			}
			case KW_SEND : {
			    // The server names a file it needs; a repeat request is answered with OK instead
			    // of the data again.
			    if (sent.containsKey (arg)) {
				sendMsg (KW_OK, "sent earlier");
				break;
			    }
			    File file = new File (arg);
			    if (file.exists ()) {
				InputStream inf = new BufferedInputStream (
				    new FileInputStream (arg));
				byte [] buf = new byte [
				    (int) file.length ()];
				int offset = 0;
				// Fills the buffer up to the file's length and stops early at end of stream; a
				// read that returns zero bytes waits 10 ms and retries.
				while (offset < buf.length) {
				    int len = inf.read (
					buf, offset, buf.length - offset);
				    if (len == -1)
					break;
				    if (len == 0) {
					// nothing available yet, wait a bit
					try {
					    Thread.currentThread ().sleep(10);
					} catch (InterruptedException e) {
					}
					continue;
				    }
				    if ((offset += len) == buf.length)
					break;
				}
				inf.close ();
				inf = null;
				sendMsg (KW_RECV, Integer.toString (buf.length));
				sendData (buf);
				buf = null;
			    } else {
				sendMsg (KW_ERR, "file does not exist");
			    }
			    // The name is recorded even when the file was missing, so a repeated request for
			    // it gets "sent earlier" rather than a second ERR.
			    sent.put (arg, arg);
			    break;
			}
			default:
			    throw new InternalException (
				"invalid keyword "+ kwd);
		    }
		    break;
		}

		default: {
		    throw new InternalException (
			"illegal state "+ state);
		}
		}

		// Takes arguments until one can be sent; unreadable ones are reported and skipped with
		// continue, and an exhausted list ends the session with BYE.
		while (state == 1) {
		    for (;;) {
			if (!(enumer.hasMoreElements ())) {
			    sendMsg (KW_BYE, "no more files");
			    return;
			}
			baseName = fname = (String) enumer.nextElement ();
			// The extension is stripped only if the last dot follows the last separator:
			// "v1.0/readme" keeps its whole name, because the dot at index 2 precedes the slash at
			// index 4.
			int ext = baseName.lastIndexOf (".");
			if (ext > Math.max (baseName.lastIndexOf ('/'), baseName.lastIndexOf (File.separatorChar)))
			    baseName = baseName.substring (0, ext);
			InputStream inf = null;
			byte [] buf = null;
			File f;
			String f2uri;
			try {
			    if (!((f = new File (fname)).exists ())) {
				System.err.println (
				    "cannot open "+ fname +": file not found");
				continue;
			    }
			    if (!(f.canRead ())) {
				System.err.println (
				    "cannot open "+ fname +": file is not readable");
				continue;
			    }
			    // The file is announced to the server by its URL, alongside its size.
			    f2uri = Compat.toURL (f).toString ();
			} catch (MalformedURLException e) {
			    System.err.println (
				"cannot convert file name "+ fname +" to URL: "+ e.getMessage ());
			    continue;
			}
			inf = new BufferedInputStream (new FileInputStream (fname));
			buf = new byte [(int) f.length ()];
			int offset = 0;
			while (offset < buf.length) {
			    int len = inf.read (
				buf, offset, buf.length - offset);
			    if (len == -1)
				break;
			    if (len == 0) {
				// nothing available yet, wait a bit
				try {
				    Thread.currentThread ().sleep(10);
				} catch (InterruptedException e) {
				}
				continue;
			    }
			    if ((offset += len) == buf.length)
				break;
			}
			inf.close ();
			inf = null;
			// Sends the whole file with its size and URL, then waits in state 2 for the result,
			// log output or SEND requests.
			sendMsg (KW_RECV, buf.length +" "+ f2uri);
			sendData (buf);
			buf = null;
			state = 2;
			break;
		    }
		}
	    }
	}

        /**
         * Sends the whole array.
         */
        public byte [] runbuf (byte [] inbuf, String ext)
             throws IOException, ProtocolException
        {
            return runbuf(inbuf,inbuf.length,ext);
        }

        /**
         * Sends the first len bytes of inbuf in a one-shot session and returns the server's
         * output. If the server refuses the version, says BYE or reports ERR, inbuf itself is
         * returned.
         */
        public byte [] runbuf (byte [] inbuf, int len, String ext) 
             throws IOException, ProtocolException
	{
            byte [] outbuf=inbuf;
	    short state = 0;

	    for (;;) {
		recvMsg ();
		switch (state) {
		case 0 : {
		    switch (kwd) {
			case KW_HELO :
			    if (isGood (arg)) {
				sendMsg (KW_HELO, "3.3.1 Trial");
				break;
			    }
			    ERR ("incompatible version");
			    sendMsg (KW_BYE, "version discrepancy");
			    return outbuf;
			case KW_BYE :
			    ERR (arg);
			    return outbuf;
			case KW_OK :
			case KW_WARN : {
			    if (kwd == KW_OK) {
				OK (arg);
			    } else {
				WARN (arg);
			    }
			    sendMsg (KW_SET, "OUTPUT_PRODUCER="+ Driver.getOutputProducer ());
			    if (User.getProperty ("com.ixrivia.xep.VALIDATE") != null)
				sendMsg (KW_SET, "VALIDATE="+ Util.getBoolProperty ("com.ixrivia.xep.VALIDATE", true));
                            // In this variant ext takes the place of the file URL in the RECV
                            // header, and the data goes out right after the handshake settings.
                            sendMsg (KW_RECV, len +" "+ ext);
                            sendData (inbuf,len);
			    state = 2;
			    break;
			}
			case KW_ERR :
			case KW_LOG :
			case KW_RECV :
			case KW_SEND :
			case KW_SET :
			    throw new ProtocolException (
				"unexpected command '"+ kwnam [kwd] +"'");
			default:
			    throw new InternalException (
				"invalid keyword "+ kwd);
		    }
		    break;
		}

		case 2: {
		    switch (kwd) {
			case KW_HELO :
			case KW_SET :
			    throw new ProtocolException (
				"unexpected command '"+ kwnam [kwd] +"'");
			case KW_BYE :
			    ERR (arg);
			    return outbuf;
			case KW_OK :
			    OK (arg);
			    break;
			case KW_WARN :
			    WARN (arg);
			    break;
			// With only one buffer per session, an ERR closes the session at once instead of
			// moving on.
			case KW_ERR :
			    ERR (arg);
			    sendMsg (KW_BYE, "no more files");
			    return outbuf;
			case KW_LOG :
			    LOG (arg);
			    break;
                        case KW_RECV :
			    int idx = arg.indexOf (' ');
			    if (idx == -1)
                throw new ProtocolException(
				"RECV: got '"+ arg +"', expected 'size extension'");
			    // The first result received ends the session: BYE is sent and the output bytes are
			    // returned.
			    outbuf = recvData(
				Integer.decode (arg.substring (0, idx)));
                            sendMsg(KW_BYE, "no more files");
                            return outbuf;
			case KW_SEND : {
			    if (sent.containsKey (arg)) {
				sendMsg (KW_OK, "sent earlier");
				break;
			    }
			    File file = new File (arg);
			    if (file.exists ()) {
				InputStream inf = new BufferedInputStream (
				    new FileInputStream (arg));
				byte [] buf = new byte [
				    (int) file.length ()];
				int offset = 0;
				while (offset < buf.length) {
				    int plen = inf.read (
					buf, offset, buf.length - offset);
				    if (plen == -1)
					break;
				    if (plen == 0) {
					// nothing available yet, wait a bit
					try {
					    Thread.currentThread ().sleep(10);
					} catch (InterruptedException e) {
					}
					continue;
				    }
				    if ((offset += plen) == buf.length)
					break;
				}
				inf.close ();
				inf = null;
				sendMsg (KW_RECV, Integer.toString (buf.length));
				sendData (buf);
				buf = null;
			    } else {
				sendMsg (KW_ERR, "file does not exist");
			    }
			    sent.put (arg, arg);
			    break;
			}
			default:
			    throw new InternalException (
				"invalid keyword "+ kwd);
		    }
		    break;
		}
		default: {
		    throw new InternalException (
			"illegal state "+ state);
		}
		}
	    }
	}

	/**
	 * Must run between sessions for a file changed on disk to be sent again, since sent otherwise
	 * answers repeat requests from memory.
	 */
	public void cleanup ()
	{
	    sent.clear ();
	}

	/**
	 * Switches and options come from Args; the remaining arguments are the files to convert.
	 */
	public static void main (String [] args) throws IOException, ProtocolException
	{
	    Args xx = new Args (args);
	    for (Enumeration optiter = xx.switches.elements ();
		optiter.hasMoreElements ();) {
		String optname = (String) optiter.nextElement ();
		// Only the "debug" switch is recognised; any other switch is ignored.
		if (optname.equals ("debug"))
		    DEBUG = true;
	    }
	    Properties sys = System.getProperties ();
	    for (Enumeration optiter = xx.options.keys ();
		optiter.hasMoreElements ();) {
		String key = (String) optiter.nextElement ();
		String value = (String) xx.options.get (key);
		// Options are stored as system properties and driver options under the common prefix; for
		// example "net.port" becomes "com.ixrivia.xep.net.port", which is read just below.
		if (!(key.startsWith ("com.ixrivia.xep."))) {
		    key = "com.ixrivia.xep." + key;
		}
		sys.put (key, value);
		Driver.setOption (key, value);
	    }
	    System.setProperties (sys);
	    try {
		// Configuration is built from the collected options; any failure prints the error and
		// exits with status 1 before a connection is attempted.
		new Conf (Driver.options, new DefaultLogger ());
	    } catch (Exception e) {
		System.err.println (e.toString ());
		System.exit (1);
	    }
	    // Without options the client connects to localhost on the protocol's PORT.
	    String host = Util.getStrProperty ("com.ixrivia.xep.net.host", "localhost");
	    int port = Util.getIntProperty ("com.ixrivia.xep.net.port", PORT);
	    
	    Socket client = new Socket (host, port);
	    Client cx = new Client (client);
	    try {
		cx.run (xx.arguments);
		// The finally block clears the sent map and closes the socket even if run throws.
		if (!(cx.rendered.isEmpty ())) {
		    System.err.println ("Generated:");
		    for (Enumeration out = cx.rendered.keys ();
			out.hasMoreElements ();) {
			// pairs: infile outfile
			String input = (String) out.nextElement ();
			System.err.println ("\t"+ input +" -> "+ cx.rendered.get (input));
		    }
		}
	    } finally {
		cx.cleanup ();
		client.close (); // IOException
	    }
	}                    
}
