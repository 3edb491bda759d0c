package com.ixrivia.xep.pre;

import com.ixrivia.util.Hashtable;

/**
 * A writing mode: which relative side (start, end, before, after) each absolute side (top,
 * bottom, left, right) stands for, and whether lines run horizontally. There is one instance per
 * mode, chosen by name through {@link #get}.
 */
public class WritingMode {

    /** Absolute side codes, the indexes of {@link #sides}; AbsoluteSide is built with one of them. */
    public static final int TOP = 0, BOTTOM = 1, LEFT = 2, RIGHT = 3;

    /** Relative side codes, the values of {@link #sides}, in the order AbsoluteSide expects. */
    public static final int START = 0, END = 1, BEFORE = 2, AFTER = 3;

    public final String name;

    /** Maps an absolute side code to the relative side it stands for in this mode. */
    public final int[] sides;

    /** True when lines run horizontally (lr-* and rl-*). */
    public final boolean isHorizontal;

    private WritingMode(String name, int top, int bottom, int left, int right) {
        this.name = name;
        this.sides = new int[] { top, bottom, left, right };
        this.isHorizontal = name.charAt(0) == 'l' || name.charAt(0) == 'r';
    }

    public String toString() {
        return name;
    }

    private static final Hashtable modes = new Hashtable();

    /** The initial writing mode of a document. */
    public static WritingMode LR_TB;

    /** Returns the mode of that name (the three short aliases included), or null if unknown. */
    public static WritingMode get(String name) {
        return (WritingMode) modes.get(name);
    }

    private static void add(WritingMode wm) {
        modes.put(wm.name, wm);
    }

    public static synchronized void init() {
        if (LR_TB != null) return;
        add(new WritingMode("lr-tb", BEFORE, AFTER, START, END));
        add(new WritingMode("rl-tb", BEFORE, AFTER, END, START));
        add(new WritingMode("tb-rl", START, END, AFTER, BEFORE));
        add(new WritingMode("tb-lr", START, END, BEFORE, AFTER));
        add(new WritingMode("lr-bt", AFTER, BEFORE, START, END));
        add(new WritingMode("rl-bt", AFTER, BEFORE, END, START));
        add(new WritingMode("bt-lr", END, START, BEFORE, AFTER));
        add(new WritingMode("bt-rl", END, START, AFTER, BEFORE));
        modes.put("lr", get("lr-tb"));
        modes.put("rl", get("rl-tb"));
        modes.put("tb", get("tb-rl"));
        LR_TB = get("lr-tb");
    }
}
