package com.ixrivia.xep.net;

import com.ixrivia.util.Hashtable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class Protocol {

    protected static boolean DEBUG = false;

    protected static final short KW_HELO = 0;
    protected static final short KW_BYE = 1;
    protected static final short KW_OK = 2;
    protected static final short KW_WARN = 3;
    protected static final short KW_ERR = 4;
    protected static final short KW_LOG = 5;
    protected static final short KW_RECV = 6;
    protected static final short KW_SEND = 7;
    protected static final short KW_SET = 8;

    protected static final Hashtable kwtab = new Hashtable();
    static {
	kwtab.put("HELO", new Short(KW_HELO));
	kwtab.put("BYE",  new Short(KW_BYE));
	kwtab.put("OK",   new Short(KW_OK));
	kwtab.put("WARN", new Short(KW_WARN));
	kwtab.put("ERR",  new Short(KW_ERR));
	kwtab.put("LOG",  new Short(KW_LOG));
	kwtab.put("RECV", new Short(KW_RECV));
	kwtab.put("SEND", new Short(KW_SEND));
	kwtab.put("SET", new Short(KW_SET));
    }

    protected static final String kwnam[] = {
	"HELO",
	"BYE",
	"OK",
	"WARN",
	"ERR",
	"LOG",
	"RECV",
	"SEND",
	"SET"
    };

    public static final int PORT = 6570;

    protected short kwd = -32768;
    protected String arg = null;

    private InputStream  in;
    private OutputStream out;

    protected Protocol (Socket sock) throws IOException {
	in  = sock.getInputStream();
	out = sock.getOutputStream();
    }

    protected void recvMsg () throws IOException, ProtocolException {
	ByteArrayOutputStream p;
	String       s;

	for (;;) {
	    p = new ByteArrayOutputStream();
	    for (;;) {
		int c = in.read();
		if (c == (int)'\n') break;
		if (c == -1) throw new SocketException("Socket closed");
		p.write(c);
	    }
	    if (p.toString("UTF-8").trim().length() != 0) break;
	}
	
	s = p.toString("UTF-8");
	debug("received message: " + s);
	int n = s.indexOf(' ');
	String kw = (n == -1) ? s : s.substring(0, n);
	if (!kwtab.containsKey(kw)) {
	    throw new ProtocolException("unknown command '" + kw + "'");
	}
	kwd = ((Short)kwtab.get(kw)).shortValue();
	arg = (n == -1) ? "" : s.substring(n+1);
    }

    protected void sendMsg (short kw, String arg) throws IOException {
	// A message is one line of UTF-8, as recvMsg reads it: the line breaks of a text (an exception
	// with its cause) become spaces.
	String	s = kwnam[kw] + ' ' + arg.replace('\n', ' ');
	debug("sending message: " + s);
	s += '\n';
	out.write(s.getBytes("UTF-8"));
    }

    protected byte[] recvData (int size) throws IOException {
	debug("going to receive " + size + " bytes of data");
	byte[] data = new byte[size];
	int	n = 0;
	do {
	    int nn = in.read(data, n, data.length - n);
	    if (nn == -1) {
		throw new SocketException("Socket closed");
	    }
	    n += nn;
	} while (n != data.length);
	debug("" + n + " bytes of data received");
	return data;
    }

    protected void sendData(byte[] data) throws IOException {
	sendData(data, data.length);
    }

    protected void sendData (byte[] data, int sizeBytes) throws IOException {
	debug("sending " + sizeBytes + " bytes of data");
	out.write(data, 0, sizeBytes);
	debug("data sent");
    }

    protected boolean isGood (String vers) {
	return vers.length() > 0 && (vers.substring(0, 1)).equals("3.3.1 Trial".substring(0, 1));
    }

    private static final void debug (String msg) {
	if (DEBUG) System.err.println(msg);
    }

}
