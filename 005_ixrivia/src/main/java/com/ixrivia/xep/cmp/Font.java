/*
 * Loads the font-list configuration once into static tables of font entries and aliases, then
 * turns formatting attributes into matching font entries. init parses the configuration with a SAX
 * handler that makes a TrueType or AFM entry for each font element and records aliases, so it has
 * to run before lookups read the tables. All keys are flattened by fontName, which removes space
 * characters and lowercases. findall builds candidate names from family, weight and style and
 * narrows the style and weight when nothing matches, ending with the default family. getTabEntry
 * loads metrics lazily and treats an entry whose metrics fail to load as absent.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.fonts.AFM;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.FontFileFormatError;
import com.ixrivia.sax.InputSource;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.ConfigurationException;
import com.ixrivia.xep.lib.EventLogger;
import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attributed;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Font
{
    private Font()
    {
    }
        
    /**
     * Keyed by flattened font name with TabEntry values; init fills it, getMetric can add keys to
     * it, and every caller shares it.
     */
    private static final Hashtable FontList = new Hashtable();
    /**
     * Maps a flattened alias to a flattened font name; getTabEntry follows a single level of
     * aliasing.
     */
    private static final Hashtable FontAliases = new Hashtable();
    
    /**
     * Thresholds read only by weightName; see the mapping there.
     */
    private static final int EXTRA_BOLD = 901;
    private static final int BOLD = 550;
    private static final int NORMAL = 350;
    private static final int LIGHT = 0;
    private static final int EXTRA_LIGHT = 0;

    /**
     * One font-list entry holding its embedding flags and its lazily loaded metrics; subclasses
     * add the file paths the metrics come from.
     */
    public static class TabEntry extends FontDescriptor
    {

        public String name = null;
        public boolean embed;
        public boolean subset;
	public AFM metric = null;
        
	TabEntry(Attributes atts) {
	    name = atts.getValue("name");
	    // Embedding defaults to on whenever any outline file is given; an explicit embed attribute
	    // then overrides that default.
	    embed = atts.getValue("ttf") != null || 
		atts.getValue("pfa") != null ||
		atts.getValue("pfb") != null;

	    String embed_t = atts.getValue("embed");
	    if(embed_t != null) embed = "true".equals(embed_t) || "yes".equals(embed_t);

	    // subset becomes true only for TrueType entries whose subset attribute is present and is
	    // neither "false" nor "no"; in every other case it stays false.
	    if(atts.getValue("ttf") == null) subset = false;
	    else {
		String subset_t = atts.getValue("subset");
		if(subset_t != null) subset = !"false".equals(subset_t) && !"no".equals(subset_t);
	    }

	    if(embed && atts.getValue("pfa") == null && atts.getValue("pfb") == null && 
	    	atts.getValue("ttf") == null) {
	    	EventLogger.logger().warning(Conf.FONTLIST + ": embed='true' requires an outline - 'ttf', 'pfa', or 'pfb'; font '" 
	    		+ name + "' will not be embedded");
	    	embed = false;
	    }

	}

	/**
	 * Loads and caches the metrics on the first call; on an I/O or format error it logs and
	 * returns null, and metric stays unset, so a later call tries again.
	 */
	public AFM getMetric() {
	    if(metric == null) {
		try {
		    AFM afm = null;
		    if(this instanceof AFMEntry)
			afm = AFM.newAFM(((AFMEntry)this).afm, ((AFMEntry)this).glyph_list, ((AFMEntry)this).cmap);
		    else if(this instanceof TTFEntry) 
			afm = AFM.newTTF(((TTFEntry)this).ttf);

		    // On a name mismatch the entry is stored under the flattened AFM name, the configured
		    // name is recorded as an alias to it, and name takes the AFM's spelling.
		    if(! matches(name, afm.FontName)) {
			EventLogger.logger().warning(Conf.FONTLIST + ": FontName '" + afm.FontName +
			    "' specified in AFM does not match font name '" + fontName(name) + "'");
			FontList.remove(name);
			FontList.put(fontName(afm.FontName), this);
			FontAliases.put(name, fontName(afm.FontName));
			name = afm.FontName;
		    }
		    
		    if(embed) {
			if(! afm.embeddable()) {
			    EventLogger.logger().warning(Conf.FONTLIST + ": font '" + afm.FontName +
				"' cannot be embedded due to license restrictions specified inside the font.");
			    embed = false;
			}
			else if(afm.isCFF) {
			    EventLogger.logger().warning(Conf.FONTLIST + ": font '" + afm.FontName +
				"' is an OpenType/CFF font, and cannot be embedded.");
			    embed = false;
			}	
			// This check sits inside the embed branch, so it runs even when embed was just
			// switched off by the license or CFF tests above.
			if(subset && ! afm.subsettable()) {
			    EventLogger.logger().warning(Conf.FONTLIST + ": font '" + afm.FontName +
				"' cannot be subsetted due to license restrictions specified inside the font.");
			    subset = false;
			}
		    }
		    metric = afm;
		}
		catch(IOException ex) {
		    EventLogger.logger().error(Conf.FONTLIST + ": couldn't load metrics or glyph list for font " + name +
		    	": "	+ ex);
		}
		catch(FontFileFormatError ex) {
		    EventLogger.logger().error(Conf.FONTLIST + ": couldn't parse metrics or glyph list for font " + name + 
		    	": "	+ ex);
		}
	    }
	    return metric;
	}

	/* 
	   Names match if their flattened forms are equal, or if the flattened
	   configured name is the flattened AFM name followed by a comma.
	*/
	private static boolean matches(String fontA, String afmFontName) {
	    // For example, "Arial, Bold" flattens to "arial,bold", which starts with "arial," and so
	    // matches an AFM name of "Arial".
	    String nameA = fontName(fontA);
	    String nameB = fontName(afmFontName);

	    if (nameA.equals(nameB) ) {
		return true;
	    }
	    else if (nameA.startsWith(nameB + ",")) {
		String trash = nameA.substring(nameB.length()+1);
		return true;
	    }

	    return false;

	}	  
    }
    
    public static class AFMEntry extends TabEntry
    {
        public String afm;
        public String pfa;
        public String pfb;
        public String glyph_list;
	public String cmap;
	
	AFMEntry(Attributes atts) {
	    super(atts);
	    // Every path is resolved against the metrics directory; the afm attribute is always
	    // present here because the handler creates an AFMEntry only when it is set.
	    afm = Conf.path(Conf.METRICS, atts.getValue("afm")).getPath();
	    cmap = atts.getValue("cmap") == null ? null : Conf.path(Conf.METRICS, atts.getValue("cmap")).getPath();
	    glyph_list = atts.getValue("glyph-list") == null ? null : Conf.path(Conf.METRICS, atts.getValue("glyph-list")).getPath();
	    pfa = atts.getValue("pfa") == null ? null : Conf.path(Conf.METRICS, atts.getValue("pfa")).getPath();
	    pfb = atts.getValue("pfb") == null ? null : Conf.path(Conf.METRICS, atts.getValue("pfb")).getPath();
	}
    }
    
    public static class TTFEntry extends TabEntry
    {
        public String ttf;
        public String adobeencoding = "Identity-H";
        public String adobeordering = "";
        public String adobesupplement = "0";
	
	TTFEntry(Attributes atts) {
	    super(atts);
	    ttf = Conf.path(Conf.METRICS, atts.getValue("ttf")).getPath();
	    adobeencoding  = atts.getValue("adobe-encoding");
	    adobeordering  = atts.getValue("adobe-ordering");
	    adobesupplement  = atts.getValue("adobe-supplement");
	    // The Adobe CID settings are checked only for non-embedded fonts; the defaults below are
	    // applied in every case.
	    if(!embed && (adobeencoding == null || adobeordering == null || adobesupplement == null))
		EventLogger.logger().error(name + ": non-embedded TrueType fonts need 'adobe-encoding', 'adobe-ordering' " +
		    "and 'adobe-supplement' to work properly.");
	    if(adobeencoding == null) adobeencoding = "Identity-H";
	    if(adobeordering == null) adobeordering = "";
	    if(adobesupplement == null) adobesupplement = "0";
	}
    }
    
    /**
     * SAX handler that fills FontList and FontAliases from the font and alias elements of the font
     * list.
     */
    private static class Config extends DefaultHandler
    {
    
        private static final String uri = "http://www.ixrivia.com/XEP/fonts";
        /**
         * Flattened name of the enclosing font element, so that nested alias elements can target
         * it; endElement clears it.
         */
        private String font = null;
    
        public Config()
        {
        }
    
        public void startElement(String nsuri, String localname,
            String qname, Attributes atts)
        {

            // Only elements with no namespace or in the fonts namespace are handled; everything
            // else is ignored.
            if("".equals(nsuri) || Config.uri.equals(nsuri)){
                if(localname.equals("font")) {
                    font = fontName(atts.getValue("name"));
                    if(font == null) {
                        EventLogger.logger().warning(Conf.FONTLIST +
                    	    ": Font descriptor without 'name' attribute will be skipped");
            	    }
                    else {
                        TabEntry tfm = null;
                        
                        // ttf takes precedence over afm when both are given.
                        if(atts.getValue("ttf") != null) 
                	    tfm = new TTFEntry(atts);
                        else if(atts.getValue("afm") != null) tfm =
                    	    new AFMEntry(atts);
                        else {
                    	    EventLogger.logger().warning(font + ": one of 'ttf' or 'afm' attribute is required; " +
                    	    	"font will be skipped");
                    	    return;
                        }

                        // A later font with the same flattened name replaces the earlier entry.
                        FontList.put(font, tfm);
                    }
                }
                if(localname.equals("alias")) { 
                    String aname = atts.getValue("name");
                    
	            if(aname == null)
                	EventLogger.logger().warning(Conf.FONTLIST + ": Alias without 'name' attribute will be skipped");
                    else {
                	String alias = fontName(aname);
                	String lfont = font;
                	if(lfont == null) {
                	    lfont = fontName(atts.getValue("font"));
                	    if(lfont == null) {
                		EventLogger.logger().warning(Conf.FONTLIST + ": Aliases should either have 'font' " +
                    	    	    	"attribute, or be located inside 'font' elements");
                		return;
                	    }
                	}
                         
	        	// The first definition wins; redefining an alias with the same target is accepted
	        	// without a warning.
	        	String previous = (String)FontAliases.get(alias);
	        	if(previous != null) {
	        	    if(! previous.equals(lfont)) {
	        		EventLogger.logger().warning(Conf.FONTLIST + ": Alias '" + atts.getValue("name") +
	        	    	    "' defined twice; first definition is used");
	        	    }
	        	}
	        	else FontAliases.put(alias, lfont);
	            }
	        }
	    }
        }
        
        public void endElement(String nsuri, String localname, String qname) 
        {
            if("".equals(nsuri) || Config.uri.equals(nsuri)){
                if(localname.equals("font")) font = null;
            }
        }
    }
    
    private static boolean initialized = false;
    
    /**
     * Parses the font list once per process; it is synchronized so that concurrent callers don't
     * parse twice.
     */
    public synchronized static void init()
    {
        if(!initialized)
        {
            try
            {
                XMLReader xr = XMLReaderFactory.createXMLReader();
                xr.setContentHandler(new Config());
                xr.parse(new InputSource(Conf.FONTLIST));
            }
            catch(RuntimeException re)
            {
                // Runtime exceptions pass through unchanged, while checked parser and I/O errors
                // are wrapped below.
                throw re;
            }
            catch(Exception e)
            {
                throw new InternalException("cannot parse " + Conf.FONTLIST + ": " + e.toString());
            }
            // This is set only after a successful parse, so a failed parse is tried again on the
            // next call.
            initialized = true;
        }
    }
    
    /**
     * Drops space characters and lowercases the rest, so "Times New Roman" becomes
     * "timesnewroman"; null gives null.
     */
    public static String fontName(String name)
    {
        if(name == null) return null;
        char chars[] = new char[name.length()];
        name.getChars(0, chars.length, chars, 0);
        int jch = 0;
        for(int ich = 0; ich != chars.length;)
        {
            if(!Character.isSpaceChar(chars[ich]))
            {
                chars[jch++] = Character.toLowerCase(chars[ich]);
            }
            ich += 1;
        }
        return new String(chars, 0, jch);
    }
    
    private static String weightName(int weight)
    {
        // Weight 400 gives "", 700 gives "Bold", 950 gives "ExtraBold", 200 gives "Light" and a
        // negative weight gives "ExtraLight".
        return weight < NORMAL ? (weight < LIGHT ? "ExtraLight" : "Light") : (weight < BOLD ? "" : (weight < EXTRA_BOLD ? "Bold" : "ExtraBold"));
    }
    
    private static String styleName(String style)
    {
        return style.equals("italic") ? "Italic" : (style.equals("oblique") ? "Oblique" : (style.equals("backslant") ? "Backslant" : ""));
    }
    
    /**
     * Flattens the name, follows one alias and returns the entry only if its metrics load;
     * otherwise it returns null.
     */
    public static TabEntry getTabEntry(String name)
    {
        name = fontName(name);
        if (FontAliases.containsKey(name))
            name = (String) FontAliases.get(name);
        TabEntry tabEntry = (TabEntry)FontList.get(name);
	if(tabEntry == null) return null; // not found
	else if(tabEntry.getMetric() == null) return null; // metrics could not be loaded
	else return tabEntry;
    }
    
    /**
     * Built fresh each time because findall removes entries from it as it cycles through styles.
     */
    private static Hashtable itab()
    {
        Hashtable i = new Hashtable();
        i.put("Italic", "Oblique");
        i.put("Oblique", "Backslant");
        i.put("Backslant", "Italic");
        return i;
    }
    
    /**
     * Returns one entry for each comma-separated family name that matches, in the order given, and
     * throws if even the default family yields nothing.
     */
    static List findall(Attributed attributed)
    {
        List l = new List();
        String family = attributed.get(Attn.$font_family).word();
        int weight = attributed.get(Attn.$font_weight).count();
        String weightName = weightName(weight);
        String style = attributed.get(Attn.$font_style).word();
        String styleName = styleName(style);
        Hashtable itab = itab();
        boolean found = itab.containsKey(styleName);
        
        String weightName_ = weightName;
        String style_ = style;
        String styleName_ = styleName;
        
        boolean tried_fallback = false;
        int jch = 0;
        for(;;)
        {
            int ich = family.indexOf(",", jch);
            if(ich == -1) {
                ich = family.length();
            }
            // The substring can keep spaces that follow a comma; getTabEntry's flattening removes
            // them.
            String name = family.substring(jch, ich);
            // Each family name starts from the requested weight, style and a fresh cycle.
            weightName = weightName_;
            style = style_;
            styleName = styleName_;
            itab = itab();
            found = itab.containsKey(styleName);
            for(;;)
            {
		String ns;
		// For example, family "Arial" with weight 700 and style italic tries "Arial-BoldItalic"
		// first.
		if(weightName.length() == 0 && styleName.length() == 0) ns = name;
		else ns = name + "-" + weightName + styleName;
		TabEntry tabEntry = getTabEntry(ns);
                if(tabEntry != null)
                {
                    // Only the first match for each family name is kept.
                    l.snoc(tabEntry);
                    break;
                }
                else if(found)
                {
                    // Starting from Italic, removals give Oblique, Backslant, Italic again, and
                    // then null, after which no style is tried.
                    styleName = (String)itab.remove(styleName);
                    if(styleName == null)
                    {
                        styleName = "";
                        found = false;
                    }
                }
                else if(!weightName.equals(""))
                {
                    // Once every style choice fails, the weight is dropped and the style cycle
                    // restarts from the requested style.
                    weightName = "";
                    style = style_;
                    itab = itab();
                    styleName = styleName(style);
                    found = itab.containsKey(styleName);
                }
		else break;
            }
            // The last family name has been handled.
            if(ich == family.length())
            {
                if(l.isEmpty())
                {
		    // nothing matched: retry once with the default font family
                    if(tried_fallback) {
			throw new ConfigurationException("fallback font '" + Attn.$font_family.defaultValue + 
			    styleName + "' is not defined in '" + Conf.FONTLIST + "'");
                    }
                    EventLogger.logger().warning("could not find a font matching '" + family + 
                	(weightName_ != "" ? " " + weightName_ : "") + 
                	(styleName_ != "" ? " " + styleName_ : "") +
                    	"', trying '" + Attn.$font_family.defaultValue + "'");

		    // Starts the scan again over the default family with the requested weight and style.
		    jch = 0;
		    family = Attn.$font_family.defaultValue.word();
		    weightName = weightName_;
		    style = style_;
                    styleName = styleName_;
		    itab = itab();
		    found = itab.containsKey(styleName);
		    tried_fallback = true;
		    continue;
		}
                else
                    return l;
            }
            // Skips past the comma to the next family name.
            jch = ich + 1;
        }
    }
}
