/*
 * Runs the console setup in a child JVM against a distribution zip built for the test, then checks
 * the installed tree. setUp writes the zip into a fresh temporary res directory. setup puts that
 * directory and target/classes on the child's class path, feeds the answers on standard input, and
 * returns the exit code followed by all output, which each test inspects.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import junit.framework.TestCase;

/**
 * The console setup (Setup -c) run as the user runs it, on a distribution zip made here: answers
 * go to its standard input, the installed tree is checked afterwards.
 */
public class InstallTest extends TestCase {

    private File tmp;

    protected void setUp() throws Exception {
        tmp = Files.createTempDirectory("install").toFile();
        File res = new File(tmp, "res");
        res.mkdir();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(res, "xepdistr.zip")));
        String script = "run XEP_JAR from %XEP_HOME% on %JAVA_HOME%\n";
        // The zip holds a lib directory entry, a jar, a new xep.xml and four scripts. Each script
        // carries the XEP_JAR, %XEP_HOME% and %JAVA_HOME% placeholders that the install should
        // fill.
        String[][] entries = { { "lib/", null }, { "lib/xep-test.jar", "jar" }, { "xep.xml", "new config" },
                { "xep", script }, { "validate", script }, { "x4u", script }, { "xep.bat", script } };
        for (int i = 0; i < entries.length; i++) {
            zip.putNextEntry(new ZipEntry(entries[i][0]));
            // A null content marks a directory entry, which gets no bytes.
            if (entries[i][1] != null) {
                zip.write(entries[i][1].getBytes("UTF-8"));
            }
            zip.closeEntry();
        }
        zip.close();
    }

    private String setup(String answers) throws Exception {
        String cp = new File(tmp, "res") + File.pathSeparator + new File("target/classes").getAbsolutePath();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, "Setup", "-c")
                .redirectErrorStream(true).start();
        OutputStream in = p.getOutputStream();
        in.write(answers.getBytes("UTF-8"));
        // Closing standard input ends the answers, so the child reads end of input instead of
        // waiting for more.
        in.close();
        InputStream out = p.getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // All output is read before waitFor, so the parent is not left waiting while a child that
        // has filled the pipe blocks. Error output arrives in the same stream because of
        // redirectErrorStream.
        out.transferTo(text);
        return p.waitFor() + "\n" + text.toString("UTF-8");
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    private static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes("UTF-8"));
    }

    public void testConsoleInstall() throws Exception {
        File dir = new File(tmp, "formatter");
        dir.mkdir();
        // An existing xep.xml and licence in the target directory let the test check that the old
        // files are kept with a .old suffix.
        write(new File(dir, "xep.xml"), "old config");
        write(new File(dir, "license.xml"), "old licence");
        File licence = new File(tmp, "my-license.xml");
        write(licence, "<license/>");

        // The first answer accepts the agreement; the declined test shows that no refuses it. The
        // remaining answers give the directory and the licence path, with further yes answers
        // between them.
        String result = setup("yes\n" + dir + "\nyes\n" + licence + "\nyes\nyes\n");
        assertTrue(result, result.startsWith("0\n"));
        assertTrue(result, result.contains("Installation successful."));

        // Each script must come out with XEP_JAR replaced by the jar's name, %XEP_HOME% by the
        // install directory, and %JAVA_HOME% by the running JVM's home.
        String filled = "run xep-test.jar from " + dir + " on " + System.getProperty("java.home") + "\n";
        for (String name : new String[] { "xep", "validate", "x4u" }) {
            assertEquals(filled, read(new File(dir, name)));
            assertTrue(new File(dir, name).canExecute());
        }
        assertFalse(new File(dir, "xep.bat").exists());
        assertEquals("jar", read(new File(dir, "lib/xep-test.jar")));
        assertEquals("new config", read(new File(dir, "xep.xml")));
        assertEquals("old config", read(new File(dir, "xep.xml.old")));
        assertEquals("<license/>", read(new File(dir, "license.xml")));
        assertEquals("old licence", read(new File(dir, "license.xml.old")));
    }

    public void testDeclinedAgreementInstallsNothing() throws Exception {
        File dir = new File(tmp, "formatter");
        // Declining at the first question must end with exit code 1 before the directory is made.
        String result = setup("no\n" + dir + "\n");
        assertTrue(result, result.startsWith("1\n"));
        assertTrue(result, result.contains("Setup canceled"));
        assertFalse(dir.exists());
    }
}
