package com.ixrivia.graphics;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.LineEnumerator;
import com.ixrivia.util.URLSpec;
import com.ixrivia.util.User;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * An instance of SpotColorList translates a spot color name into the corresponding
 * CMYK color components. The translations are read from text files in which each
 * line holds a color name followed by the cyan, magenta, yellow and black
 * components as integer percentages.
 */
public final class SpotColorList {

    /**
     * The shared instance of SpotColorList that is filled by init().
     */
    public final static SpotColorList dflt = new SpotColorList();

    /**
     * Exact names are checked first; partial names are keyed by a colour name minus its last word.
     */
    private final Hashtable exactName2CMYK = new Hashtable();
    private final Hashtable partialName2CMYK = new Hashtable();
    /**
     * Set only after a load succeeds, so a failed load can be retried by the next init() call.
     */
    private static boolean initialized = false;

    /**
     * Load the default lookup file located at the URI pointed to by the
     * property com.ixrivia.xep.SPOT_COLOR_TRANSLATION_TABLE.
     * This method is not called automatically before the first getCMYK()
     * call is made; repeated calls have no effect.
     */
    public synchronized static void init() {
        if (initialized)
            return;
        String colortable = null;
        try {
            colortable = User.getProperty("com.ixrivia.xep.SPOT_COLOR_TRANSLATION_TABLE");
            // Without the property, dflt stays empty but still counts as initialized.
            if (colortable != null) {
                InputStream in = new URLSpec(colortable).openStream();
                try {
                    dflt.readColorListNewFormat(in);
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("cannot parse " + colortable + ": " + e.toString());
        }
        initialized = true;
    }

    public SpotColorList() {
    }

    /**
     * Create a SpotColorList and initialize it with data from
     * in.
     */
    public SpotColorList(InputStream in) throws IOException, SpotColorFileFormatError {
        this();
        readColorList(in);
    }

    /**
     * Read in a color list in which each line holds a color name, " PC" and
     * the CMYK percentages separated by whitespace.
     * The function can be called several times on different file objects.
     */
    public void readColorListNewFormat(InputStream in) throws IOException, SpotColorFileFormatError {
        LineEnumerator lineEnum = new LineEnumerator(in);
        int linecounter = 0;
        while (lineEnum.hasMoreLines()) {
            String line = lineEnum.nextLine();
            linecounter++;
            // The name is everything before the first " PC"; the CMYK values follow it.
            int pos = line.indexOf(" PC");
                if (pos == -1) {
                // lines without " PC" are skipped
                continue;
            }
            String name = normalizeColorName(line.substring(0, pos));
            String value = line.substring(pos + 3);
            // Missing numbers leave components at 0 and extra ones are ignored; "50" becomes 0.5.
            double[] attrs = new double[4];
            int i = 0;
            try {
                StringTokenizer cmyktok = new StringTokenizer(value);
                while (cmyktok.hasMoreTokens() && (i < attrs.length)) {
                    int nVal = Integer.parseInt(cmyktok.nextToken().trim());
                    attrs[i++] = nVal / 100.0;
                }
            } catch (Exception ex) {
                // Any bad number aborts the whole read; entries from earlier lines stay
                // registered.
                throw new SpotColorFileFormatError("[Line " + linecounter + "]: spot color '" + name + "' has an invalid CMYK equivalent");
            }
            // New-format names go only to the partial table, so "pantone 123" is found for
            // "pantone 123 c" but not for "pantone 123" alone.
            partialName2CMYK.put(name, attrs);
            // names starting with 'pantone ' are also registered
            // without that prefix
            if (name.startsWith("pantone "))
                 partialName2CMYK.put(name.substring("pantone ".length()), attrs);
        }
    }

    /**
     * Read in a color list whose lines hold a color name and the CMYK
     * percentages separated by ';'. Lines starting with '#' are skipped.
     * The function can be called several times on different file objects.
     */
    public void readColorList(InputStream in) throws IOException, SpotColorFileFormatError {
        LineEnumerator lineEnum = new LineEnumerator(in);
        int linecounter = 0;
        while (lineEnum.hasMoreLines()) {
            String line = lineEnum.nextLine();
            linecounter++;
            // Only a '#' in the first column marks a comment.
            if (line.startsWith("#"))
                continue;

            StringTokenizer st = new StringTokenizer(line, ";");
            // Empty lines and lines made only of ';' have no tokens.
            if (!st.hasMoreTokens())
                continue;

            String name = normalizeColorName(st.nextToken());

            double[] attrs = new double[4];
            int i = 0;
            try {
                while (st.hasMoreTokens() && (i < attrs.length)) {
                    int nVal = Integer.parseInt(st.nextToken().trim());
                    attrs[i++] = nVal / 100.0;
                }
            } catch (Exception ex) {
                throw new SpotColorFileFormatError("[Line " + linecounter + "]: spot color '" + name + "' has an invalid CMYK equivalent");
            }
            // names ending in " *" match any last word
            putColorName(name, attrs, " *");
        }
    }

    /**
     * Returns null when neither table matches; the array returned is the stored one, not a copy.
     */
    public double[] getCMYK(String color) {
        color = normalizeColorName(color);
        double[] res = (double[])exactName2CMYK.get(color);
        if (res != null)
            return res;

        int pos = color.lastIndexOf(' ');
        if (pos == -1)
            return null;

        return (double[])partialName2CMYK.get(color.substring(0, pos));
    }

    /**
     * Lower-cases and collapses whitespace to single spaces: "  Pantone   123 C " becomes "pantone
     * 123 c".
     */
    private static String normalizeColorName(String src) {
        StringTokenizer st = new StringTokenizer(src);
        StringBuffer sb = new StringBuffer();
        while (st.hasMoreTokens()) {
            sb.append(st.nextToken().toLowerCase());
            if (st.hasMoreTokens())
                sb.append(' ');
        }
        return sb.toString();
    }

    private void putColorName(String name, double[] value, String end) {
        if (name.endsWith(end)) {
            partialName2CMYK.put(name.substring(0, name.length() - end.length()), value);
        } else {
            exactName2CMYK.put(name, value);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: com.ixrivia.graphics.SpotColorList list_file_name");
            System.exit(1);
        }

        init();
        try {
            SpotColorList gl = null;
            if (args.length == 1)
                gl = new SpotColorList(new FileInputStream(args[0]));
            System.err.println();
            System.err.println("Instance SpotColor list:");
            System.err.println("--------------------");
            int i = 1;
            for (Enumeration e = gl.exactName2CMYK.keys(); e.hasMoreElements(); ) {
                String key = (String)e.nextElement();
                double[] cmyk = gl.getCMYK(key);
                System.err.println("[" + i + "] " + key + " = [" + cmyk[0] + ", " + cmyk[1] + ", " + cmyk[2] + ", " + cmyk[3] + "]");
                i++;
            }
            for (Enumeration e = gl.partialName2CMYK.keys(); e.hasMoreElements(); ) {
                String key = (String)e.nextElement();
                // Partial entries are looked up by adding a dummy last word, as getCMYK strips it.
                double[] cmyk = gl.getCMYK(key + " ABC");
                System.err.println("[" + i + "] " + key + " = [" + cmyk[0] + ", " + cmyk[1] + ", " + cmyk[2] + ", " + cmyk[3] + "]");
                i++;
            }
        } catch (IOException ioe) {
            System.err.println(ioe);
        }
        System.exit(0);
    }
}
