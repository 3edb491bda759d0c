package com.ixrivia.afplib;

/**
 * A Tag Logical Element (TLE): a named value attached to a page or a page group, written by
 * {@link AFP#processTags}.
 */
public class Tag {
    /** The sequence number written in the attribute qualifier. */
    public final int id;
    public final String name;
    public final String value;

    public Tag(int id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }
}
