/*
 * Keeps objects in a growable array addressed by index, where put may write past the current end
 * and length is one more than the highest index ever written. Gaps left by a sparse put read back
 * as null, and get returns null for any index outside the storage rather than throwing.
 */
package com.ixrivia.util;

public class Array implements Cloneable {
    protected static final int INITIAL_LENGTH=4;
    protected Object[] data;
    private int length=0;

    public Array() {
	this(INITIAL_LENGTH);
    }

    public Array(int size) {
	data = new Object[size];
	for (int i=0;i!=size;i++) {
	    data[i]=null;
	}
    }

    protected void resize(int i) {
	// Allocates twice the needed size, e.g. put(4) on four slots yields (4+1)*2 = 10 slots.
	Object[] newdata = new Object[(i+1)*2];
	System.arraycopy(data,0,newdata,0,data.length);
	for (int j=data.length;j!=newdata.length;j++) {
	    newdata[j]=null;
	}
	data=newdata;
    }

    public final int length() {
	return length;
    }

    public final Object get(int i) {
	return (data.length>i) && (i>=0) ? data[i] : null;
    }

    public final void put(int i,Object o) {
	if (i<0) {
	    throw new ArrayIndexOutOfBoundsException(i);
	}
	if (data.length<=i) {
	    resize(i);
	}
	data[i]=o;
	// length never shrinks, and writing null at the end still counts.
	if (i>=length) {
	    length=i+1;
	}
    }

    public Object clone() {
	try {
	    Array other = (Array)super.clone();
	    // The clone gets a new array of exactly length slots, but both copies share the same
	    // element objects.
	    other.data = datacopy();
	    return other;
	} catch (CloneNotSupportedException e) {
	    return null;
	}
    }

    public Object[] datacopy() {
	Object[] data = new Object[length];
	System.arraycopy(this.data,0,data,0,this.length);
	return data;
    }

    public int indexOf(Object elem) {
	if (elem==null) {
	    for (int i = 0;i<length;i++ ) 
            if (data[i] == null)
                return i;
	} else {
	    for (int i = 0;i<length;i++)
            if (elem.equals(data[i])) 
                return i;
	}
	return -1;
    }
}
