/*
 * Describes one AFP code page: its AFP identifier, the Java charset name it maps to, an optional
 * Unicode-to-AFP map and an ordered list of inclusive character ranges it covers. Ranges are added
 * through addCodeRange or the constructors. isContain tests a char against all of them, while
 * isRecognize looks only at the first. equals compares the ranges, the map entries, the two names
 * and forceLatin.
 */
package com.ixrivia.afpcommon;

import java.util.ArrayList;
import java.util.Map;

/**
 * <p>Title: AFP classes family</p>
 */

public class CodePage {
    public boolean forceLatin = true;

    /**
     * The default page holds a single range of -1 to -1. isRecognize reports it as unrecognized,
     * and no char can fall in it because char values start at 0. This constructor also clears
     * forceLatin, which the field initializer sets true.
     */
    public CodePage() {
        this.afpCodepage = "T1V10500";
        this.codepage = "Cp500";
        this.ranges.add(new codeRange());
        this.forceLatin = false;
    }

    public int codePageNumber = 0;
    public ArrayList ranges = new ArrayList();
    public Map unicodeToAFP = null;


    public class codeRange {
        public codeRange() {
            this.codeFrom = -1;
            this.codeTill = -1;
        }

        public codeRange(int st, int e) {
            this.codeFrom = st;
            this.codeTill = e;
        }

        public int codeFrom = -1;
        public int codeTill = -1;
    }

    public void addCodeRange(int st, int e) {
        this.ranges.add(new codeRange(st, e));
    }

    public String afpCodepage;
    public String codepage;
    public String name;

    public CodePage(String afpCodepage, String codepage, int st, int e, boolean forceLatin) {
        this.afpCodepage = afpCodepage;
        this.codepage = codepage;
        this.forceLatin = forceLatin;
        this.addCodeRange(st, e);
    }

    public boolean isRecognize() {
        boolean result = false;
        // This reads the first range without a size check; each constructor adds one, so the list
        // is not empty after construction.
        codeRange codeRange = (codeRange) this.ranges.get(0);
        result = codeRange.codeFrom != -1;
        return result;
    }

    public boolean isContain(char ch) {
        boolean result = false;
        codeRange codeRange = null;
        for (int i = 0; i < this.ranges.size(); i++) {
            codeRange = (codeRange) this.ranges.get(i);
            // Bounds are inclusive, so a range of 65 to 90 contains 'A' (65) and 'Z' (90). The
            // loop stops at the first range that matches.
            result = (ch >= codeRange.codeFrom && ch <= codeRange.codeTill);
            if (result) {
                break;
            }
        }
        return result;
    }

    public boolean equals(Object other) {
        if (!(other instanceof CodePage)) {
            return false;
        }
        CodePage that = (CodePage) other;
        // Ranges must match in count and in order, so the same ranges added in a different order
        // compare unequal. name and codePageNumber take no part in the comparison.
        if (that.ranges.size() != ranges.size()) {
            return false;
        }
        codeRange thisRange, thatRange;
        for (int i = 0; i < this.ranges.size(); i++) {
            thisRange = (codeRange) this.ranges.get(i);
            thatRange = (codeRange) that.ranges.get(i);
            if (thisRange.codeFrom != thatRange.codeFrom || thisRange.codeTill != thatRange.codeTill) {
                return false;
            }
        }
        if ((unicodeToAFP == null) && (that.unicodeToAFP != null)) {
            return false;
        }
        if ((unicodeToAFP != null) && (that.unicodeToAFP == null)) {
            return false;
        }
        if ((unicodeToAFP != null) && (that.unicodeToAFP != null)) {
            if (that.unicodeToAFP.size() != unicodeToAFP.size()) {
                return false;
            }
            for (Object entry : unicodeToAFP.entrySet()) {
                if (!that.unicodeToAFP.entrySet().contains(entry)) {
                    return false;
                }
            }
        }
        return (afpCodepage.equals(that.afpCodepage) && codepage.equals(that.codepage) && (forceLatin == that.forceLatin));
    }
}
