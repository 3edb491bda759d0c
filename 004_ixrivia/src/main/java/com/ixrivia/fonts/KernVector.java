package com.ixrivia.fonts;

/**
 * Kerning adjustment between a pair of characters, in font units (1000 per em). Both components
 * are 0 when the pair is not kerned.
 */
public class KernVector {
    public float X = 0;
    public float Y = 0;
}
