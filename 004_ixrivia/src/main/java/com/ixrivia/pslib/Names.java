package com.ixrivia.pslib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.lib.InternalException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Keeps named link destinations and maps arbitrary names to unique PostScript names.
 */
public class Names {
    static class Destination {
        int page = -1;   // page number
        float x = 0.0F, y = 0.0F; // position in the page
        Destination(int page, float x, float y) {
            this.page = page; this.x = x; this.y = y;
        }
    }
    private Hashtable /*[String, Destination ]*/ targets;
    private Hashtable /* used Targets */ usedTargets;
    // here we keep translation tables for normal names to PS names translation,
    // where PS names are everything alphanumeric. the problem is that we want
    // to ensure that names are unique.
    private Hashtable /*[String, String]*/ normal2mangled;
    private Hashtable /*[String, String]*/ mangled2normal;

    Names() {
        targets = new Hashtable();
        usedTargets = new Hashtable();
        mangled2normal = new Hashtable();
        normal2mangled = new Hashtable();
    }

    void addDestination(String name, int page, float x, float y) {
        // The first destination registered for a name wins, and later ones are ignored.
        if (targets.containsKey(name)) return;
        targets.put(name, new Destination(page, x, y));
    }

    Destination getDestination(String name) {
        return (Destination) targets.get(name);
    }

    // marks given name as used so it will be later written by write
    void markUsed(String name) { usedTargets.put(name, name); }

    /**
     * With visitedOnly set, only names passed to markUsed are written. A used name that has no
     * destination is skipped.
     */
    void write(PSOutputStream out, boolean visitedOnly)
        throws IOException
    {
        Enumeration e =
            visitedOnly
            ? usedTargets.keys() : targets.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            Destination d = (Destination) targets.get(name);
            if (d == null) continue;
            out.print("[/Dest /" + name);
            out.print(" /Page " + d.page
                      + " /View [/XYZ "+ d.x + " " + d.y + " 0]");
            out.println(" /DEST pdfmark");
        }
    }

    /** translate name into PS name by stripping all non PS characters
    and making the result unique
        NOTE: PS names can contain ()[]{}/<>% but here we dont take it into
    account
    */
    String makePSName(String s) {
        String allowedCharSet =
            "$+-_.:0123456789" +
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
            "abcdefghijklmnopqrstuvwxyz";

        // Results are memoized, so the same input always yields the same mangled name.
        String mangled = (String) normal2mangled.get(s);
        if (mangled != null) return mangled;

        // The allowed chars act as delimiters, so any token means the input has a char outside the
        // set. For example, "a b" yields the token " ".
        StringTokenizer st = new StringTokenizer(s, allowedCharSet);
        // This means there is token that is not in allowedCharSet.
        if (st.hasMoreTokens()) {
            mangled = "";
            // then mangle this identifier
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (allowedCharSet.indexOf(c) != -1)
                    mangled += c;
            }
        } else {
            mangled = s;
        }
        // PS names are limited to 127 characters
        if (mangled.length() > 127)
            mangled = mangled.substring(0, 127);

        // The suffix is "x" plus a hex counter: "x0", "x1", ... "xa".
        if (mangled.length() == 0 || mangled2normal.get(mangled) != null) {
            // the name is empty or already taken: append a hex counter
            // suffix until an unused name is found
            String base = mangled;
            // 118 chars of base, plus "x", plus at most 8 hex digits, keeps the name within the
            // 127-char limit.
            if (base.length() > 118)
                base = base.substring(0, 118);

            int i = 0;
            while (true) {
                String suffix = "x" +  Integer.toHexString(i);
                mangled = base + suffix;
                if (mangled2normal.get(mangled) != null) {
                    i++;
                } else {
                    break;
                }
            }
        }
        if (mangled2normal.get(mangled) != null)
            throw new InternalException(
             "Cannot generate a unique PostScript name from string " + s);

        // Both directions are stored: the forward map for memoization, the reverse map for the
        // uniqueness checks.
        normal2mangled.put(s, mangled);
        mangled2normal.put(mangled, s);

        return mangled;
  }
}
