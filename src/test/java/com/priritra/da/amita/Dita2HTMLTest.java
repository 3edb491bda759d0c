/*
 * Runs Dita2HTML in a child JVM whose working directory is a temporary folder holding copies of
 * sort.xsl and "Full Attributes.xsl" and an input file. The first test writes "My File.xml" and
 * reads back s_MyFile.xml, with element children sorted by name and attributes kept, and
 * s_MyFile.htm, which lists the attributes. The second puts an input without an extension in a
 * folder named with a dot and checks that both outputs land beside it.
 */
package com.priritra.da.amita;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import junit.framework.TestCase;

/**
 * Dita2HTML run as the user runs it: from a folder that holds its two stylesheets.
 */
public class Dita2HTMLTest extends TestCase {

    public void testSortsThenListsAttributes() throws Exception {
        File dir = Files.createTempDirectory("dita").toFile();
        // "007_amita" is relative, so the test must run from the folder that holds it.
        for (String xsl : new String[] { "sort.xsl", "Full Attributes.xsl" }) {
            Files.copy(new File("007_amita", xsl).toPath(), new File(dir, xsl).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.write(new File(dir, "My File.xml").toPath(), ("<topic id=\"t1\"><title>T</title><body audience=\"all\">"
                + "<p/><note type=\"tip\"/><ol/></body><alt/></topic>").getBytes("UTF-8"));

        // The class path is target/classes alone, and inheritIO shows the child's output in the
        // test log.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                new File("target/classes").getAbsolutePath(), Dita2HTML.class.getName(), "My File.xml")
                .directory(dir).inheritIO().start();
        assertEquals(0, p.waitFor());

        Element topic = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dir, "s_MyFile.xml")).getDocumentElement();
        // The name "My File.xml" loses its blank and gets an "s_" prefix; alt, body and title come
        // out in name order.
        assertEquals("alt body title", childNames(topic));
        // Sorting reaches nested elements too: p, note, ol become note, ol, p.
        assertEquals("note ol p", childNames((Element) topic.getElementsByTagName("body").item(0)));
        assertEquals("all", ((Element) topic.getElementsByTagName("body").item(0)).getAttribute("audience"));

        String html = new String(Files.readAllBytes(new File(dir, "s_MyFile.htm").toPath()), "UTF-8");
        for (String s : new String[] { "<html", "topic", "id", "t1", "audience", "all", "type", "tip" }) {
            assertTrue(s + " in " + html, html.contains(s));
        }
        // The body's attribute must be listed before that of the note inside it.
        assertTrue(html, html.indexOf("audience") < html.indexOf("tip"));
    }

    /** A file in a subfolder, here one with a dot in its name, gets its outputs beside it. */
    public void testFileInSubfolder() throws Exception {
        File dir = Files.createTempDirectory("dita").toFile();
        for (String xsl : new String[] { "sort.xsl", "Full Attributes.xsl" }) {
            Files.copy(new File("007_amita", xsl).toPath(), new File(dir, xsl).toPath());
        }
        // The dot in "v1.0" must not be taken as the start of an extension: the outputs are
        // s_notes and s_notes.htm.
        new File(dir, "v1.0").mkdir();
        Files.write(new File(dir, "v1.0/notes").toPath(), "<topic id=\"t1\"/>".getBytes("UTF-8"));

        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                new File("target/classes").getAbsolutePath(), Dita2HTML.class.getName(), "v1.0/notes")
                .directory(dir).inheritIO().start();
        assertEquals(0, p.waitFor());
        assertTrue(new File(dir, "v1.0/s_notes").exists());
        assertTrue(new File(dir, "v1.0/s_notes.htm").exists());
    }

    /**
     * Joins the names of element children with single blanks, skipping text and other nodes.
     */
    private static String childNames(Element e) {
        StringBuilder sb = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                sb.append(sb.length() == 0 ? "" : " ").append(n.getNodeName());
            }
        }
        return sb.toString();
    }
}
