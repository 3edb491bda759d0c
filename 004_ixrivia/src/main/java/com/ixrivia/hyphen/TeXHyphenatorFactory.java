package com.ixrivia.hyphen;

import com.ixrivia.sax.ConfigHandler;
import com.ixrivia.sax.ConfigHandlerAdapter;
import com.ixrivia.sax.InputSource;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.URLSpec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
* The class to support multiple hyphenators.
*
* Here is sample config file:
*<PRE>
*&lt;?xml version="1.0"?>
*&lt;!DOCTYPE g:hyphenation-list SYSTEM "../config/hyphenation.dtd">
*
*&lt;hyphenation-list>
*  &lt;language codes="cs, cze, czech" name="Czech">
*    &lt;hyphenation pattern="cs.tex" encoding="iso8859-2" />
*  &lt;/language>
*  &lt;language codes="da, dan, danish, dansk" name="Danish">
*    &lt;hyphenation pattern="da.tex" encoding="iso8859-1" />
*  &lt;/language>
*  &lt;language codes="de, deu, ger, german, deutsch" name="German">
*    &lt;hyphenation pattern="de.tex" encoding="iso8859-1" />
*  &lt;/language>
*  &lt;language codes="en, eng, english" name="American English">
*    &lt;hyphenation pattern="en-us.tex" encoding="iso8859-1" />
*  &lt;/language>
*  &lt;language codes="en-gb, en-uk, eng-gb, eng-uk, english-gb" name="British English">
*    &lt;hyphenation pattern="en-gb.tex" encoding="iso8859-1" />
*  &lt;/language>
*  ...
*&lt;/hyphenation-list>
*</PRE>
*
* <p>


<p class=Cfg><a name=Cfg-hyphenation-list>hyphenation-list</a></p>

<p class=CfgFlg>Child of:</p>

<p class=CfgDet><a
href="#Cfg-root">root</a></p>

<p class=CfgFlg>Children:</p>

<p class=CfgDet><a href="#Cfg-language">language</a>*</p>

<p class=CfgVal>Contains hyphenation alphabets</p>

<p class=Cfg><a name=Cfg-language>language</a></p>

<p class=CfgFlg>Child of:</p>

<p class=CfgDet><a
href="#Cfg-hyphenation-list">hyphenation-list</a></p>

<p class=CfgFlg>Children:</p>

<p class=CfgDet><a href="#Cfg-hyphenation">hyphenation</a>?</p>

<p class=CfgAtr>Attributes:</p>

<p class=CfgDet><a href="#Cfg-language-codes">codes</a> &nbsp;&nbsp; CDATA
#REQUIRED</p>

<p class=CfgDet><a href="#Cfg-language-name">name</a> &nbsp;&nbsp; CDATA
#IMPLIED</p>

<p class=CfgVal>One <strong>language</strong> element contains information
for one hyphenation alphabet (e.g. The name of the language, ISO 639 language
code, name of the file representing alphabet itself). Attribute <strong>name</strong> is the name of the
alphabet. Attribute&nbsp;<strong>codes</strong> identifies language in
internal&nbsp;XSL-to-PDF conversion tables and contains a sequence of any non-empty
string tokens separated by any of the characters comma (,), space ( ), tab
(\t), carriage return (\r), newline (\n).</p>

<p class=Cfg><a name=Cfg-hyphenation>hyphenation</a></p>

<p class=CfgFlg>Child of:</p>

<p class=CfgDet><a href="#Cfg-language">language</a></p>

<p class=CfgAtr>Attributes:</p>

<p class=CfgDet><a
href="#Cfg-hyphenation-encoding">encoding</a> &nbsp;&nbsp; CDATA #IMPLIED</p>

<p class=CfgDet><a
href="#Cfg-hyphenation-pattern">pattern</a> &nbsp;&nbsp; CDATA #REQUIRED</p>

<p>Defines URI for hyphenation pattern. Simple TeX hyphenation patterns (as
in poladopt.tex) is assumed.</p>

<p class=Cfg><a name=Cfg-language-codes>language/@codes</a></p>

<p class=CfgVal>Lists ISO 639 codes for the language.</p>

<p class=Cfg><a name=Cfg-language-name>language/@name</a></p>

<p class=CfgVal>Denotes human-readable name of the language for which hyphenation
is defined.</p>

<p class=Cfg><a name=Cfg-hyphenation-pattern>hyphenation/@pattern</a></p>

<p class=CfgVal>Provides URI for the hyphenation pattern.</p>

<p class=Cfg><a name=Cfg-hyphenation-encoding>hyphenation/@encoding</a></p>

<p class=CfgVal>Sets encoding of the file referenced by <a
href="#Cfg-hyphenation-pattern">hyphenation/@pattern</a>. This encoding is applied
when converting byte-stream which represents hyphenation pattern to characters.
If this attribute is missing then default iso8859-1 encoding is assumed.</p>

* </p>
*/
public class TeXHyphenatorFactory
implements HyphenatorFactory
{
    /**
     * Set by startDocument from the context's "document" entry and prefixed to every message.
     * Until then, messages start with "null: ".
     */
    private String configFileName=null;

    /**
     * Maps each lower-cased language code to its HyphenatorRecord. All codes of one language
     * element share one record, so its pattern file is loaded once.
     */
    private final Hashtable langtab = new Hashtable();
    /**
     * Holds where a language's pattern lives and loads the hyphenator on first request.
     */
    class HyphenatorRecord
    {
        final String language;
        final URLSpec table;
        final String encoding;
        Hyphenator hyphenator = null;
        HyphenatorRecord(String l, URLSpec t, String enc)
        {
            language = l;
            table = t;
            encoding = enc;
        }
        /**
         * Synchronized so that concurrent first calls load the table once. A failed load caches
         * the fallback, so later calls never retry.
         */
        synchronized Hyphenator getHyphenator()
        {
            if(hyphenator != null) return hyphenator;
            try
            {
                InputStream in = table.openStream();
                try
                {
                    // A language without an encoding attribute is read as ISO-8859-1.
                    Reader reader = new BufferedReader(
                        new InputStreamReader(in, encoding==null?"ISO-8859-1":encoding));
                    hyphenator = new TeXHyphenator(reader, errHandler);
                }
                catch(UnsupportedEncodingException iee)
                {
                    printError("Unsupported encoding: "+encoding);
                    hyphenator = fallbackHyphenator;
                }
                finally
                {
                    // Closes the stream whether the patterns parsed or the encoding was rejected.
                    in.close();
                }
            }
            catch(Exception e)
            {
                // Any other failure also falls back to the dumb hyphenator, including opening the
                // URL or parsing the patterns.
                printException("Cannot initialize hyphenator for language "+language, e);
                hyphenator = fallbackHyphenator;
            }
            return hyphenator;
        }
    }

    final private ErrorHandler errHandler;
    /**
     * Returned for a null language, an unknown code and any load failure.
     */
    final private Hyphenator fallbackHyphenator = new DumbHyphenator();

    /**
     *
     * @param hyphenlist points to config file with hyphenation lists
     * @param eh deals with errors when reading hyphenation patterns
     */
    public TeXHyphenatorFactory(URLSpec hyphenlist, ErrorHandler eh)
    throws IOException, SAXException
    {
        this.errHandler = eh;
        // Parsing runs to completion here, so langtab is filled before the constructor returns.
        // Relative pattern URIs resolve against hyphenlist.
        XMLReader xmlreader = XMLReaderFactory.createXMLReader();
        xmlreader.setContentHandler
        (
            new ConfigHandlerAdapter(new Config(), hyphenlist)
        );
        xmlreader.parse(new InputSource(hyphenlist));
    }

    /**
     *
     * @param src config file with hyphenation lists
     * @param reader parser used to read the config file
     * @param eh deals with errors when reading hyphenation patterns
     */
    public TeXHyphenatorFactory(org.xml.sax.InputSource src, XMLReader reader, ErrorHandler eh)
    throws IOException, SAXException
    {
        this.errHandler = eh;
        reader.setContentHandler
        (
            new ConfigHandlerAdapter(new Config(), new URLSpec(src.getSystemId()))
        );
        reader.parse(src);
    }

    /**
     * This method loads TeX hyphenation table if necessary and returns
     * appropriate hyphenator for given language.
     */
    public Hyphenator getHyphenator(String lang)
    {
        if(lang==null) return fallbackHyphenator;
        // Lookup ignores case and surrounding spaces, matching the lower-cased keys stored during
        // parsing.
        lang = lang.toLowerCase().trim();
        HyphenatorRecord hr =
            (HyphenatorRecord)langtab.get(lang);
        if(hr==null)
        {
            // An unknown code falls back to the part before the first hyphen, so "de-AT" becomes
            // "de". "en-gb" still matches its own entry first.
            int pos = lang.indexOf('-');
            if(pos!=-1)
            {
                lang = lang.substring(0, pos).trim();
                hr =
                    (HyphenatorRecord)langtab.get(lang);
            }
        }
        return (hr==null)?fallbackHyphenator:hr.getHyphenator();
    }

    /**
     * Receives config events. skip counts how deep the parser is inside an element being ignored.
     */
    private class Config
    implements ConfigHandler
    {
        public void startDocument(Hashtable context)
        {
            configFileName = (String)context.get("document");
        }
        public void endDocument(Hashtable context)
        throws SAXException
        {
        }
        public void startElement(String uri, String name, String qname, Attributes attrs,
                                 Hashtable context)
        {
            // Every nested start adds one and every end takes one away, so skipping stops exactly
            // after the ignored element's end tag.
            if(skip > 0)
            {
                skip++;
                return;
            }
            // Elements in other namespaces are passed over, but their children are still examined.
            if(!"".equals(uri) && !"http://www.ixrivia.com/XEP/config".equals(uri))
            {
                return;
            }
            if(name.equals("language"))
            {
                String langCodes = getRequiredValue(name, attrs, "codes");
                if(langCodes==null) return;
                // A following hyphenation element reads these codes and the name from the context.
                context.put("language-codes", langCodes);
                String langName = attrs.getValue("name");
                if(langName!=null) context.put("language", langName);
            }
            else if(name.equals("hyphenation"))
            {
                String codes = (String)context.get("language-codes");
                // Without codes in the context, the element is treated as lying outside a language
                // element.
                if(codes==null)
                {
                    printError("'hyphenation' element is not a child of 'language' element; element ignored");
                    // skip becomes 1 so that the matching endElement returns it to 0, ignoring
                    // this element's subtree.
                    skip = 1;
                    return;
                }
                String langName = (String)context.get("language");
                String patternName = getRequiredValue(name, attrs, "pattern");
                if(patternName==null) return;
                URLSpec pattern=null;
                try
                {
                    // Relative pattern names resolve against the "base" URL in the context.
                    pattern = new URLSpec((URLSpec)context.get("base"), patternName);
                }
                catch (MalformedURLException mue)
                {
                    printException("Invalid URL to hyphenation pattern for language " + langName, mue);
                    skip = 1;
                    return;
                }
                String encoding = attrs.getValue("encoding");
                // Codes split on spaces, tabs, line breaks and commas, so "en, eng, english" gives
                // three keys.
                StringTokenizer st = new StringTokenizer(codes, " \t\r\n,");
                if(!st.hasMoreTokens())
                {
                    printError("Empty list of codes for language "+langName);
                    skip = 1;
                    return;
                }
                // A code already present in langtab is replaced by this record.
                HyphenatorRecord hr = new HyphenatorRecord(langName, pattern, encoding);
                while(st.hasMoreTokens())
                {
                    langtab.put(st.nextToken().toLowerCase(), hr);
                }
            }
        }
        public void endElement(String uri, String name, String qname, Hashtable context)
        {
            if(skip > 0)
            {
                skip--;
                return;
            }
            if(!"".equals(uri) && !"http://www.ixrivia.com/XEP/config".equals(uri))
            {
                return;
            }
        }
        public void characters(char[] text, int offset, int length, Hashtable context)
        {
            if(skip > 0) return;
        }
        public void processingInstruction(String target, String data, Hashtable context)
        {
            if(skip > 0) return;
        }
        /**
         * Logs a missing attribute and sets skip, so the caller's return ignores the element and
         * its content.
         */
        private final String getRequiredValue(String name, Attributes attrs, String att)
        {
            String value = attrs.getValue(att);
            if(value==null)
            {
                printError("Mandatory attribute '"+att+"' is missing on element '"+name+"'; element skipped");
                skip = 1;
            }
            return value;
        }
        private static final String NSURI = "http://www.ixrivia.com/XEP/config";
        private int skip =  0;
    }

    /**
     * Translates warning messages to errHandler.warning([config file name]+": "+message)
     */
    public void printWarning(String message)
    {
        // A null handler silences all messages.
        if(errHandler==null) return;
        // Locking the handler keeps messages from concurrent hyphenator loads from interleaving.
        synchronized(errHandler)
        {
            errHandler.warning(configFileName+": "+message);
        }
    }

    /**
     * Translates error messages to errHandler.error([config file name]+": "+message)
     */
    public void printError(String message)
    {
        if(errHandler==null) return;
        synchronized(errHandler)
        {
            errHandler.error(configFileName+": "+message);
        }
    }

    /**
     * Translates exception messages to errHandler.exception([config file name]+": "+message, except)
     */
    public void printException(String message, Exception except)
    {
        if(errHandler==null) return;
        synchronized(errHandler)
        {
            errHandler.exception(configFileName+": "+message, except);
        }
    }
}
