/*
 * Keeps one bit for each of the 65536 char values in an 8 KB array, so that marking or testing a
 * glyph or char is just one shift and mask.
 */
package com.ixrivia.fonts;

public class UsedGlyphs {
    public UsedGlyphs() {
        clearGlyphs();
    }
    
    // one bit per char value
    protected byte[] usedGlyphs = new byte[1024 << 3];

    public void clearGlyphs() {
        for (int i = 0; i < usedGlyphs.length; i++)
            usedGlyphs[i] = 0;
    }
    
    public void markGlyph(char ch) {
        usedGlyphs[(ch & ~7) / 8] |= 1 << (ch & 7);
    }

    public boolean checkGlyph(char ch) {
        return (usedGlyphs[(ch & ~7) / 8] & (1 << (ch & 7))) != 0;
    }
}
