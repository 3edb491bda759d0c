package com.ixrivia.xep.net;

import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.URLSpec;
import com.ixrivia.util.URLUtil;
import com.ixrivia.xep.Driver;
import com.ixrivia.xep.FOTarget;
import com.ixrivia.xep.FormatterImpl;
import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.lib.ConfigurationException;
import com.ixrivia.xep.lib.EventLogger;
import com.ixrivia.xep.lib.InternalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Properties;

import javax.xml.transform.sax.SAXSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Server extends Protocol {

    private Hashtable options = new Hashtable(); 	// options set by the client
    private static volatile int number = 0; 		// servers in this jvm (jvm sno)
    private int sno; 					// server number (server sno)
    private ErrorHandler eh = DefaultErrorHandler.eh;   // error handler

    public final void setErrorHandler(ErrorHandler eh) { this.eh = eh; }

    private static boolean initialized = false;
    public static void init() throws ConfigurationException {
        if (!initialized) {
            Driver.init();
            initialized = true;
        }
    }

    public Server (Socket sock) throws IOException {
	super(sock);
	sno = number++;

        options.put("OUTPUT_PRODUCER", Driver.getOutputProducer());

        logHandler = new LogHandler(this);
    }

    public InputStream getFile(String filename)  throws IOException, ProtocolException {
	sendMsg(KW_SEND, filename);
	recvMsg();
	switch (kwd) {
	case KW_OK:
	    return null;
	case KW_ERR:
            throw new FileNotFoundException(arg);
	case KW_RECV:
	    return new ByteArrayInputStream(recvData(Integer.decode(arg).intValue()));
	default:
	    throw new ProtocolException(kwd);
	}
    }

    private Hashtable files = new Hashtable();		// files asked from the client, by name
    private Hashtable images = new Hashtable();		// images made from file: URLs, by URL
    private static final byte[] NONE = new byte[0];	// a file the client does not have

    // The contents of a file: URL that a request of this thread's connection names: its file is on
    // the client's disk, so the client is asked for it, once per connection. Null off a connection,
    // for other URLs, and for a file the client does not have: the server's own (the broken
    // image, the logo).
    public static byte[] clientFile(URLSpec src) throws IOException {
	Server s = server();
	if (s == null || !"file".equalsIgnoreCase(src.getProtocol())) {
	    return null;
	}
	String name = URLUtil.toFile(src).getPath();
	byte[] data = (byte[]) s.files.get(name);
	if (data == null) {
	    try {
		InputStream in = s.getFile(name);
		data = in == null ? NONE : in.readAllBytes();
	    } catch (FileNotFoundException e) {
		data = NONE;
	    } catch (ProtocolException e) {
		throw new IOException("cannot retrieve '" + src + "', protocol error: " + e.getMessage());
	    }
	    s.files.put(name, data);
	}
	return data == NONE ? null : data;
    }

    // The images that this thread's connection makes from file: URLs (clientFile), cached apart
    // from the other connections'. Null off a connection and for other URLs.
    public static Hashtable clientImages(URLSpec src) {
	Server s = server();
	return s == null || !"file".equalsIgnoreCase(src.getProtocol()) ? null : s.images;
    }

    // A formatter fixes VALIDATE when it is built, so each value a client sets, and the server's
    // own setting when it sets none, gets its own, built once with the server's command-line
    // options and shared by the connections. Its own messages (fonts, images, cache) go to
    // the server's standard error; those of a request go to the client.
    private static Hashtable formatters = new Hashtable();

    private static synchronized FormatterImpl formatter (String validate) throws ConfigurationException {
	String key = validate == null ? "" : validate;
	FormatterImpl f = (FormatterImpl) formatters.get(key);
	if (f == null) {
	    Properties p = new Properties(Driver.options);
	    if (validate != null) p.put("VALIDATE", validate);
	    formatters.put(key, f = new FormatterImpl(p));
	}
	return f;
    }

    private FormatterImpl formatter = null;		// the formatter of this connection's requests

    private static Hashtable srvtab = new Hashtable();
    private static Thread thread = null;
    private static Server server = null;

    public static synchronized Server server () {
	if (thread != Thread.currentThread()) {
	    thread = Thread.currentThread();
	    server = (Server) srvtab.get(thread);
	}
	return server;
    }

    private static synchronized void bind (Server s) {
	srvtab.put(thread = Thread.currentThread(), server = s);
    }

    private static synchronized void release () {
	srvtab.remove(Thread.currentThread());
	thread = null;
	server = null;
    }

    public void run () throws IOException, ProtocolException {
	try {
	    bind(this);
	    sendMsg(KW_HELO, "3.3.1 Trial");
	    recvMsg();
	    if ((kwd != KW_HELO) || !isGood(arg)) {
		sendMsg(KW_BYE, "incompatible version");
		return;
	    }
	    
	    sendMsg(KW_OK, "waiting for files");
	    
	    for (;;) {
		recvMsg();
		switch (kwd) {
		case KW_OK:
		case KW_WARN:
		case KW_ERR:
		    break;
	    
		case KW_BYE:
		    return;
	    
		case KW_LOG:
		case KW_HELO:
		case KW_SEND:
		    throw new ProtocolException(kwd);
	    
		case KW_SET:
		    {
			int n = arg.indexOf('=');
			if (n == -1) {
			    throw new ProtocolException("SET: got '" + arg + "', expected <name>=<value>");
			}
			options.put(arg.substring(0, n), arg.substring(n+1));
		    }
		    break;
                    
		case KW_RECV:
		    {
			int n = arg.indexOf(' ');
			if (n == -1) {
			    throw new ProtocolException("RECV: got '" + arg + "', expected 'size systemId'");
			}
			String systemId = arg.substring(n+1);
			arg = arg.substring(0, n);
                        InputStream stm = new ByteArrayInputStream(recvData(Integer.decode(arg).intValue()));
                        EventLogger.logger().setContentHandler(logHandler);
                        Class producerClass = null;
                        String producerName = (String)options.get("OUTPUT_PRODUCER");
                        String format = Driver.getOutputFormat(producerName);
                        try {
                            producerClass = Driver.getProducerClass(producerName);
                            if (!H4base.class.isAssignableFrom(producerClass)) {
                                sendMsg(KW_BYE, 
                                        "Output producer " + producerClass.getName() + " cannot be used " +
                                        "in com.ixrivia.xep.Driver.main() because it is not a subclass of " +
                                        "com.ixrivia.xep.gen.H4base");
                                return;
                            }
                        } catch (ClassNotFoundException e) {
                            sendMsg(KW_BYE, "Output producer class " + 
                                    (String)options.get("OUTPUT_PRODUCER") + 
                                    " not found in the classpath; please check the configuration");
                            return;
                        } catch (Exception e) {
                            sendMsg(KW_BYE, e.toString());
                            return;
                        }
                        InputSource input = null;
			try {
                            input = new com.ixrivia.sax.InputSource(stm);
                            input.setSystemId(systemId);
                            H4base producer = null;
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
			    try {
                                formatter = formatter((String) options.get("VALIDATE"));
                                producer = (H4base) formatter.createGenerator(new FOTarget(bos, format), EventLogger.logger());
                            } catch (ConfigurationException e) {
                                sendMsg(KW_BYE, "Cannot create a new instance of the output "
                                        + "producer class: " + e.toString());
                                return;
                            } catch (Exception e) {
                                eh.exception("problem creating output producer: ", e);
                                sendMsg(KW_BYE, e.toString());
                                return;
                            }
                            String ofmt = producer.outFormat();
                            formatter.render(new SAXSource(input), producer, EventLogger.logger());
                            producer = null;
                            int size = bos.size();
                            byte[] data = bos.toByteArray();
                            bos = null;
                            sendMsg(KW_RECV, Integer.toString(size) + " " + ofmt);
                            sendData(data);
                            data = null;
			} catch (Exception e) {
                            eh.exception("problem formatting document: ", e);
                            sendMsg(KW_ERR, "error formatting document:" + e.toString());
			}
		    }
		    break;
	    
		default:
		    throw new InternalException("invalid command " + kwd);
		}
	    }

	} finally {
            Driver.cleanup();
            if (formatter != null) formatter.cleanup();
	    release();
	}
    }

    public String toString() {
	return Integer.toString(sno);
    }

    private final LogHandler logHandler;

    // Forwards log events in the XEP log namespace to the client as LOG messages
    private static final class LogHandler extends DefaultHandler {

        private final Server owner;

        private LogHandler(Server owner) { this.owner = owner; }

        public synchronized void startDocument()
        throws SAXException
        {
            try {
                owner.sendMsg(KW_LOG, "<document>");
            } catch (IOException e) {
                throw new SAXException(e.getMessage());
            }
        }

        public synchronized void endDocument()
        throws SAXException
        {
            try {
                owner.sendMsg(KW_LOG, "</document>");
            } catch (IOException e) {
                throw new SAXException(e.getMessage());
            }
        }

        public synchronized void processingInstruction(String target, String data)
        throws SAXException
        {
        }

        public synchronized void startElement(String namespaceURI, String localName,
                                              String qName, Attributes atts)
        throws SAXException
        {
            if ("http://www.ixrivia.com/XEP/log".equals(namespaceURI)) {
                try {
                    StringBuffer buf = new StringBuffer().append('<').append(localName);
                    int nat = atts.getLength();
                    for (int i = 0; i != nat; ++i)
                        buf .append(' ')
                            .append(atts.getLocalName(i))
                            .append('=')
                            .append('"')
                            .append(atts.getValue(i))
                            .append('"');
                    buf.append('>');
                    owner.sendMsg(KW_LOG, buf.toString());
                } catch (IOException e) {
                    throw new SAXException(e.getMessage());
                }
            }
        }

        public synchronized void endElement(String namespaceURI, String localName,
                                            String qName)
        throws SAXException
        {
            if ("http://www.ixrivia.com/XEP/log".equals(namespaceURI)) {
                try {
                    owner.sendMsg(KW_LOG, new StringBuffer().append("</").append(localName).append(">").toString());
                } catch (IOException e) {
                    throw new SAXException(e.getMessage());
                }
            }
        }

        public synchronized void characters(char ch[], int start, int length)
        throws SAXException
        {
            for (int i = 0; i != ch.length; ++i)
                if (ch[i] == '\n') ch[i] = ' ';
            try {
                owner.sendMsg(KW_LOG, new String(ch, start, length));
            } catch (IOException e) {
                throw new SAXException(e.getMessage());
            }
        }

        public synchronized void ignorableWhitespace(char ch[], int start, int length)
        throws SAXException
        {
        }

    }

}
