package com.ixrivia.xep;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.graphics.Image;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.List;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.cmp.ImageFactory;
import com.ixrivia.xep.lib.LicenseException;
import com.ixrivia.xep.net.Client;
import com.ixrivia.xep.net.MTServer;
import com.ixrivia.xep.net.ProtocolException;
import com.ixrivia.xep.net.Server;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

/**
 * Every start of the formatter (command lines, server, API) ends at the licence refusal: no
 * licence that passes exists here. Each runs on the sample configuration, next to a licence
 * file without a signature. Starts that exit the JVM run in a child process.
 */
public class StartsTest extends TestCase {

    private static final String FO = "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
        + "<fo:layout-master-set><fo:simple-page-master master-name=\"p\"><fo:region-body/>"
        + "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference=\"p\">"
        + "<fo:flow flow-name=\"xsl-region-body\"><fo:block>Hello</fo:block></fo:flow>"
        + "</fo:page-sequence></fo:root>";

    private static final String REFUSAL = "License check failed on license file '";

    private File dir;

    protected void setUp() throws Exception {
        dir = Files.createTempDirectory("starts").toFile();
        Files.copy(new File("002_part/src/main/distr/xep.xml").toPath(), new File(dir, "xep.xml").toPath());
        write("license.xml", "<?xml version=\"1.0\"?><license><owner>Someone</owner>"
              + "<expires>2099-01-01</expires></license>");
        write("hello.fo", FO);
        write("copy.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
              + "<xsl:template match=\"/\"><xsl:copy-of select=\".\"/></xsl:template></xsl:stylesheet>");
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
    }

    private String config() {
        return new File(dir, "xep.xml").getAbsolutePath();
    }

    /** Runs a main in a child JVM in the work folder; returns its output after checking the exit code. */
    private String run(int exit, String... args) throws Exception {
        ArrayList cmd = new ArrayList(Arrays.asList(new String[] {
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Dcom.ixrivia.xep.CONFIG=" + config() }));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(out, exit, p.waitFor());
        return out;
    }

    public void testDriverExitsAtRefusal() throws Exception {
        String out = run(1, "com.ixrivia.xep.Driver", "-version", "-quiet", "hello.fo");
        assertTrue(out, out.contains("XEP 3.3.1 Trial"));
        assertTrue(out, out.contains("unrecognized option quiet, skipping"));
        assertTrue(out, out.contains("Exiting: " + REFUSAL));
        assertFalse(new File(dir, "hello.pdf").exists());
    }

    /** An option on the command line ranks above the configuration file's. */
    public void testCommandLineOptionOverridesConfiguration() throws Exception {
        Files.copy(new File(dir, "license.xml").toPath(), new File(dir, "other.xml").toPath());
        String out = run(1, "com.ixrivia.xep.Driver", "-DLICENSE=other.xml", "hello.fo");
        assertTrue(out, out.contains("Exiting: " + REFUSAL + new File(dir, "other.xml").toURI().toURL()));
    }

    public void testJAXPDriverReportsRefusal() throws Exception {
        String out = run(0, "com.ixrivia.xep.JAXPDriver", "-xml", "hello.fo", "-xsl", "copy.xsl", "-out", "hello.pdf");
        assertTrue(out, out.contains("Exiting: " + REFUSAL));
        assertEquals(0, new File(dir, "hello.pdf").length());
    }

    public void testPrinterExitsAtRefusal() throws Exception {
        String out = run(127, "com.ixrivia.xep.Printer", "hello.xep");
        assertTrue(out, out.contains("Exiting: " + REFUSAL));
    }

    public void testServiceDoesNotStart() throws Exception {
        String out = run(1, "com.ixrivia.xep.net.SampleService");
        assertTrue(out, out.contains(LicenseException.class.getName() + ": " + REFUSAL));
        assertFalse(out, out.contains("XEP: started"));
    }

    /** The client checks the licence before it connects. */
    public void testClientExitsAtRefusal() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        String out = run(1, "-Dcom.ixrivia.xep.net.port=" + port, "com.ixrivia.xep.net.Client", "hello.fo");
        assertTrue(out, out.contains(LicenseException.class.getName() + ": " + REFUSAL));
    }

    /**
     * The connection loop takes a request without a licence, and the formatter refuses it; the
     * refusal with its cause (the missing licence file) stays on one protocol line.
     */
    public void testServerAnswersWithRefusal() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        new File(dir, "license.xml").delete();
        System.setProperty("com.ixrivia.xep.CONFIG", config());
        MTServer.launch(port);
        try {
            Socket s = connect(port);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
            assertEquals("HELO 3.3.1 Trial", in.readLine());
            OutputStream out = s.getOutputStream();
            out.write("HELO 2.0\n".getBytes("US-ASCII"));
            assertEquals("BYE incompatible version", in.readLine());
            s.close();

            s = connect(port);
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
            out = s.getOutputStream();
            assertEquals("HELO 3.3.1 Trial", in.readLine());
            out.write("HELO 3.3.1 Trial\n".getBytes("US-ASCII"));
            assertEquals("OK waiting for files", in.readLine());
            out.write(("RECV " + FO.length() + " " + new File(dir, "hello.fo").toURI() + "\n" + FO).getBytes("US-ASCII"));
            String bye = in.readLine();
            assertTrue(bye, bye.startsWith("BYE Cannot create a new instance of the output producer class: "
                                           + LicenseException.class.getName() + ": Cannot read license file '"));
            assertTrue(bye, bye.contains(java.io.FileNotFoundException.class.getName()));
            assertNull(in.readLine());
            s.close();
        } finally {
            MTServer.shutdown();
            System.clearProperty("com.ixrivia.xep.CONFIG");
        }
        new ServerSocket(port).close();   // the stopped server has freed its port
    }

    /** launch() opens its socket in the server thread: wait until it listens. */
    private static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("localhost", port);
            } catch (java.net.ConnectException e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    /**
     * A server connection asks its client for an image's file by the path the client opens: a
     * folder with a space and a non-ASCII letter is decoded from the URL and stays whole on the
     * protocol line.
     */
    public void testServerAsksClientForImageByPath() throws Exception {
        File img = new File(dir, "cl d\u00e9/img.gif");
        img.getParentFile().mkdir();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "gif", img);
        ArrayList sent = new ArrayList();
        serveImage(imageFactory(), img.toURI().toString(), sent);
        assertEquals(Arrays.asList(new String[] {img.getPath()}), sent);
    }

    /**
     * A connection makes a file: image from its own client's file: an image that another
     * connection made from the same path, through the same image factory, does not stand in for
     * it (the factory is not cleaned between the two, as when the connections overlap).
     */
    public void testServerConnectionsKeepTheirClientsImages() throws Exception {
        File img = new File(dir, "img.gif");
        ImageFactory factory = imageFactory();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "gif", img);
        Image first = serveImage(factory, img.toURI().toString(), new ArrayList());
        ImageIO.write(new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB), "gif", img);
        ArrayList sent = new ArrayList();
        Image second = serveImage(factory, img.toURI().toString(), sent);
        assertEquals(Arrays.asList(new String[] {img.getPath()}), sent);
        assertEquals(2 * first.width, second.width, 1e-9);
    }

    private static ImageFactory imageFactory() throws Exception {
        ErrorHandler eh = new DefaultErrorHandler();
        URLCache cache = new URLCache(eh);
        return new ImageFactory(new FontCatalog(cache, eh), cache, eh, null);
    }

    /**
     * Runs one connection, its client sending hello.fo: when the document has come, the server
     * makes the image at url on the connection's thread, as its formatter would, and then ends at
     * the refusal. The paths of the files that the client sent are added to sent.
     */
    private Image serveImage(final ImageFactory factory, final String url, final ArrayList sent) throws Exception {
        ServerSocket listen = new ServerSocket(0);
        final Socket c = new Socket("localhost", listen.getLocalPort());
        Socket s = listen.accept();
        listen.close();
        final Exception[] failed = new Exception[1];
        Thread client = new Thread() {
            public void run() {
                try {
                    new Client(c).run(new List().append(new File(dir, "hello.fo").getPath()));
                } catch (Exception e) {
                    failed[0] = e;
                }
            }
        };
        client.start();
        final Image[] image = new Image[1];
        Server server = new Server(s) {
            public InputStream getFile(String filename) throws IOException, ProtocolException {
                InputStream in = super.getFile(filename);
                sent.add(filename);
                return in;
            }

            private boolean document = true;   // the first data is the document

            protected byte[] recvData(int size) throws IOException {
                byte[] data = super.recvData(size);
                if (document) {
                    document = false;
                    try {
                        image[0] = factory.makeImage(new URLSpec(url));
                    } catch (Exception e) {
                        throw new IOException(e.toString());
                    }
                }
                return data;
            }
        };
        System.setProperty("com.ixrivia.xep.CONFIG", config());
        try {
            server.run();
        } finally {
            System.clearProperty("com.ixrivia.xep.CONFIG");
        }
        client.join();
        c.close();
        s.close();
        if (failed[0] != null) throw failed[0];
        return image[0];
    }

    /** A connection to a server that has already said its lines. */
    private static Socket[] connection(String said) throws Exception {
        ServerSocket listen = new ServerSocket(0);
        Socket c = new Socket("localhost", listen.getLocalPort());
        Socket s = listen.accept();
        listen.close();
        s.getOutputStream().write(said.getBytes("US-ASCII"));
        return new Socket[] {c, s};
    }

    /** A server's error on the document ends runbuf: it says there is no more and returns its input. */
    public void testClientBufferEndsAtServerError() throws Exception {
        Socket[] cs = connection("HELO 3.3.1 Trial\nOK waiting for files\nERR error formatting document\nBYE\n");
        byte[] fo = FO.getBytes("US-ASCII");
        assertSame(fo, new Client(cs[0]).runbuf(fo, "fo"));
        cs[0].close();
        String said = new String(cs[1].getInputStream().readAllBytes(), "US-ASCII");
        cs[1].close();
        assertTrue(said, said.endsWith("BYE no more files\n"));
    }

    /** The client writes the output beside its input, in a folder whose name has a dot too. */
    public void testClientWritesOutputBesideInput() throws Exception {
        File fo = new File(dir, "v1.0/hello");
        fo.getParentFile().mkdir();
        Files.copy(new File(dir, "hello.fo").toPath(), fo.toPath());
        Socket[] cs = connection("HELO 3.3.1 Trial\nOK waiting for files\nRECV 3 pdf\nPDF");
        new Client(cs[0]).run(new List().append(fo.getPath()));
        cs[0].close();
        cs[1].close();
        assertEquals("PDF", new String(Files.readAllBytes(new File(dir, "v1.0/hello.pdf").toPath()), "US-ASCII"));
    }

    public void testAPIsThrowRefusal() throws Exception {
        Properties options = new Properties();
        options.put("CONFIG", config());
        try {
            new FormatterImpl(options);
            fail("a formatter was built without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(REFUSAL));
        }
        System.setProperty("com.ixrivia.xep.CONFIG", config());
        try {
            new JNIDriver();
            fail("the native callers' driver started without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(REFUSAL));
        } finally {
            System.clearProperty("com.ixrivia.xep.CONFIG");
        }
    }

    /** JAXPDriver checks its arguments before it builds a formatter. */
    public void testJAXPDriverArguments() throws Exception {
        assertEquals("-xml switch must be followed by a file name\n", jaxpDriver(new String[] {"-xml"}));
        String out = jaxpDriver(new String[] {"-format", "BMP"});
        assertTrue(out, out.startsWith("Unsupported output format: BMP\nAvailable formats:"));
        assertTrue(out, out.contains(" XML"));
        out = jaxpDriver(new String[] {"-xml", new File(dir, "hello.fo").getPath(), "copy.xsl"});
        assertTrue(out, out.startsWith("Incorrect arguments for JAXPDriver\nUsage: com.ixrivia.xep.JAXPDriver"));
        out = jaxpDriver(new String[] {"-xml", new File(dir, "hello.fo").getPath(), "a=b=c"});
        assertTrue(out, out.startsWith("Stylesheet location not specified\nUsage:"));
        assertEquals("XML file not found: none.xml\n", jaxpDriver(new String[] {"-xml", "none.xml"}));
    }

    private static String jaxpDriver(String[] argv) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true, "UTF-8"));
        try {
            JAXPDriver.main(argv);
        } finally {
            System.setErr(err);
        }
        return bytes.toString("UTF-8").replace(System.lineSeparator(), "\n");
    }
}
