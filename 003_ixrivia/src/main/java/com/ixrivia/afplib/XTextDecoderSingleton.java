package com.ixrivia.afplib;

import com.ixrivia.afpcommon.CodePage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Finds the code page that encodes a character: the first configured code page whose ranges
 * contain it. One instance serves one AFP data stream; the pages set its code pages.
 */
public class XTextDecoderSingleton {
    private ArrayList codePages = new ArrayList();
    /** Character to CodePage, filled as characters are met */
    private final HashMap cache = new HashMap();
    /** The answer for characters that no code page contains: isRecognize() is false. */
    private final CodePage unrecognized = new CodePage();

    /**
     * @param codePages configured code pages; entries that are not CodePage objects are skipped.
     */
    public void setCodePages(ArrayList codePages) {
        if (codePages != this.codePages) {
            this.codePages = codePages;
            cache.clear();
        }
    }

    public CodePage getCharsetByChar(char c) {
        Character key = new Character(c);
        CodePage cp = (CodePage) cache.get(key);
        if (cp == null) {
            cp = unrecognized;
            for (int i = 0; i < codePages.size(); i++) {
                Object o = codePages.get(i);
                if (o instanceof CodePage && ((CodePage) o).isContain(c)) {
                    cp = (CodePage) o;
                    break;
                }
            }
            cache.put(key, cp);
        }
        return cp;
    }
}
