/*
 * Abstract base that holds a text and a NOP placement, for subclasses to write into an AFP stream.
 */
package com.ixrivia.afplib;

import com.ixrivia.xep.gen.backends.H4AFP;

import java.io.IOException;

public abstract class PageDecorator implements IAfp{
    public String text;
    public H4AFP.NOP_Placement placement;
    abstract void writeToAfp(H4AFP.NOP_Placement placement, AFP my_afp)throws IOException,AFPInternalException;
}
