/*
 * Pairs a bno value with an MTF.SavedState; nogroup has both null.
 */
package com.ixrivia.xep.fmt;

class Group {
    Integer bno;
    MTF.SavedState sast;

    Group(Integer bno, MTF.SavedState sast) {
        this.bno = bno;
        this.sast = sast;
    }

    static final Group nogroup = new Group(null, null);
}
