package com.ixrivia.xep.gen.backends;

import com.ixrivia.afpcommon.CodePage;
import com.ixrivia.afplib.AFPDocument;
import com.ixrivia.afplib.AFPInternalException;
import com.ixrivia.afplib.ConfigManager;
import com.ixrivia.afplib.HighlightColorRegistry;
import com.ixrivia.afplib.NOPComment;
import com.ixrivia.afplib.Point2D;
import com.ixrivia.afplib.Tag;
import com.ixrivia.afplib.Util;
import com.ixrivia.afplib.XPage;
import com.ixrivia.afplib.XTrialPage;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.User;
import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.lib.ConfigurationException;
import com.ixrivia.xep.lib.LicenseException;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.Attr;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
  * XEP2AFP<p>
  *
  *
  */
public class H4AFP extends H4base implements ErrorHandler { 
 
   // A state variable, Reference to the current AFP Document
   private AFPDocument document = null;
   private String fontsCodePage;
   // HashMaps with container-style information about AFP fonts
   // key: Postscript Font family name, value array of 9 AFP Font family names
   // indices being aligned with fontstyle.normal, italic, oblique
   // and fontweight.normal, bold, ...
   // 600, 700, 800, 900 (all "bold" derivatives will have the same AFP Font family name)
   private Map afpFonts; 
   // key: Postscript Font family name, value: codepage
   private Map afpFontForcedCodepages;   
   // Registry of highlight colors and their indices
   private HighlightColorRegistry highlightColors;

   // logging
   private ErrorHandler logger;

   /**
    * Current page, the object where we collect all information
    * for page output. 
    */
   private XPage currentPage = null;

   /**
    * "Current page number". This number is incremented in startElement,
    * starting from zero, with each new page.
    */
   int pageNumber = 0;

   // IMO formatter options
   private int currentWordSpacingDelta = 0;
   private int currentLetterSpacingDelta = 0;
   
   private Attr.Color currentColor = Attr.Color.RGB.create(0L);
      
   // record variables for external object instructions
   private String afpObject = null;
   private String objectFormat = null;
   private String srcOverride = null;
   private boolean afpObjectEmbed = true;
   
   private ConfigManager optionsManager;
   
   private ArrayList codePages;

   /**
    * Lazy and idempotent because setOption also calls it. The field has no initializer, and an
    * initializer would run after super() returns, wiping anything stored during that call.
    */
   private final void initAFPFonts() {
   	if (afpFonts == null) {
   		afpFonts = new HashMap();
   	}   	
   }
   
   private final void initHighlightColors() {
    if(highlightColors == null) {
     highlightColors = new HighlightColorRegistry();
    }    
   }
   
   /**
    * Constructor
    * 
    * @param out  OutputStream for result AFP document
    * @param session  defines the session in which this H4AFP instance is created
    * @param p configuration properties.
    * 
    */                             
 public H4AFP(OutputStream out, Session session, Properties p) 
                throws IOException, LicenseException, ConfigurationException {
       
   // optionsManager and fontsCodePage are assigned only in resetDefaultOptions, so they must be
   // set by the time super() returns. Lines 135 and 139 read them.
   super(out, session, p);
   this.logger = session;
   
   initAFPFonts();
   initHighlightColors(); 
   
   // Must exist before the getAFPFontForcedCodepages calls below; unlike afpFonts, setOption never
   // fills it.
   afpFontForcedCodepages = new HashMap();
   
   //пар-ры из проперти 
   getAFPFonts(p);    
   // User properties are read after p, so for a key present in both, the User value overwrites the
   // one from p.
   getAFPFonts(User.getProperties());
   getHighlightColors(p);
   getHighlightColors(User.getProperties());
   getAFPFontForcedCodepages(p);  
   getAFPFontForcedCodepages(User.getProperties());
                 
 
   // The license is checked before the resource file is opened and before any output is produced.
   if (!session.config.AFP) {
    session.error("AFP support is not licensed for this installation.");
    throw new LicenseException("AFP support is not licensed for this installation.");
   }
   
   OutputStream resourceFile = null;
   if (optionsManager.getResourceFile() != null && optionsManager.getResourceFile().length() > 0) {
    resourceFile = new FileOutputStream(optionsManager.getResourceFile());
   }
     
   if (fontsCodePage == null || fontsCodePage.length() == 0) {
   	throw new ConfigurationException("AFP generator configuration option is not properly defined.");
   }
   
   document = new AFPDocument(session, this, out, resourceFile, highlightColors, optionsManager);
   
   // Must run before any page element, because every XPage receives codePages.
   readCodePages(p);
   
 }
 
private void readCodePages(Properties p){

	int codePageCounter = -1;
	Iterator it = p.values().iterator();
	codePages = new ArrayList();	
	
	try{		
		// COUNTERCODEPAGE must be stored as an Integer object, not a string. Only a missing key is
		// caught and gives -1, which leaves the list empty.
		codePageCounter = ((Integer)p.get("COUNTERCODEPAGE")).intValue();
	}catch (NullPointerException npex){
		codePageCounter = -1;
	}
	
	//создание пустых кодировок чтобы можно было заносить объекты в нужные номера 
	for(int count = 0; count <= codePageCounter; count++){
		// Placeholders for indices 0..codePageCounter so that set() below can place each CodePage
		// by its number. A CodePage numbered above the counter throws IndexOutOfBoundsException.
		// Indices with no CodePage keep a plain Object.
		codePages.add(new Object());
	}
	
	//сортировка кодировок по номеру
	while(it.hasNext()){
		Object obj = it.next();
		
		// Code pages arrive as non-string property values; all other values are skipped.
		if(obj instanceof CodePage){
			CodePage cp = (CodePage)obj;
			codePages.set(cp.codePageNumber,cp);
		}		
	}
	
	// присутствует по умолчанию всегда
	CodePage defaultCP = new CodePage("T1V10500", "Cp500", 0, 0x7f, true);
	
	// The default is appended after the numbered entries, only when contains() finds no equal
	// entry.
	if(!codePages.contains(defaultCP)){
		codePages.add(defaultCP);
	}	
}
    
  /**
   * Returns the prefix the pre-formatter places before specific properties in
   * XML processing instructions. Used in startElement for extracting properties
   * from processing instructions
   */
  protected String getProcessingInstructionPrefix() {
    return "xep-afp-";
  }

  /**
   * Returns property name prefix, used to retrieve settings from properties
   * file
   */
  protected String getPropertyPrefix() {
    return "com.ixrivia.xep.H4AFP.";
  }

  
  /**
   * Overrides <code>H4base.outFormat()</code>, returns the output format
   * name handled by this generator.
   */
  public String outFormat() {
    return "afp";
  }
  
  /**
   * Sets default values for options from properties
   */
  protected void resetDefaultOptions() {
  	optionsManager = new ConfigManager(session);  	
  	
  	fontsCodePage = "T1V10500";
  	
  	optionsManager.resetOptions();
  }
  
  /**
   * Overridden method from H4base.
   */
  protected void setOption(String name, String value) {
   // optionsManager gets the first chance at every option; the names below are seen only if it
   // declines.
   if(optionsManager.setOptionFromConfig(name, value))
     return;
   
   initAFPFonts();
   initHighlightColors();
   
   //т.к. параметры для шрифтов поочередно то 
   //переназначать не нужно
   if (name.startsWith("AFPFONT") && name.equals("AFPFONT")){
    // The value is "family aliases", split once on whitespace or commas. A value without a second
    // part is ignored silently.
    String[] param = value.split("[\\s,]+", 2);
    if(param.length == 2){
			afpFonts.put(param[0], extractAFPFontAliases(param[1]));
    }
    return;
   } else if (name.startsWith("AFPFONT,")) {
    // 8 is the length of "AFPFONT,"; the rest of the name is the family.
    afpFonts.put(name.substring(8), extractAFPFontAliases(value));
    return;
   } else if (name.startsWith("HIGHLIGHTCOLOR,")) {
    registerHighlightColor(name.substring("HIGHLIGHTCOLOR,".length()), value); 
    return;
   } else if (name.startsWith("CODEPAGE") || name.startsWith("COUNTERCODEPAGE")){
   	// Accepted silently here; readCodePages reads code pages from the properties instead.
   	return;
   }
        
   session.warning("Unrecognized AFP option " + name + ": setting ignored");
  }
  
  //метод для разбора строки с настройками для кодировки
  public CodePage extractAFPCodePages(String srcParam){
  	
  	StringTokenizer st = new StringTokenizer(srcParam, ",", false);
  	
  	int parStringLength = st.countTokens();
  	
  	String[] parStringArray = new String[parStringLength];
  	int cout = 0;
  	int intNextVal = 0;
  	int helpCount = 0;  	
  	String nextValue;
  	ArrayList cpRange = new ArrayList();
  	CodePage cp = null;
  	
  	while (st.hasMoreTokens()){
  		nextValue = st.nextToken();
  		parStringArray[cout] = nextValue;
  		cout++;
  	}
  	//первая строка задания кодировки аписывается всегда 
  	try{
	  	// Leading tokens come in from/till pairs. Characters 6-9 of each are read as four hex
	  	// digits, so a token whose characters 6-9 are "007E" gives 126. A token shorter than 4
	  	// characters, or running past the last token, lands in the catch and returns null.
	  	while(parStringArray[helpCount].substring(0, 4).equals("from") && parStringArray[helpCount + 1].substring(0, 4).equals("till")){    		
	  		intNextVal = Integer.parseInt(parStringArray[helpCount].substring(6, 10), 16);
	  		cpRange.add(new Integer(intNextVal));
	  		intNextVal = Integer.parseInt(parStringArray[helpCount + 1].substring(6, 10), 16);
	  		cpRange.add(new Integer(intNextVal));
	  		helpCount = helpCount + 2;
	  	}
	  	// Exactly three tokens must follow the ranges. For
	  	// "from0x0020,till0x007E,Cp500,T1V10500,true", cpRange is [32, 126], cout is 5 and
	  	// helpCount is 2. The token after the ranges becomes the second constructor argument, the
	  	// next one the first, and the last sets the flag only if it starts with "true".
	  	boolean cpExist = parStringArray[helpCount + 2].startsWith("true") ? true : false;  	
  	
  	 	// At least one range is required; with none, cpRange.get(0) throws and the method returns
  	 	// null.
  	 	cp = new CodePage(parStringArray[helpCount + 1], parStringArray[helpCount], ((Integer)cpRange.get(0)).intValue(), ((Integer)cpRange.get(1)).intValue(), cpExist);
  	 	
  	 	//кодировка вмеет фиксированное число параметров
  	 	if(cout - helpCount != 3)
  	 		throw new Exception();
  	 	
  	 	//остальная часть - добавление диапазонов в кодировку, если они есть
  	 	for (int j = 2; j < cpRange.size(); j = j + 2){
  	 		// The first range went to the constructor; later pairs are added here.
  	 		cp.addCodeRange((Integer)cpRange.get(j), (Integer)cpRange.get(j + 1));
  	 		
  	 	}
  	 	
  	 	return cp;  		
  	}catch(Exception ex){
  		//вывод сообщения об ошибке
  		session.error("wrong format for AFP codepage, options ignored");
  		return null;
  	}  	
  }
  
  // repeat SAX ContentHandler interface  

  /**
   * Overridden method from H4base.
   */
  public void startDocument() throws SAXException {
  } 
  
  /**
   * Overridden method from H4base.
   */
  public void endDocument() throws SAXException {
   // gracefully cleanup
   document = null;
  }

  public void startElement(String namespaceURI, String sName,
                           String qName, Attributes attrs)
            throws SAXException {
    try {
	  toLogStartElement(sName, qName, attrs);
      // An element name missing from idtab unboxes null and throws; the catch below wraps that in
      // SAXException.
      switch((Short)idtab.get(sName)) {
        case 0: // document
          document.begin();
          pageNumber = 0;
          break;
        case 1: // page
          XPage old = currentPage;
          pageNumber++;
          // pageNumber is incremented first, so under AFPTrial pages 11, 13, 15 and so on become
          // XTrialPage; pages 1-10 and even pages stay XPage.
          if (session.config.AFPTrial && pageNumber > 10 && pageNumber % 2 == 1) {
        		currentPage = new XTrialPage(
        				document, attrs, fontsCodePage, session, this, this, afpFonts, 
        				afpFontForcedCodepages, optionsManager, codePages);
          } else {
        		currentPage = new XPage(
        				document, attrs, fontsCodePage, session, this, afpFonts, 
        				afpFontForcedCodepages, optionsManager, codePages);
          }
          // The text style carries over from the previous page, so a style set on page n still
          // applies on page n+1.
          if(old != null) {
           currentPage.setTextStyle(old.getCurrentStyle());
          }
          break;
        case 2: // rotate
          currentPage.setRotation(attrs);
          break;
        case 3: // translate
          currentPage.setTranslation(attrs);
        	break;
        case 5: // clip
          currentPage.setClipOn(attrs);
          break;
        case 6: // word spacing
          // Spacing deltas are kept until the next such element, across text items and pages.
          currentWordSpacingDelta = parseLength(attrs.getValue("value"));
          break;
        case 7: // letter spacing
          currentLetterSpacingDelta = parseLength(attrs.getValue("value"));
          break;
        case 9: // text style
          currentPage.setTextStyle(attrs);
          break;
        case 10: // text
          currentPage.addText(attrs, currentColor, currentLetterSpacingDelta, currentWordSpacingDelta);
          break;
	case 11: // line
           currentPage.addLine(attrs, currentColor);
          break;
        case 12: // rectangle
          // Shading is used only when the option is on and the current color is Grayscale; any
          // other color falls back to a plain rectangle.
          if (optionsManager.isUseShadingPatterns()  && shadingPatternCanBeApplied()) {
            currentPage.addShadedRectangle(attrs, currentColor);
          } else {
    	    currentPage.addRectangle(attrs, currentColor);
          }
          break;
        case 13: // polygon
          currentPage.setupPolygon(currentColor, attrs);
          break;
        case 14: // point
          currentPage.addPoint(attrs);
          break;
        case 15: // image
          // The image consumes the pending object instruction. All object state is then cleared,
          // and afpObjectEmbed becomes false, not its initial true.
          currentPage.addGraphic(attrs, session.config.imageFactory, afpObject, afpObjectEmbed, objectFormat, srcOverride);
          srcOverride = null;
          objectFormat = null;
          afpObject = null;
          afpObjectEmbed = false;
          break;
        case 16: // RGB color
          currentColor = Attr.Color.RGB.create(Float.parseFloat(attrs.getValue("red")), Float.parseFloat(attrs.getValue("green")), Float.parseFloat(attrs.getValue("blue")));
          break;
        case 17: // grayscale color
          currentColor = Attr.Color.Grayscale.create(Float.parseFloat(attrs.getValue("gray")));
          break;
        case 18: // CMYK color
          currentColor = Attr.Color.CMYK.create(Float.parseFloat(attrs.getValue("cyan")), Float.parseFloat(attrs.getValue("magenta")), Float.parseFloat(attrs.getValue("yellow")), Float.parseFloat(attrs.getValue("black")));
          break;
        case 19: // spot color
           {
            Attr.Color.Opaque tmpCurrentColor = null;
            // The alternate color is chosen in the order CMYK, RGB, gray; with none of them
            // present the spot color has a null alternate. A missing tint throws.
            if (attrs.getValue("alt-cyan") != null) {
              tmpCurrentColor = Attr.Color.CMYK.create(Float.parseFloat(attrs.getValue("alt-cyan")), Float.parseFloat(attrs.getValue("alt-magenta")), Float.parseFloat(attrs.getValue("alt-yellow")), Float.parseFloat(attrs.getValue("alt-black")));
            } else if (attrs.getValue("alt-red") != null) {
              tmpCurrentColor = Attr.Color.RGB.create(Float.parseFloat(attrs.getValue("alt-red")), Float.parseFloat(attrs.getValue("alt-green")), Float.parseFloat(attrs.getValue("alt-blue")));
            } else if (attrs.getValue("alt-gray") != null) {
              tmpCurrentColor = Attr.Color.Grayscale.create(Float.parseFloat(attrs.getValue("alt-gray")));
            }
            float tint = Float.parseFloat(attrs.getValue("tint"));
            Attr.Color.SpotColor color = Attr.Color.SpotColor.create(attrs.getValue("colorant"), tmpCurrentColor, tint);
            currentColor = color;
            currentPage.registerHighlightColor(color);
           }
          break;
        case 20: // registration color
          currentColor = Attr.Color.Registration.create(Float.parseFloat(attrs.getValue("tint")));
          break;
        case 26: // instruction
          String instr = attrs.getValue("value");
          // A missing x or y counts as 0.
          int x = parseLength(attrs.getValue("x"));
          int y = parseLength(attrs.getValue("y"));
          if (instr != null)
            processInstruction(instr, x, y);
          break;
        default:
          warning("XEP intermediate format element \"" + sName + "\" is not supported");        
      }
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }
  
  /**
   * Writes formatted tags to log-stream.
   * 
   * @param localName local name of the element
   * @param name qualified name of the element
   * @param attrs Attributes of the element
   *
   */
  private void toLogStartElement(String localName, String name, Attributes attrs) {
	  if (optionsManager.getLogLevel() >= 3) {
		  String tagName = "".equals(localName) ? name : localName;
		  String tag = "<" + tagName;
	      if (attrs != null) {
	    	  for (int i = 0; i < attrs.getLength(); i++) {
	    		  String n = attrs.getLocalName(i);
	    		  if ("".equals(n)) {
	    			  n = attrs.getQName(i);
	    		  }
	    		  tag += " " +  n + "=\"" + attrs.getValue(i) + "\"";
	    	  }
	      }
	      info(tag);
	  }
  }

  /**
   * Overridden method from H4base.
   */
  public void endElement(String namespaceURI, String sName,
                         String qName)  // qualified name
            throws SAXException {
    switch( ((Short)idtab.get(sName)).shortValue() ) {
      case 0: // document
        document.end();
        break;
      case 1: // page
        try {
          // The stamp is placed before the page is handed to the document, so it becomes part of
          // that page.
          if (session.config.PUT_STAMP || session.config.AFPTrial) {
            Stamp.put(this, session);
          }
          document.beginPage(currentPage);
        } catch (AFPInternalException aie) {
          logger.error(aie.toString());
          // An internal AFP error on page output ends the whole JVM with status -1; it is not
          // rethrown as SAXException.
          System.exit(-1);
        }
        break;
      case 5: // clip
        currentPage.setClipOff();
        break;
      case 13: // polygon
        // Polygon setup happens at the start tag with the current color, and the polygon is added
        // here after its point children.
        currentPage.addPolygon();
        break;
    }
  }

  /**
   * Overridden method from H4base.
   */
  public void characters(char ch[], int start, int length)
            throws SAXException {
  }
	
  // Implement ContentHandler interface
  public void processingInstruction(String target, String data) throws SAXException {
    // Logged through logger directly, so the level checks in info() do not apply.
    logger.info("<?" + target + " " + data + "?>");
    String prefix = getProcessingInstructionPrefix();
    if (target.startsWith(prefix)) {
      String name = target.substring(prefix.length());
      if ("form-definition".equals(name)) {
        document.processFormDefinition(data);
	  } else if ("page-definition".equals(name)) {
        document.processPageDefinition(data);
	  } else if ("copy-group".equals(name)) {
        document.processCopyGroup(data);
	  } else {
        // Only unrecognized names that carry the prefix reach super; instructions without the
        // prefix are dropped after logging.
        super.processingInstruction(target, data);
	  }
    }
  }

  /**
   * Gets all properties of the form
   * com.ixrivia.xep.H4AFP.AFPFont,Font Family=<list of alias font family names>
   * or AFPFont,Font Family=<list of alias font family names>
   * @param p properties with all settings
   */
  private final void getAFPFonts(Properties p){
  	String propPrefix = getPropertyPrefix();
  	String ffPrefix = propPrefix + "AFPFont,";
  	String key;
  	Enumeration e = p.keys();
  	while (e.hasMoreElements()) {
  		key = (String)e.nextElement();
  		// Both the prefixed key and a bare "AFPFont," key are accepted. When both name the same
  		// family, iteration order decides which survives.
  		if (key.startsWith(ffPrefix)){ // found one
  			afpFonts.put(key.substring(ffPrefix.length()), 
  					                  extractAFPFontAliases(p.getProperty(key)));
  		} else if (key.startsWith("AFPFont,")){
  			afpFonts.put(key.substring("AFPFont,".length()), 
                        extractAFPFontAliases(p.getProperty(key)));
  		}
  	}
  }

  /**
   * Gets all properties of the form
   * com.ixrivia.xep.H4AFP.AFPFontForcedCodepage,Font Family=<codepage name for this font>
   * @param p properties with all settings
   */
  private final void getAFPFontForcedCodepages(Properties p){
  	String propPrefix = getPropertyPrefix();
  	String ffPrefix = propPrefix + "AFPFontForcedCodepage,";
  	String key;
  	Enumeration e = p.keys();
  	while (e.hasMoreElements()) {
  		key = (String)e.nextElement();
  		if (key.startsWith(ffPrefix)){ // found one
  			afpFontForcedCodepages.put(key.substring(ffPrefix.length()), 
    		                           p.getProperty(key));
  		}
  	}
  }
  
  /**
   * Gets all properties of the form
   * com.ixrivia.xep.H4AFP.HighlightColor,<index>=<name>
   * @param p properties with all settings
   */
  private void getHighlightColors(Properties p){
   String propPrefix = getPropertyPrefix();
   String ffPrefix = propPrefix + "HighlightColor,";   
   String key;
   Enumeration e = p.keys();
   while (e.hasMoreElements()) {
     key = (String)e.nextElement();
     if (key.startsWith(ffPrefix)){ // found one
      registerHighlightColor(key.substring(ffPrefix.length()), p.getProperty(key));                                       
     }
   }
  }  
  
  private void registerHighlightColor(String ind, String name){
    // Integer.decode accepts "0x"/"#" hex and leading-zero octal, so "0x10" gives 16 and "010"
    // gives 8. A bad index throws NumberFormatException outside the try.
    int index = Integer.decode(ind).intValue();
    try {
     String str = name;
     // Highlight colors are registered as spot colors with no alternate and tint 1.
     Attr.Color.SpotColor color = new Attr.Color.SpotColor(str, null, 1);
     highlightColors.registerColor(color, index, logger);
     String msg = "Highlight color [" + str + "] indexed to #" + index + " ("  + ind.toLowerCase() + ")";
     session.info(msg);
    } catch (AFPInternalException aie){
     session.error("Highlight color [" + name + "] could not be registered at #" + index + ": " + aie.toString());
    }
  }

  /**
   * Splits list of aliases in the String aliases and places them as array of String in the order given.
   * @param aliases a comma separated list of aliases
   * @return  a String[9] with up to 9 aliases
   */
  private static final String[] extractAFPFontAliases(String aliases){
  	String[] result = new String[9];
  	StringTokenizer st = new StringTokenizer(aliases, ",");
  	int i = 0;
  	String dummy;
  	// Tokens past the ninth are ignored; slots with no token stay null.
  	while(st.hasMoreTokens() && i < 9){
  		dummy = st.nextToken();
  		result[i] = Util.name8(dummy);
  		i++;
  	}
  	return result;
  }
  
  /**
   * Parses pre-formatter instructions
   * @param instr  instruction. It is a string of a (possibly composite) keyword and
   *               keyword-specific parameters
   */
  private void processInstruction( String instr, int x, int y) {
   // NOP comment instructions
   Point2D p = currentPage.toPageCoordinates(x,y); 
   // NOP keywords are tried first, then page groups, then TLE, then object instructions; the first
   // match consumes the instruction.
   for(int i=0; i<NOP_KEYWORDS.length; i++){
    Object[] nop = (Object[])NOP_KEYWORDS[i];    
    if(processNOPComment((String)nop[0], ((Boolean)nop[1]).booleanValue(), instr, p)){
     return;
    }
   }

	  if (processPageGroups(instr)) {
	   return;
	  }

	  if(processTLE(instr)) {
	  	return;
	  }

	  if (instr.startsWith("AFPObjectToken=")) {
	    String[] p1 = instr.split("=");
	    if (p1.length == 2){
	      String[] p2 = p1[1].split(",");
	      if (p2.length == 2) {
	        afpObject = Util.name8(p2[0]);
	        // The format is "AFPObjectToken=name,flag"; only "discard" turns embedding off. Any
	        // other split leaves the state unchanged.
	        afpObjectEmbed = !"discard".equals(p2[1]);
	        srcOverride = null;
	        objectFormat = null;
	        // A name still longer than 8 characters after name8 cancels the pending object.
	        if( afpObject.length() > 8){
	          logger.error("AFPObjectToken error : [" + afpObject + "] - longer than 8 characters.");
	          afpObject = null;
	          afpObjectEmbed = false;
	        }
	      }
	    }
	  }
	  else {
	  	processExternalObjectInstructions(instr);
	  }
  }
  private static Object[] NOP_KEYWORDS = {
   new Object[]{"NOPxy_beforeBPG", new Boolean(true)},
   new Object[]{"NOPxy_afterBPG", new Boolean(false)},
   new Object[]{"NOP_beforeBPG", new Boolean(true)},
   new Object[]{"NOP_afterBPG", new Boolean(false)}
  };
  /** Where in a page's output a page decorator (afplib.PageDecorator) is written. */
  public enum NOP_Placement { PLACEMENT_BEFORE_BPG }
  /**
   * @param keyw  instruction keyword
   * @param beforeBPG  where the comment should be placed relative to Begin Presentation Group
   * @param instr  instruction. It is a string of a (possibly composite) keyword and
   *               keyword-specific parameters
   * @param p  transformed point of injection NOP Comment    
   * @return true if instruction triggered the action
   */
  private boolean processNOPComment( String keyw, boolean beforeBPG, String instr, Point2D p ){
   if( instr.startsWith(keyw)){
    // The comment text is everything after the first comma and may not contain another comma. A
    // malformed instruction is logged but still counts as handled.
    String[] pp = instr.split(",");    
    if( pp.length == 2){
     // add NOP Comment element to the current page     
     if (currentPage != null) {
      currentPage.addNOPComment( new NOPComment( p, pp[1],beforeBPG));
     }     
    } else {
     logger.error("Error in AFP NOP comment " + instr);
    }
    return true;
   } else {
     return false;
   }    
  }
  
  /**
   * Process PAGE_GROUP_BEGIN and PAGE_GROUP_END directives
   * @param instr instruction string  
   * @return true if instruction should not be processed further 
   * (i.e. if instruction was a pageGroup control directive)
   */
  private boolean processPageGroups(String instr) {
	  // page group control statements  

	  String[] instrParts;	 
	  boolean posStart = false;
	  
	  if ((posStart = instr.startsWith("PAGE_GROUP_BEGIN"))){
	      instrParts = instr.split(",");
		  // A begin needs a group name; without one it is logged and still consumed.
		  if (instrParts.length == 2) {
			  document.processPageGroupBegin(instrParts[1]);
		  } else {
			  logger.error("Error in AFP page group begin instruction " + instr);
		  }
	  } else if (instr.startsWith("PAGE_GROUP_END")) {
	      instrParts = instr.split(",");
	      // assume that instrParts[1] is optional parameter - page group name
		  String endPageGroupName;
		  if (instrParts.length != 2) {
			  // The group name is optional on end; anything other than exactly one name passes "".
			  endPageGroupName = ""; 
		  } else {
		      endPageGroupName = instrParts[1];
		  }
		  
		  document.processPageGroupEnd(endPageGroupName);
	  }
	  else return false;	  
	  return true;
  }
   

  private boolean processTLE(String instr) {
	  if (instr.startsWith("PAGE_TLE")) {
		  String[] instrParts;
	      instrParts = instr.split(",");
		  // Exactly name and value after the keyword; each tag gets a fresh ID from the document.
		  if (instrParts.length == 3) {
			  // add TLE element to the current page
				  if (currentPage != null) {
					  currentPage.addPageTag(
				    		  new Tag(document.genNewTleID(), instrParts[1], instrParts[2]));
				  }
		  } else {
			  logger.error("Error in AFP page TLE (tag logical element) instruction " + instr);
		  }
		  return true;
	  } else if (instr.startsWith("PAGE_GROUP_TLE")) {
		  String[] instrParts;
	      instrParts = instr.split(",");
		  if (instrParts.length == 3) {
				  document.addPagegroupTLE(new Tag(document.genNewTleID(), instrParts[1], instrParts[2]));
		  } else {
			  logger.error("Error in AFP page group TLE (tag logical element) instruction " + instr);
		  }
		  return true;
	  }
	  return false;
  }
  
  /**
   * Processes external object instructions
   * @param instr instruction string  
   */
  private void processExternalObjectInstructions(String instr) {    
    // replacement object definitions
    if (instr.startsWith("LOCAL_XSL") || instr.startsWith("HOST_SUBSTITUTION") || instr.startsWith("LOCAL_SUBSTITUTION")) {
      String[] p2 = instr.split(",");
      // Required fields: LOCAL_XSL,name; HOST_SUBSTITUTION,name,format;
      // LOCAL_SUBSTITUTION,name,format,src. Shorter forms are ignored without a message.
      if (p2.length < 2) {
        return;
      }
      if ("HOST_SUBSTITUTION".equals(p2[0]) && (p2.length < 3)) {
          return;
      }
      if ("LOCAL_SUBSTITUTION".equals(p2[0]) && (p2.length < 4)) {
          return;
      }
      afpObject = Util.name8(p2[1]);
      srcOverride = null;
      objectFormat = null;
      // Only HOST_SUBSTITUTION objects are not embedded.
      afpObjectEmbed = !"HOST_SUBSTITUTION".equals(p2[0]);
      if ("HOST_SUBSTITUTION".equals(p2[0]) || "LOCAL_SUBSTITUTION".equals(p2[0])) {
        objectFormat = p2[2].trim().toLowerCase();
        if ("LOCAL_SUBSTITUTION".equals(p2[0])) {
          srcOverride = p2[3].trim();
        }
      }
    }    
  }

  private boolean shadingPatternCanBeApplied() {
	  return currentColor instanceof Attr.Color.Grayscale;
  }

	// ErrorHandler interface
	public void error(String string) {
		logger.error(string);
	}
	public void exception(String string, Exception e) {
		logger.exception(string, e);
	}
	public void info(String string) {		
		// info needs level 2 and warning level 1; error is always passed through.
		if (optionsManager.getLogLevel() >= 2) {
			logger.info(string);
		}	
	}
	public void warning(String string) {
	  if (optionsManager.getLogLevel() >= 1) {
		  logger.warning(string);
	  } 
	}
	  
	public static final int parseLength(String v) {
		// Only whole integers are accepted; "1.5" throws NumberFormatException, and null gives 0.
		return (v==null) ? 0 : (int)Integer.parseInt(v.trim());
	}

}
