package com.ixrivia.xep.lib;

import com.ixrivia.util.User;

/** Collection of utility functions */
public class Util {

    /**
    Test for equality to 0 with 1/20pt precision.
    */
    public static boolean eq0(int length) { return Math.abs(length)<=50; }

    /**
    Test for != 0 with 1/20pt precision.
    */
    public static boolean ne0(int length) { return Math.abs(length)>50; }

    /**
    Test for > 0 with 1/20pt precision.
    */
    public static boolean gt0(int length) { return length>50; }

    /**
    Test for < 0 with 1/20pt precision.
    */
    public static boolean lt0(int length) { return length<-50; }

    /**
    Reduce radius-vector angle to 0..360 range
    */
    public static int phi(int phi) {
        // Works for any multiple of 360 in either direction, e.g. -450 -> -90 -> 270. The loop
        // runs about |phi|/360 times.
        while(true) {
            if(phi<0) phi+=360;
            else if(phi>=360) phi-=360;
            else break;
        }
        return phi;
    }

    /**
    Parse simplified spec of a numbering scheme.
    The format: XXX1YYY.ZZZ--XXX is a prefix, 1 is the spec of formatter and YYY.ZZZ is a suffix.
    Formatter spec follows the rules of XSL.
    Spec parsing rules: formatting specifier is a run of alphanumeric characters, or none;
    its first character selects the scheme, its length sets the zero padding of decimal numbers.
    */

    public static String i2s(int i, String format) {
        char[] fc=format.toCharArray();
        int j,ifmt;

        // Prefix is the leading run of non-alphanumerics, the formatter is the next alphanumeric
        // run, and the rest is the suffix. E.g. "(001)." with 7 gives "(" + "007" + ").".
        for(j=0; j!=fc.length && !Character.isLetterOrDigit(fc[j]); j++);
        String pfx=format.substring(0, j);
        ifmt=j;
        for(; j!=fc.length && Character.isLetterOrDigit(fc[j]); j++);
        int fmtlen=j-ifmt;
        String sfx=format.substring(j, fc.length);
        // With no formatter the number itself is dropped and only the surrounding text is
        // returned.
        if(fmtlen==0) return pfx+sfx; // If there is no formatter, don't apply number-to-string transformation

        StringBuffer sb=new StringBuffer();
        String s;

        if(fc[ifmt]=='I' || fc[ifmt]=='i') { // Roman numbering scheme
            int base,unit;
            // Sets of roman digits grouped by decades
            // Primary decades
            final char[] RDIG={'M','D','C','L','X','V','I'};        

            // Walks the decades from thousands down; n selects the one/five/ten letters of the
            // current decade. E.g. 1994 -> M, CM, XC, IV = "MCMXCIV". Thousands repeat M without
            // limit, and 0 yields an empty string.
            int n=0;
            unit=1000;
            while(true) {
                base=unit;
                if(i>=base) {
                    for(j=0; j!=i/base; j++) sb.append(RDIG[2*n]);
                    if(base==1) break;
                    i%=base;
                }
                unit/=10;
                // Check for 9_0_0 etc.
                base=9*unit;
                if(i>=base) {
                    sb.append(RDIG[2*n+2]).append(RDIG[2*n]);
                    i%=base;
                }
                // Check for 5_0_0 etc.
                base=5*unit;
                if(i>=base) {
                    sb.append(RDIG[2*n+1]);
                    i%=base;
                }
                // Check for 4_0_0 etc.
                base=4*unit;
                if(i>=base) {
                    sb.append(RDIG[2*n+2]).append(RDIG[2*n+1]);
                    i%=base;
                }
                if(i==0) break;
                n++;
            }
            s=sb.toString();
            if(fc[ifmt]=='i') s=s.toLowerCase();
        }
        else if((fc[ifmt]=='A' || fc[ifmt]=='a')) {         // Alphabetic numbering scheme
            // Values 1..26 map to a single letter, 1 to A and 26 to Z.
            int base=26;
            do {
                i--;
                sb.insert(0, (char)((i%base)+'A'));
                i/=base;
            }
            while(i!=0);
            s=sb.toString();
            if(fc[ifmt]=='a') s=s.toLowerCase();
        }
        else { // Usual decimal notation
            s=Integer.toString(i);
            // Padding counts the whole formatter run, so "001" turns 7 into "007". Longer numbers
            // are never truncated.
            if(s.length()<fmtlen) {
                char[] zeroes=new char[fmtlen-s.length()];
                for(j=0; j!=zeroes.length; j++) zeroes[j]='0';
                s=new String(zeroes)+s;
            }
        }
        return pfx+s+sfx;
    }

    public static String getStrProperty(String name, String dflt) {
        String v=User.getProperty(name);
        // "none" maps to null, which differs from the default used when the property is unset.
        return (v==null)? dflt: v.equals("none")? null: v;
    }

    public static boolean getBoolProperty(String name, boolean dflt) {
        String v=User.getProperty(name);
        // Any value other than the exact text "true" gives false.
        return (v!=null)? v.equals("true"): dflt;
    }

    public static int getIntProperty(String name, int dflt) {
        String v=User.getProperty(name);
        return (v!=null)? Integer.valueOf(v).intValue(): dflt;
    }

    public static double getDblProperty(String name, double dflt) {
        String v=User.getProperty(name);
        return (v!=null)? Double.valueOf(v).doubleValue(): dflt;
    }

    public static int getLenProperty(String name, int dflt) {
        String v=User.getProperty(name);
        // The value is whole points, scaled by 1000 to the scale the lexer uses for pt lengths,
        // e.g. "12" -> 12000.
        return (v!=null)? Integer.valueOf(v).intValue()*1000: dflt;
    }

}
