package com.ixrivia.fonts;

import com.ixrivia.sax.ConfigHandler;
import com.ixrivia.sax.ConfigHandlerAdapter;
import com.ixrivia.sax.InputSource;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;
import com.ixrivia.util.UnicodeData;
import com.ixrivia.util.User;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Holds the catalog of all available font families and font records.
 */
public class FontCatalog extends Object {

    // -------------------- Weight and style indexing --------------------

    // weight properties equal to 400 or "normal" are mapped to WEIGHT_NORMAL
    // weight properties equal to 700 or "bold" are mapped to WEIGHT_BOLD

    /** Weight: 100. */
    private static final int WEIGHT_100 = 0;
    /** Weight: 200. */
    private static final int WEIGHT_200 = 1;
    /** Weight: 300. */
    private static final int WEIGHT_300 = 2;
    /** Weight: 400. */
    private static final int WEIGHT_400 = 3;
    /** Weight: 500. */
    private static final int WEIGHT_500 = 4;
    /** Weight: 600. */
    private static final int WEIGHT_600 = 5;
    /** Weight: 700. */
    private static final int WEIGHT_700 = 6;
    /** Weight: 800. */
    private static final int WEIGHT_800 = 7;
    /** Weight: 900. */
    private static final int WEIGHT_900 = 8;
    /** Total weight slots. */
    private static final int WEIGHT_TOTAL = 9;

    /** Normal weight. */
    private static final int WEIGHT_NORMAL = WEIGHT_400;
    /** Bold weight. */
    private static final int WEIGHT_BOLD = WEIGHT_700;
    /** Default weight. */
    private static final int WEIGHT_DEFAULT = WEIGHT_NORMAL;

    /**
     * Looks up which weight slot a font with the specified weight must occupy.
     *
     * @param weight the weight of a font.
     * @return the weight slot index.
     */
    private static final int getWeightIndex(int weight) {
        // Each slot covers the range up to its bound inclusive. For example, 450 maps to
        // WEIGHT_500, anything at or below 100 maps to WEIGHT_100, and anything above 800 maps to
        // WEIGHT_900.
        if (weight <= 100) {
            return WEIGHT_100;
        } else if (weight <= 200) {
            return WEIGHT_200;
        } else if (weight <= 300) {
            return WEIGHT_300;
        } else if (weight <= 400) {
            return WEIGHT_400;
        } else if (weight <= 500) {
            return WEIGHT_500;
        } else if (weight <= 600) {
            return WEIGHT_600;
        } else if (weight <= 700) {
            return WEIGHT_700;
        } else if (weight <= 800) {
            return WEIGHT_800;
        } else {
            return WEIGHT_900;
        }
    }

    /** Some font is normal. */
    private static final int STYLE_NORMAL = 0;
    /** Some font is italic. */
    private static final int STYLE_ITALIC = 1;
    /** Some font is oblique. */
    private static final int STYLE_OBLIQUE = 2;
    /** Some font is backslanted. */
    private static final int STYLE_BACKSLANT = 3;
    /** Total style slots. */
    private static final int STYLE_TOTAL = 4;
    /** Initially slanted font style. */
    private static final int STYLE_SLANTED = STYLE_OBLIQUE;
    /** Default style. */
    private static final int STYLE_DEFAULT = STYLE_NORMAL;

    /** Style name-to-index mappings. */
    private static final Hashtable styleIndexes;

    static {
        // Keys are lowercase because lookups trim and lowercase the value first.
        styleIndexes = new Hashtable();
        styleIndexes.put("normal", new Integer(STYLE_NORMAL));
        styleIndexes.put("italic", new Integer(STYLE_ITALIC));
        styleIndexes.put("oblique", new Integer(STYLE_OBLIQUE));
        styleIndexes.put("backslant", new Integer(STYLE_BACKSLANT));
    }

    /**
     * Looks up which style slot corresponds to the specified font style.
     *
     * @param style specified style name.
     * @return the style slot index.
     */
    private static final int getStyleIndex(String style) {
        if (style == null) {
            return STYLE_DEFAULT;
        }
        // Null, unknown or mistyped style names map to normal, with no error.
        Integer idx = (Integer) styleIndexes.get(style.trim().toLowerCase());
        return idx == null ? STYLE_DEFAULT : idx.intValue();
    }

    /** A normal variant (i.e. lowercase letters are rendered as lowercase). */
    private static final int VARIANT_NORMAL = 0;
    /** A small-caps variant (i.e. lowercase letters are rendered as uppercase). */
    private static final int VARIANT_SMALLCAPS = 1;

    /** Total variant slots. */
    private static final int VARIANT_TOTAL = 2;
    /** Default variant. */
    private static final int VARIANT_DEFAULT = VARIANT_NORMAL;
    /** Variant name-to-index mappings. */
    private static final Hashtable variantIndexes;
    static {
        // Keys are lowercase because lookups trim and lowercase the value first.
        variantIndexes = new Hashtable();
        variantIndexes.put("normal", new Integer(VARIANT_NORMAL));
        variantIndexes.put("small-caps", new Integer(VARIANT_SMALLCAPS));
    }

    /**
     * Looks up which variant slot corresponds to the specified font variant.
     *
     * @param variant the specified variant name.
     * @return the variant slot index.
     */
    private static final int getVariantIndex(String variant) {
        if (variant == null) {
            return VARIANT_DEFAULT;
        }
        // Null or unknown variant names map to normal, with no error.
        Integer idx = (Integer) variantIndexes.get(variant.trim().toLowerCase());
        return idx == null ? VARIANT_DEFAULT : idx.intValue();
    }

    /**
     * The extra-slanting angle, in degrees. Artificially-slanted oblique fonts get this angle,
     * and artificially-slanted backslant fonts get the negative of this angle.
     */
    static final double DEFAULT_EXTRA_SLANT_ANGLE = 12d;

    /**
     * The default small-cap size ratio, used for artificially-generated small-cap fonts.
     */
    static final double DEFAULT_SMALLCAP_SIZE_RATIO = 0.8d;

    /** The default font family (i.e. what to fallback on when one does not recognize anything else). */
    private static final String DEFAULT_FAMILY = "Helvetica";

    /** The name of the master configuration file containing the font list. */
    private static final String FONTLIST = "resource:com/ixrivia/fonts/fonts.xml";

    /**
     * This class houses the descriptors for one font family. Descriptor is a set of font records,
     * one for each weight-style-variant triple.
     */
    private class FontFamilyDescriptor extends Object {

        /** The name of this family. */
        final String familyName;
        /** The set of recognized font records describing known fonts in this family. */
        final FontRecords fonts;

        /**
         * Constructs an empty descriptor for the specified font family.
         *
         * @param name the font family name.
         */
        FontFamilyDescriptor(String name) {
            super();
            // The display name is only trimmed. Catalog keys use makeFamilyName separately.
            familyName = name.trim();
            fonts = new FontRecords();
        }

        /**
         * Adds a new font descriptor to this family. The weight, style and variant
         * properties select the slot the record is placed in.
         *
         * @param fontAttrs properties of this font record.
         * @throws FontConfigurationException if the font record cannot be created.
         */
        void addFontRecord(Hashtable fontAttrs) throws FontConfigurationException {
            String weight, style, variant;

            // Only the exact words "normal" and "bold" or the nine multiples of 100 are accepted,
            // with case ignored after trimming. Anything else, such as "450", is reported and
            // keeps 400.
            int w = WEIGHT_DEFAULT;
            if ((weight = (String) fontAttrs.get("weight")) != null) {
                weight = weight.trim();
                if ("normal".equalsIgnoreCase(weight)) {
                    w = WEIGHT_NORMAL;
                } else if ("bold".equalsIgnoreCase(weight)) {
                    w = WEIGHT_BOLD;
                } else if ("100".equalsIgnoreCase(weight)) {
                    w = WEIGHT_100;
                } else if ("200".equalsIgnoreCase(weight)) {
                    w = WEIGHT_200;
                } else if ("300".equalsIgnoreCase(weight)) {
                    w = WEIGHT_300;
                } else if ("400".equalsIgnoreCase(weight)) {
                    w = WEIGHT_400;
                } else if ("500".equalsIgnoreCase(weight)) {
                    w = WEIGHT_500;
                } else if ("600".equalsIgnoreCase(weight)) {
                    w = WEIGHT_600;
                } else if ("700".equalsIgnoreCase(weight)) {
                    w = WEIGHT_700;
                } else if ("800".equalsIgnoreCase(weight)) {
                    w = WEIGHT_800;
                } else if ("900".equalsIgnoreCase(weight)) {
                    w = WEIGHT_900;
                } else {
                    printError("Unrecognized weight value '" + weight + "' in font family " + familyName);
                }
            }

            int s = STYLE_DEFAULT;
            if ((style = (String) fontAttrs.get("style")) != null) {
                // An unknown style is reported and falls back to normal. The entry is still added
                // with that slot.
                Integer idx = (Integer) styleIndexes.get(style.trim().toLowerCase());
                if (idx == null) {
                    printError("Unrecognized style value '" + style + "' in font family " + familyName);
                } else {
                    s = idx.intValue();
                }
            }

            int v = VARIANT_DEFAULT;
            if ((variant = (String) fontAttrs.get("variant")) != null) {
                Integer idx = (Integer) variantIndexes.get(variant.trim().toLowerCase());
                if (idx == null) {
                    printError("Unrecognized variant value '" + variant + "' in font family " + familyName);
                } else {
                    v = idx.intValue();
                }
            }
            fonts.putFontRecord(w, s, v, new FontRecord(familyName, fontAttrs, cache, errHandler));
        }

        /**
         * Makes sure that all weight-style-variant slots are non-null, at least pointing to something
         * meaningful. The following heuristics is used:
         *
         * <ul>
         * <li>For a style and a variant, fill-in all missing weights. For each weight, use the nearest
         *     position among those that are already non-null; if both are found at the same distance,
         *     use the lower one.</li>
         * <li>For a weight and a variant, make oblique and italic consistent; if the normal style is
         *     missing, take it from the first available style. Missing oblique/italic and backslant
         *     styles are generated from the normal one by slanting.</li>
         * <li>For all weights and styles, fill in the missing variant: normal from smallcaps, or
         *     artificial smallcaps from normal.</li>
         * </ul>
         *
         * @throws FontConfigurationException when a slot has neither a normal nor a smallcaps record.
         */
        void fillAllSlots() throws FontConfigurationException {
            int sizeIndex, w, s, v, i;
            // The three passes must run in this order. Style synthesis needs normal filled at
            // every weight, and variant filling needs every style filled.
            final int[] fontSizes = fonts.getAllSizes();

            for (sizeIndex = 0; sizeIndex < fontSizes.length; sizeIndex++) {
                // 0. Fill all weights for all styles and variants from upper and lower values
                for (s = 0; s < STYLE_TOTAL; s++) {
                    for (v = 0; v < VARIANT_TOTAL; v++) {
                        // find any stop
                        for (w = 0; w < WEIGHT_TOTAL && fonts.getFontRecord(w, s, v, fontSizes[sizeIndex]) == null; w++) {
                            ;
                        }
                        // No weight has a record for this style and variant at this size, so the
                        // combination stays empty. Step 1 or step 2 below fills it from another
                        // style or variant.
                        if (w == WEIGHT_TOTAL) {
                            continue;
                        }

                        // fill down with descending
                        for (i = 0; i < w; i++) {
                            // Weights below the first stop all copy it. With only 400 and 700
                            // defined, 100 to 300 get the 400 record.
                            fonts.putFontRecord(i, s, v, fonts.getFontRecord(w, s, v, fontSizes[sizeIndex]));
                        }
                        // fill down from both sides up
                        while (w < WEIGHT_TOTAL) {
                            // Walk from stop to stop, so w always points at a non-null slot when
                            // this loop starts.
                            int w0 = w;
                            for (w = w0 + 1; w < WEIGHT_TOTAL && fonts.getFontRecord(w, s, v, fontSizes[sizeIndex]) == null; w++) {
                                ;
                            }
                            // Past the last stop, every heavier weight copies it. With 700 as the
                            // last stop, 800 and 900 get the 700 record.
                            if (w == WEIGHT_TOTAL) {
                                for (i = w0 + 1; i < WEIGHT_TOTAL; i++) {
                                    fonts.putFontRecord(i, s, v, fonts.getFontRecord(w0, s, v, fontSizes[sizeIndex]));
                                }
                                break;
                            }
                            for (i = w0 + 1; i < w; i++) {
                                // Each empty weight between two stops copies the nearer stop, and
                                // a tie goes to the lower one. With stops at 300 and 700 (w0 = 2,
                                // w = 6), 400 gets 300, 500 is at distance 2 from both and also
                                // gets 300, and 600 gets 700.
                                fonts.putFontRecord(i, s, v, fonts.getFontRecord((i - w0) <= (w - i) ? w0 : w, s, v, fontSizes[sizeIndex]));
                            }
                        }
                    }
                }
            }

            // for sizes fill-in, use the following:
            for (sizeIndex = 0; sizeIndex < fontSizes.length; sizeIndex++) {
                // 1. for every weight and variant, find out whether to make up italic and backslant from it
                for (w = 0; w < WEIGHT_TOTAL; w++) {
                    for (v = 0; v < VARIANT_TOTAL; v++) {
                        // proceed to italic and oblique
                        // make sure that oblique and italic are consistent
                        if (fonts.getFontRecord(w, STYLE_OBLIQUE, v, fontSizes[sizeIndex]) == null
                            && fonts.getFontRecord(w, STYLE_ITALIC, v, fontSizes[sizeIndex]) != null) {
                            // Italic and oblique share the same record object, not a copy, so a
                            // family that defines only one of them serves both.
                            fonts.putFontRecord(w, STYLE_OBLIQUE, v, fonts.getFontRecord(w, STYLE_ITALIC, v, fontSizes[sizeIndex]));
                        } else if (fonts.getFontRecord(w, STYLE_OBLIQUE, v, fontSizes[sizeIndex]) != null
                            && fonts.getFontRecord(w, STYLE_ITALIC, v, fontSizes[sizeIndex]) == null) {
                            fonts.putFontRecord(w, STYLE_ITALIC, v, fonts.getFontRecord(w, STYLE_OBLIQUE, v, fontSizes[sizeIndex]));
                        }

                        // Step 0 has already filled every weight, so a missing normal here means
                        // this style column had no record at any weight.
                        if (fonts.getFontRecord(w, STYLE_NORMAL, v, fontSizes[sizeIndex]) == null) {
                            // take the first style that has a record
                            for (i = 0; i < STYLE_TOTAL && fonts.getFontRecord(w, i, v, fontSizes[sizeIndex]) == null; i++) {
                                // The search starts at STYLE_NORMAL, which is null here, so the
                                // first hit is italic, then oblique, then backslant. After the
                                // consistency step, italic and oblique are either both present or
                                // both missing.
                                ;
                            }
                            // This variant has no record in any style for this weight. Step 2
                            // fills it from the other variant, or fails if neither variant has
                            // one.
                            if (i == STYLE_TOTAL) {
                                continue;
                            }
                            fonts.putFontRecord(w, STYLE_NORMAL, v, fonts.getFontRecord(w, i, v, fontSizes[sizeIndex]));
                        }
                        if (fonts.getFontRecord(w, STYLE_OBLIQUE, v, fontSizes[sizeIndex]) == null) {
                            // The synthetic oblique is a clone, so setting its angle leaves the
                            // normal record unchanged. Italic is null here as well, because of the
                            // consistency step above.
                            fonts.putFontRecord(w, STYLE_OBLIQUE, v, fonts.getFontRecord(w, STYLE_NORMAL, v, fontSizes[sizeIndex]).cloneRecord());
                            fonts.getFontRecord(w, STYLE_OBLIQUE, v, fontSizes[sizeIndex]).extraSlantAngle = DEFAULT_EXTRA_SLANT_ANGLE;
                            // The synthetic italic is the same object as the synthetic oblique, so
                            // both carry the 12-degree slant.
                            fonts.putFontRecord(w, STYLE_ITALIC, v, fonts.getFontRecord(w, STYLE_OBLIQUE, v, fontSizes[sizeIndex]));
                        }
                        if (fonts.getFontRecord(w, STYLE_BACKSLANT, v, fontSizes[sizeIndex]) == null) {
                            fonts.putFontRecord(w, STYLE_BACKSLANT, v, fonts.getFontRecord(w, STYLE_NORMAL, v, fontSizes[sizeIndex]).cloneRecord());
                            // Backslant slants the opposite way, -12 degrees. It is never taken
                            // from italic or oblique.
                            fonts.getFontRecord(w, STYLE_BACKSLANT, v, fontSizes[sizeIndex]).extraSlantAngle = -DEFAULT_EXTRA_SLANT_ANGLE;
                        }
                    }
                }
            }

            // for sizes fill-in, use the following:
            for (sizeIndex = 0; sizeIndex < fontSizes.length; sizeIndex++) {
                // 2. for every weight and style, fill in the missing variant
                for (w = 0; w < WEIGHT_TOTAL; w++) {
                    for (s = 0; s < STYLE_TOTAL; s++) {
                        // By now every weight and style is filled wherever the variant has any
                        // record. Both variants are missing only when the family has nothing at
                        // all for this size.
                        if (fonts.getFontRecord(w, s, VARIANT_NORMAL, fontSizes[sizeIndex]) == null) {
                            if (fonts.getFontRecord(w, s, VARIANT_SMALLCAPS, fontSizes[sizeIndex]) == null) {
                                throw new FontConfigurationException("No meaningful font records in the descriptor");
                            }
                            // A family with only small-caps records uses those same objects as its
                            // normal variant.
                            fonts.putFontRecord(w, s, VARIANT_NORMAL, fonts.getFontRecord(w, s, VARIANT_SMALLCAPS, fontSizes[sizeIndex]));
                        } else if (fonts.getFontRecord(w, s, VARIANT_SMALLCAPS, fontSizes[sizeIndex]) == null) {
                            // Artificial small caps start from a clone of the normal record,
                            // scaled to 0.8 of the size.
                            fonts.putFontRecord(w, s, VARIANT_SMALLCAPS, fonts.getFontRecord(w, s, VARIANT_NORMAL, fontSizes[sizeIndex]).cloneRecord());
                            fonts.getFontRecord(w, s, VARIANT_SMALLCAPS, fontSizes[sizeIndex]).makeSmallCaps = true;
                            fonts.getFontRecord(w, s, VARIANT_SMALLCAPS, fontSizes[sizeIndex]).smallCapSizeRatio = DEFAULT_SMALLCAP_SIZE_RATIO;
                        }
                    }
                }
            }
        }
    }

    // ---------- Configuration parser ----------

    /** A simple configuration parser. */
    private class Config implements ConfigHandler {

        /** Namespace of SAX elements that we recognize. */
        private static final String NSURI = "http://www.ixrivia.com/XEP/config";

        private String defaultFamilyName = DEFAULT_FAMILY;
        private int skip = 0;

        // a flat list of triples:
        // { comma-separated-codes -- null if global, family -- string, value -- string }
        private final List tmpAliases;

        /**
         * Creates a configuration handler.
         */
        public Config() {
            super();
            tmpAliases = new List();
        }

        public void startDocument(Hashtable context) {
            // These become the inherited defaults for the document: embedding "auto", subsetting
            // on, and no ligatures.
            context.put("embed", "auto");
            context.put("subset", "true");
            context.put("ligatures", "");
            // Used as the prefix of every message. It stays null until parsing starts.
            configFileName = (String) context.get("document");
        }

        public void endDocument(Hashtable context) throws SAXException {
            // The default family is looked up by its normalized name, so "Times New Roman" and
            // "timesnewroman" refer to the same family.
            defaultFamily = (FontFamilyDescriptor) catalog.get(makeFamilyName(defaultFamilyName));
            if (defaultFamily == null) {
                throw new SAXException("Default font family '" + defaultFamilyName + "' is not defined in the configuration file");
            }
            // The default family must have metrics for weight 400, normal style, normal variant at
            // size 0. Every fallback lookup depends on it.
            if (defaultFamily.fonts.getFontRecord(WEIGHT_NORMAL, STYLE_NORMAL, VARIANT_NORMAL, 0).getMetric() == null) {
                throw new SAXException("Default font family '" + defaultFamilyName + "' is not accessible; cannot proceed");
            }
            // Aliases are resolved only here, once the whole catalog is built. That way an alias
            // may name a family defined later in the file.
            processAliases();
        }

        public void startElement(String uri, String name, String qname, Attributes attrs, Hashtable context) {
            // skip counts open elements inside an ignored subtree. It is set to 1 on the rejected
            // element, raised for each child and lowered in endElement. The rejected element's own
            // end brings it back to 0.
            if (skip > 0) {
                skip++;
                return;
            }
            // Elements from other namespaces are passed over, but skip is not set, so their
            // children are still processed.
            if (!("".equals(uri) || NSURI.equals(uri))) {
                return;
            }

            // all relevant font-related information is inherited
            String embedAttr = attrs.getValue("embed");
            if (embedAttr != null) {
                context.put("embed", embedAttr);
            }

            String subsetAttr = attrs.getValue("subset");
            if (subsetAttr != null) {
                context.put("subset", subsetAttr);
            }

            String ligaturesAttr = attrs.getValue("ligatures");
            if (ligaturesAttr != null) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < ligaturesAttr.length(); i++) {
                    char lig = ligaturesAttr.charAt(i);
                    // Spaces and commas act only as separators. A repeated character is kept once,
                    // because indexOf finds its first position.
                    if (lig != ' ' && lig != ',' && ligaturesAttr.indexOf(lig) == i) {
                        // retain valid ligature character(s)
                        char[] translation = (char[]) UnicodeData.LIGATURES.get(lig);
                        // Only characters whose UnicodeData.LIGATURES expansion is longer than one
                        // character are kept.
                        if (translation == null || translation.length <= 1) {
                            printWarning("Character U+" + Integer.toHexString(lig) + " is not recognized as a ligature; character ignored");
                        } else {
                            sb.append(lig);
                        }
                    }
                }
                // The filtered string replaces the inherited value completely. It can be empty
                // when every character was rejected.
                context.put("ligatures", sb.toString());
            }

            String initialEncodingAttr = attrs.getValue("initial-encoding");
            if (initialEncodingAttr != null) {
                context.put("initial-encoding", initialEncodingAttr);
            }

            String encodingAttr = attrs.getValue("encoding");
            if (encodingAttr != null) {
                context.put("encoding", encodingAttr);
            }

            String codepageNameAttr = attrs.getValue("codepage-name");
            if (codepageNameAttr != null) {
                context.put("codepage-name", codepageNameAttr);
            }

            String codepageFileAttr = attrs.getValue("codepage-file");
            if (codepageFileAttr != null) {
                context.put("codepage-file", codepageFileAttr);
            }

            if (name.equals("fonts")) {
                // basically nothing to do here
                String familyAttr = attrs.getValue("default-family");
                if (familyAttr != null) {
                    defaultFamilyName = familyAttr;
                }
            } else if (name.equals("font-family")) {
                // 1. context must be empty here!
                if (context.get("family") != null) {
                    // A family already in the context means this element is inside another
                    // font-family.
                    printError("Nested 'font-family' elements are not permitted: inner element ignored");
                    skip = 1;
                    return;
                }
                // 2. need just to create a base on this element
                String nameAttr = getRequiredValue(name, attrs, "name");
                // With no name, no descriptor is put in the context, and skip was already set by
                // getRequiredValue.
                if (nameAttr != null) {
                    context.put("family", new FontFamilyDescriptor(nameAttr));
                }
            } else if (name.equals("font")) {
                // 1. collect the inherited and the element's own properties
                Hashtable fontProperties = new Hashtable();
                // Each font gets its own table. Inherited settings are copied in here, and later
                // font-data and transform children add to the same table.
                fontProperties.put("embed", context.get("embed"));
                fontProperties.put("subset", context.get("subset"));
                fontProperties.put("ligatures", context.get("ligatures"));
                fontProperties.put("initial-encoding", context.get("initial-encoding"));
                copyProperty(fontProperties, attrs, "weight");
                copyProperty(fontProperties, attrs, "style");
                copyProperty(fontProperties, attrs, "variant");

                fontProperties.put("encoding", context.get("encoding"));
                fontProperties.put("codepage-name", context.get("codepage-name"));
                // codepage-file is resolved against the base URL held in the context.
                copyURLProperty(fontProperties, (String) context.get("codepage-file"), (URLSpec) context.get("base"), "codepage-file");

                copyProperty(fontProperties, attrs, "size");

                context.put("font-properties", fontProperties);
            } else if (name.equals("font-data")) {
                // 2. set data related to the font file and the glyph harvester properties
                Hashtable fontProperties = (Hashtable) context.get("font-properties");
                // A font-data element works only inside a font element, which created the property
                // table.
                if (fontProperties == null) {
                    printError("'font-data' element outside of 'font'; element ignored");
                    return;
                }
                URLSpec baseURL = (URLSpec) context.get("base");
                copyURLProperty(fontProperties, attrs, baseURL, "afm");
                copyURLProperty(fontProperties, attrs, baseURL, "pfa");
                copyURLProperty(fontProperties, attrs, baseURL, "pfb");
                copyURLProperty(fontProperties, attrs, baseURL, "ttf");
                copyURLProperty(fontProperties, attrs, baseURL, "otf");
                copyURLProperty(fontProperties, attrs, baseURL, "ttc");
                copyURLProperty(fontProperties, attrs, baseURL, "glyph-list");
                copyProperty(fontProperties, attrs, "subfont");
                copyURLProperty(fontProperties, attrs, baseURL, "charset-file");
                copyProperty(fontProperties, attrs, "charset-name");
            } else if (name.equals("transform")) {
                // 3. set the transform parameters (if any)
                Hashtable fontProperties = (Hashtable) context.get("font-properties");
                if (fontProperties == null) {
                    printError("'transform' element outside of 'font'; element ignored");
                    return;
                }
                copyProperty(fontProperties, attrs, "slant-angle");
                copyProperty(fontProperties, attrs, "smallcap-size");
            } else if (name.equals("language")) {
                // aliases inside this element apply to the listed language codes
                String codesAttr = getRequiredValue(name, attrs, "codes");
                // getRequiredValue has already set skip for the missing attribute.
                if (codesAttr == null) return;
                // A codes value made only of commas and whitespace would register no language, so
                // the subtree is skipped.
                if ("".equals(codesAttr.replace(',', ' ').trim())) {
                    printError("'codes' attribute on 'language' element contains no meaningful tokens: '" + codesAttr + "'");
                    skip = 1;
                    return;
                }
                context.put("language-codes", codesAttr);
            } else if (name.equals("font-alias")) {
                // delay processing because these are global
                String nameAttr = getRequiredValue(name, attrs, "name");
                String valueAttr = getRequiredValue(name, attrs, "value");

                // All three entries are appended together, so tmpAliases always grows in triples.
                // A null code list marks a global alias.
                if (nameAttr != null && valueAttr != null) {
                    // basically, "language" must be in the context, if met
                    tmpAliases.append(context.get("language-codes"));
                    tmpAliases.append(nameAttr.trim());
                    tmpAliases.append(valueAttr.trim());
                }
            }
        }

        public void endElement(String uri, String name, String qname, Hashtable context) {
            // While skipping, endElement does no family or font work. A rejected font-family
            // therefore never reaches fillAllSlots or the catalog.
            if (skip > 0) {
                skip--;
                return;
            }
            if (!("".equals(uri) || NSURI.equals(uri))) {
                return;
            }
            if (name.equals("font-family")) {
                // The family comes from the context, which this element's start put there.
                FontFamilyDescriptor family = (FontFamilyDescriptor) context.get("family");
                try {
                    family.fillAllSlots();
                } catch (FontConfigurationException e) {
                    printException("Cannot configure font family '" + family.familyName + "'", e);
                }
                // Registration happens even after fillAllSlots reported an error. Of two
                // definitions with the same normalized name, the first is kept.
                String familyKey = makeFamilyName(family.familyName);
                if (catalog.get(familyKey) != null) {
                    printError("Font family '" + family.familyName + "' defined twice; first definition preserved");
                } else {
                    catalog.put(familyKey, family);
                }
            } else if (name.equals("font")) {
                // Adding the record happens at the end of font, once its font-data and transform
                // children have contributed their properties.
                FontFamilyDescriptor family = (FontFamilyDescriptor) context.get("family");
                if (family == null) {
                    printError("'font' element outside of 'font-family' ignored");
                    return;
                }
                try {
                    family.addFontRecord((Hashtable) context.get("font-properties"));
                } catch (FontConfigurationException fce) {
                    printException("Cannot add font descriptor to font family '" + family.familyName + "'; element skipped", fce);
                }
            }
        }

        public void characters(char[] text, int offset, int length, Hashtable context) {
            if (skip > 0) {
                return;
            }
        }

        public void processingInstruction(String target, String data, Hashtable context) {
            if (skip > 0) {
                return;
            }
        }

        private final String getRequiredValue(String name, Attributes attrs, String att) {
            // A missing mandatory attribute puts the whole element and its subtree into skip mode.
            // Callers must return when this gives null.
            String value = attrs.getValue(att);
            if (value == null) {
                printError("Mandatory attribute '" + att + "' is missing on element '" + name + "'; element skipped");
                skip = 1;
            }
            return value;
        }

        private final void copyURLProperty(Hashtable fontProperties, Attributes attrs, URLSpec baseURL, String name) {
            String value = attrs.getValue(name);
            copyURLProperty(fontProperties, value, baseURL, name);
        }

        private final void copyURLProperty(Hashtable fontProperties, String value, URLSpec baseURL, String name) {
            if (value != null) {
                try {
                    fontProperties.put(name, new URLSpec(baseURL, value));
                } catch (MalformedURLException mue) {
                    printException("Error processing attribute '" + name + "' on element 'font-data'; attribute ignored", mue);
                }
            }
        }

        private final void copyProperty(Hashtable fontProperties, Attributes attrs, String name) {
            String value = attrs.getValue(name);
            if (value != null) {
                fontProperties.put(name, value);
            }
        }

        private void processAliases() {
            // names are turned into lower case and have all spaces and quotes removed
            final Enumeration e = tmpAliases.elements();
            // Entries are read in the order startElement appended them: codes, name, value.
            while (e.hasMoreElements()) {
                final String codes = (String) e.nextElement();
                final String name = (String) e.nextElement();
                final String value = (String) e.nextElement();

                final String key = makeFamilyName(name);
                // Only a repeated global alias is rejected. A language-specific alias with the
                // same name is stored in its own table, and for the same language code the later
                // one overwrites the earlier.
                if (aliases.get(key) != null && codes == null) {
                    printWarning("Alias '" + name + "' redefined; the first definition is kept");
                    continue;
                }

                List translation = new List();
                // The value is a comma-separated family list. Blank items are skipped, and
                // families missing from the catalog are dropped with a warning.
                final StringTokenizer st = new StringTokenizer(value, ",");
                while (st.hasMoreTokens()) {
                    final String nextFamily = st.nextToken().trim();
                    if (nextFamily == null || nextFamily.length() == 0) {
                        continue;
                    }
                    if (catalog.get(makeFamilyName(nextFamily)) == null) {
                        printWarning("Alias '" + name + "' contains reference to an undefined font family '" + nextFamily + "'");
                        continue;
                    }
                    translation.append(makeFamilyName(nextFamily));
                }
                // An alias whose families are all undefined is not registered at all.
                if (translation.isEmpty()) {
                    printError("No meaningful family names in the value of alias: '" + name + "'='" + value + "'");
                } else if (codes == null) {
                    aliases.put(key, translation);
                } else {
                    // Codes are split on whitespace and commas and lowercased. Every listed
                    // language gets the same translation list object.
                    final StringTokenizer stl = new StringTokenizer(codes, " \t\r\n,");
                    while (stl.hasMoreTokens()) {
                        final String lang = stl.nextToken().toLowerCase();
                        Hashtable langTable = (Hashtable) languageAliases.get(lang);
                        if (langTable == null) { // not found
                            langTable = new Hashtable();
                            languageAliases.put(lang, langTable);
                        }
                        langTable.put(key, translation);
                    }
                }
            }
        }
    }

    // ---------- The catalog proper ----------

    /** The mapping from family names to all known font records. */
    private final Hashtable catalog = new Hashtable();
    /** The aliases from a family name to it expansion. This is applied first. */
    private final Hashtable aliases = new Hashtable();
    /** The aliases from a language-family name to an alternative expansion. */
    private final Hashtable languageAliases = new Hashtable();
    /** Holder for errors. */
    private final ErrorHandler errHandler;
    /** Cache for URLs. */
    private final URLCache cache;

    /** The global one-instance default family. */
    private FontFamilyDescriptor defaultFamily = null;

    /** The name of the configuration file, for messaging. */
    private String configFileName = null;

    /**
     * Construct the complete font catalog. This is done by examining the font list as defined in the
     * font list configuration file.
     *
     * @throws IOException if font list cannot be read.
     */
    public FontCatalog() throws IOException, FontConfigurationException {
        this(new DefaultErrorHandler());
    }

    /**
     * Construct the complete font catalog with the given error handler. This is done
     * by examining the font list as defined in the font list configuration file.
     *
     * @throws IOException if font list cannot be read.
     */
    public FontCatalog(ErrorHandler eh) throws IOException, FontConfigurationException {
        this(new URLCache(eh), eh);
    }

    /**
     * Construct the complete font catalog with the given URL cache and error handler. This is done
     * by examining the font list as defined in the font list configuration file.
     *
     * @param uch an intialized URL cache.
     * @throws IOException if font list cannot be read.
     */
    public FontCatalog(URLCache uch, ErrorHandler eh) throws IOException, FontConfigurationException {
        // The system property may name a configuration file. The next constructor uses the
        // built-in resource when it is null.
        this(User.getProperty("com.ixrivia.xep.CONFIG"), uch, eh);
    }

    /**
     * Construct the complete font catalog with the given URL cache and error handler. This is done
     * by examining the specified font list configuration file.
     *
     * @param flist the name of the font list file to use.
     * @param uch an initialized URL cache.
     * @throws IOException if font list cannot be read.
     */
    public FontCatalog(String flist, URLCache uch, ErrorHandler eh) throws IOException, FontConfigurationException {
        this(new URLSpec(flist == null ? FONTLIST : flist), uch, eh);
    }

    /**
     * Construct the catalog of all available fonts as defined in the
     * given font list configuration file.
     *
     * @param fontlist the font list file to use.
     * @param uch an initialized URL cache.
     * @throws IOException if font list cannot be read.
     */
    public FontCatalog(URLSpec fontlist, URLCache uch, ErrorHandler eh) throws IOException, FontConfigurationException {
        cache = uch;
        errHandler = eh;

        GlyphList.init();

        try {
            XMLReader xmlreader = XMLReaderFactory.createXMLReader();
            xmlreader.setContentHandler(new ConfigHandlerAdapter(new Config(), fontlist));
            xmlreader.parse(new InputSource(fontlist));
        } catch (RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new FontConfigurationException("Cannot parse " + fontlist + ": " + e.toString());
        }
    }

    /**
     * Construct the catalog of all available fonts as defined in the
     * given font list configuration source.
     *
     * @param src the source that must be parsed to a font catalog.
     * @param reader the XML reader to parse the source with.
     * @param uch an initialized URL cache.
     * @throws IOException if font list cannot be read.
     */
    public FontCatalog(org.xml.sax.InputSource src, XMLReader reader, URLCache uch, ErrorHandler eh) throws IOException, FontConfigurationException {
        cache = uch;
        errHandler = eh;

        GlyphList.init();

        try {
            // The system id of the source also serves as the base URL for resolving relative font
            // file references.
            reader.setContentHandler(new ConfigHandlerAdapter(new Config(), new URLSpec(src.getSystemId())));
            reader.parse(src);
        } catch (RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new FontConfigurationException("Cannot parse " + src.getSystemId() + ": " + e.toString());
        }
    }

    /**
     * Converts a font family name to the standard special form.
     *
     * @param name the font name as found in the configuration file.
     * @return an altered form of the font name.
     */
    private static final String makeFamilyName(String name) {
        // Null gives null, so a lookup with a null name simply finds nothing.
        if (name == null) {
            return null;
        }
        StringBuffer namebuf = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Quotes and all Unicode space characters are removed before lowercasing, so "'Times
            // New Roman'" becomes "timesnewroman".
            if (Character.isSpaceChar(c) || c == '\'' || c == '"') {
                continue;
            }
            namebuf.append(c);
        }
        return namebuf.toString().toLowerCase();
    }

    /**
     * Returns a single font record matching the exact name of the font and its properties.
     *
     * @param name the font family name as written in the layout file.
     * @param weight the font weight: 100, 200, ..., 900.
     * @param style the font style; one of CSS2-supported values: "normal", "italic",
     * backslant", "oblique".
     * @param variant the font variant, either "normal" or "small-caps".
     */
    public FontRecord getFontRecord(String name, int weight, String style, String variant) {
        // Size 0 is the same size used to check the default family when the document ends.
        return getFontRecord(name, weight, style, variant, 0);
    }

    /**
     * Returns a single font record matching the exact name of the font and its properties.
     * Unknown family names fall back to the default family.
     *
     * @param name the font family name as written in the layout file.
     * @param weight the font weight: 100, 200, ..., 900.
     * @param style the font style; one of CSS2-supported values: "normal", "italic",
     * backslant", "oblique".
     * @param variant the font variant, either "normal" or "small-caps".
     * @param size the size of the font user desires to use.
     */
    public FontRecord getFontRecord(String name, int weight, String style, String variant, int size) {
        // first, see if the font family with this name exists
        FontFamilyDescriptor family = (FontFamilyDescriptor) catalog.get(makeFamilyName(name));
        // Unknown families fall back to the default family and never return null because of the
        // name.
        if (family == null) {
            family = defaultFamily;
        }
        final int w = getWeightIndex(weight);
        final int s = getStyleIndex(style);
        final int v = getVariantIndex(variant);

        return family.fonts.getFontRecord(w, s, v, size);
    }

    /**
     * Finds all font faces corresponding to the font family name /
     * weight / style / variant specification.
     *
     * @param familyNames the comma-separated list of font family names to try.
     * @param weight the font weight: 100, 200, ..., 900.
     * @param style the font style; one of CSS2-supported values: "normal", "italic",
     * backslant", "oblique".
     * @param variant the font variant, either "normal" or "small-caps".
     * @param language the language code, used to choose language-specific aliases.
     */
    public List findAll(String familyNames, int weight, String style, String variant, String language, ErrorHandler eh) {
        // lookup meaningful slots
        final int w = getWeightIndex(weight);
        final int s = getStyleIndex(style);
        final int v = getVariantIndex(variant);

        // now hold the list of font records
        List entries = new List();

        // An empty or blank family list goes straight to the default family. Its records are not
        // filtered by metric availability.
        StringTokenizer st = new StringTokenizer(familyNames.trim(), ",");
        if (!st.hasMoreTokens()) {
            // use default family
            int[] fontSizes = defaultFamily.fonts.getAllSizes();
            for (int index = 0; index < fontSizes.length; index++) {
                entries.append(defaultFamily.fonts.getFontRecord(w, s, v, fontSizes[index]));
            }
            return entries;
        }

        // try to find appropriate language-specific aliases
        Hashtable langaliases = null;
        // Language codes are lowercased. A regional code such as "en-us" falls back to "en" only
        // when "en-us" has no table.
        if (language != null) {
            language = language.toLowerCase().trim();
            langaliases = (Hashtable) languageAliases.get(language);
            if (langaliases == null) {
                // can xx-yy be replaced with xx?
                int pos = language.indexOf('-');
                if (pos != -1) {
                    language = language.substring(0, pos).trim();
                    langaliases = (Hashtable) languageAliases.get(language);
                }
            }
        }
        while (st.hasMoreTokens()) {
            String familyName = makeFamilyName(st.nextToken());

            // first, if language-specific alias -- does it exist?
            List alias = null;
            // A language-specific alias takes precedence over a global alias with the same name.
            if (langaliases != null) {
                alias = (List) langaliases.get(familyName);
            }

            // else try the global alias
            if (alias == null) {
                alias = (List) aliases.get(familyName);
            }

            // Without an alias, the name is looked up directly in the catalog, and unknown names
            // are skipped silently.
            if (alias == null) {
                final FontFamilyDescriptor family = (FontFamilyDescriptor) catalog.get(familyName);
                if (family != null) {
                    int[] fontSizes = family.fonts.getAllSizes();
                    for (int index = 0; index < fontSizes.length; index++) {
                        final FontRecord fnt = family.fonts.getFontRecord(w, s, v, fontSizes[index]);
                        // Records without metrics are left out, so a configured family whose font
                        // files cannot be loaded contributes nothing.
                        if (fnt.getMetric() != null) {
                            entries.append(fnt);
                        }
                    }
                }
                continue;
            }
            // An alias replaces the name. The alias name itself is not looked up in the catalog.
            Enumeration e = alias.elements();
            while (e.hasMoreElements()) {
                FontFamilyDescriptor family = (FontFamilyDescriptor) catalog.get((String) e.nextElement());
                if (family != null) {
                    int[] fontSizes = family.fonts.getAllSizes();
                    for (int index = 0; index < fontSizes.length; index++) {
                        final FontRecord fnt = family.fonts.getFontRecord(w, s, v, fontSizes[index]);
                        if (fnt.getMetric() != null) {
                            entries.append(fnt);
                        }
                    }
                }
            }
        }
        if (entries.isEmpty()) {
            // When nothing matched, the default family is used. The warning is sent only if the
            // caller passed a handler.
            if (eh != null) eh.warning("could not find any font family matching \"" + familyNames + "\"; replaced by " + defaultFamily.familyName);
            int[] fontSizes = defaultFamily.fonts.getAllSizes();
            for (int index = 0; index < fontSizes.length; index++) {
                entries.append(defaultFamily.fonts.getFontRecord(w, s, v, fontSizes[index]));
            }
            return entries;
        }
        return entries;
    }

    /**
     * Reports a warning message to the error handler.
     *
     * @param message the warning message to report.
     */
    public void printWarning(String message) {
        // With no handler, messages are dropped silently.
        if (errHandler == null) {
            return;
        }
        // Calls are serialized on the handler, so one handler can be shared by several catalogs.
        synchronized (errHandler) {
            errHandler.warning(configFileName + ": " + message);
        }
    }

    /**
     * Prints an error message about a specific error
     * situation.
     *
     * @param message the error message.
     */
    public void printError(String message) {
        if (errHandler == null) {
            return;
        }
        synchronized (errHandler) {
            errHandler.error(configFileName + ": " + message);
        }
    }

    /**
     * Report an error, using the given message and exception.
     *
     * @param message the error message.
     * @param except the exception reported.
     */
    public void printException(String message, Exception except) {
        if (errHandler == null) {
            return;
        }
        synchronized (errHandler) {
            errHandler.exception(configFileName + ": " + message, except);
        }
    }

}
