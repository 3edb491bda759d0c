/*
 * Turns one XML file into HTML in two XSLT passes: sort.xsl reorders the parsed input and writes
 * it beside the input, then that sorted file is parsed again and rendered with "Full
 * Attributes.xsl" into a .htm file. Stylesheet paths resolve against the working directory because
 * dataDir is empty.
 */
package com.priritra.da.amita;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class Dita2HTML {

	public static void main(String[] args) throws Exception {
		String dataDir = "";
		System.out.println(args.length);
		// Any other argument count only prints a message and returns normally.
		if (args.length != 1)
			System.out.println("program expects one file name");
		else {
		String inputFileName = args[0];
		String sortxsl = "sort.xsl";
		TransformerFactory factory = TransformerFactory.newInstance();
		// first pass: sort the input document
		Source xslt = new StreamSource(new File(dataDir + sortxsl));
		Transformer transformer = factory.newTransformer(xslt);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		File fXmlFile = new File(dataDir + inputFileName);
		Document doc = dBuilder.parse(fXmlFile);
		DOMSource updatedDomSource = new DOMSource(doc);
		// For example, "My Topic.xml" becomes "s_MyTopic.xml" in the same directory.
		File sortedFile = new File(fXmlFile.getParentFile(), "s_" + fXmlFile.getName().replaceAll("\\s+", ""));
		transformer.transform(updatedDomSource, new StreamResult(sortedFile));
		// second pass: render the sorted document as HTML
		xslt = new StreamSource(new File(dataDir + "Full Attributes.xsl"));
		transformer = factory.newTransformer(xslt);
		// The second pass reads the sorted output back from disk and reuses the same builder.
		doc = dBuilder.parse(sortedFile);
		updatedDomSource = new DOMSource(doc);
		String htmFile = sortedFile.getPath();
		int extensionIndex = htmFile.lastIndexOf(".");
		// A dot that sits only in a directory name, as in "a.b/s_x", is ignored, so ".htm" is
		// appended instead.
		if (extensionIndex < htmFile.lastIndexOf(File.separatorChar))
			extensionIndex = -1;
		// For example, "dir/s_MyTopic.xml" becomes "dir/s_MyTopic.htm".
		htmFile = ((extensionIndex < 0 ? htmFile : htmFile.substring(0, extensionIndex)) + ".htm");
		transformer.transform(updatedDomSource, new StreamResult(new File(htmFile)));
		}
	}
}
