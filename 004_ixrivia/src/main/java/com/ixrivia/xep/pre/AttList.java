/*
 * Keeps attributes in one flat array of alternating name and value slots, with len counting used
 * slots, twice the attribute count. Names are matched by reference (==), so each attribute name
 * must be a single shared Attn instance. put replaces a value in place or appends a pair, growing
 * the array when full. get treats an Expr value as absent and falls back to the name's default.
 * clone builds a new array holding the same name and value objects.
 */
package com.ixrivia.xep.pre;

import com.ixrivia.xep.lib.DebugLogger;
import com.ixrivia.xep.lib.InternalException;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
The list of "expanded" XML attributes. This object is mutable, i.e
you CAN alter it.
*/

public class AttList implements Attributed, Cloneable {
    // Shared empty list
    public static final AttList empty=new AttList();

    /**
    Allocation factor. When the list runs out of space, it is enlarged Kgrow times.
    */
    private final static double Kgrow=1.2;

    /**
     * Steps over even slots only, so it yields attribute names, never values.
     */
    private class Enumerator implements Enumeration {
        private int i=0;
        public final Object nextElement() {
            if(i==len) throw new NoSuchElementException("attempt to access element past the end of a list");
            Object o=atts[i];
            i+=2;
            return o;
        }
        public final boolean hasMoreElements() { return i!=len; }
    }

    private AttList(final AttList other) {
        this.atts=new Object[other.atts.length];
        len=other.len;
        // Only the used slots are copied; the clone's array has the same capacity, and both lists
        // share the value objects.
        System.arraycopy(other.atts, 0, atts, 0, len);
    }

    public AttList() { 
        len=0;
        atts=new Object[2];
    }

    public int size() {
        return len/2;
    }

    /**
    Check if an attribute spec exists but don't evaluate it.
    */
    public final boolean containsKey(Attn name) {
        for(int i=0; i!=len; i+=2) {
            if(atts[i]==name) return true;
        }
        return false;
    }

    public Attr remove(Attn name) {
        Object a=null;
        for(int i=0; i!=len; i+=2) {
            if(atts[i]==name) {
                a=atts[i+1];
                len-=2;
                // len is lowered first, so len-i is exactly the number of slots after the removed
                // pair: with len 6 and a match at i=2, len becomes 4 and slots 4..5 shift to 2..3.
                System.arraycopy(atts, i+2, atts, i, len-i);
                break;
            }
        }
        // Returns null when the name is absent; unlike get, no default is consulted.
        return (Attr)a;
    }

    static public Attr getDefault(Attn name) {
        if(name.defaultValue==null)
            throw new InternalException("attribute '"+name+"' is required but missing");
        return name.defaultValue;
    }

    public final Attr get(Attn name) {
        DebugLogger.logger().debug("AttList.get", name.toString());
        Object a=null;
        for(int i=0; i!=len; i+=2) {
            if(atts[i]==name) {
                a=atts[i+1];
                break;
            }
        }
        // A stored Expr is treated as missing here, so the default is returned instead, while
        // containsKey still reports the name as present.
        if(a instanceof Expr) {
            a=null;
        }
        if(a==null)  a=getDefault(name);
        return (Attr)a;
    }

    public final void put(Attn name, Attr value) {
        for(int i=0; i!=len; i+=2) {
            if(atts[i]==name) {
                atts[i+1]=value;
                return;
            }
        }
        if(len==atts.length) { // recreate array if necessary
            // New size is (int)(1.2*len)+2 rounded down to even: len 2 gives 4, len 10 gives 14,
            // so there is always room for at least one more pair.
            Object newatts[]=new Object[(((int)(Kgrow*len)+2)&(~1))]; // keep the size even: name/value pairs
            System.arraycopy(atts, 0, newatts, 0, len);
            atts=newatts;
        }
        atts[len]=name;
        atts[len+1]=value;
        len+=2;
    }

    public Object clone() {
        return new AttList(this);
    }

    public String toString() {
        String s="";
        if(len==0) return s;
        // Produces name="value" pairs separated by single spaces, with no trailing space.
        for(int i=0; ;) {
            s+=atts[i]+"=\""+atts[i+1]+"\"";
            if((i+=2)==len) break;
            s+=" ";
        }
        return s;
    }

    public final Enumeration keys() { return new Enumerator(); }

    private int len;
    private Object[] atts;
}
