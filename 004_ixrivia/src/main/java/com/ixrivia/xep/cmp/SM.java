/*
 * Chooses page masters from an ordered list of PMSets, each holding guarded master references and
 * a limit on how many picks it may give. rewind() must run before pm(); pm() returns the first
 * reference in the current set whose guard covers every bit of the requested state, counting
 * picks, and moves to the next set when the limit is reached or nothing matches. Each pm() call
 * records its starting set and count so retry() can return there.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.util.List;
import com.ixrivia.xep.lib.DebugLogger;
import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.pre.Attributed;

import java.util.Enumeration;

/**
 * A <code>selector</code> for a set of page masters.
 * The selection of masters for simple sequences is defined by patterns.
 * Private functions provide matching algorithm details.
 * These functions should NOT be called outside of public routines.
 */
public class SM extends Xattr {

    public SM(Attributed a) {
        super(a);
        // This set has max 0, so pm() never picks from it and always moves past it to the next
        // set.
        sets.append(new PMSet(0));
    }

    static class PMRef {
        PMRef(PM pm, int guard) {
            this.pm = pm; this.guard = guard;
        }
        PM pm; int guard;
    }

    static class PMSet {
        PMSet() {
            // Max -1 means no limit, since num starts at 0 and only grows.
            this.max = -1;
        }
        PMSet(int m) {
            this.max = m;
        }
        List refs = new List();
        int max;
    }

    List sets = new List();

    /**
     * Rewinds the selector and starts matching.
     */
    public void rewind() {
        eset = sets.elements();
        cus = (PMSet)eset.nextElement();
        num = 0;
    }

    private Enumeration eset;
    private int num;

    /**
     * Restarts the selector and continues matching with previous remembered point.
     */
    public void retry() {
        DebugLogger.logger().debug(
            "SM",
            "retry: pres="+pres+" prenum="+prenum
        );
        eset = sets.elements();
        // Scans from the start for the saved set; if it is not found, cus ends on the last set.
        for (; eset.hasMoreElements();) {
            cus = (PMSet)eset.nextElement();
            if (cus == pres)
                break;
        }
        num = prenum;
    }

    private PMSet cus = null, pres = null;
    private int prenum;

    /**
     * Selects a <code>page-master</code> matching the supplied <code>state</code>.
     */
    public PM pm(int state) throws NoPageMasterException {
        DebugLogger.logger().debug(
            "SM",
            "pm: cus="+cus+" num="+num
        );
        pres = cus; prenum = num;
        while (true) {
            while (num != cus.max) {
                for (Enumeration eref = cus.refs.elements(); eref.hasMoreElements();) {
                    PMRef ref = (PMRef)eref.nextElement();
                    // Every state bit must appear in the guard: state FIRST|ODD (0x21) matches
                    // guard ANY, but not guard FIRST alone, since 0x21 & 0x01 is 0x01.
                    if ((state & ref.guard) == state) {
                        DebugLogger.logger().debug(
                            "SM",
                            "cus="+cus+" guard="+ref.guard
                        );
                        num++;
                        return ref.pm;
                    }
                }
                // No reference matched, so the current set is left even if its limit is not
                // reached.
                break;
            }
            if (!eset.hasMoreElements())
                throw new NoPageMasterException("state:"+stastr(state));
            cus = (PMSet)eset.nextElement();
            num = 0;
        }
    }

    /**
     * Returns a string equivalent for the supplied <code>page-master</code> matching state.
     */
    private String stastr(int gd) {
        int g = 1;
        String r = "";
        // Bits are tested from the lowest up and cleared as they are named, so 0x21 gives " first
        // odd"; a bit outside the eight named ones throws.
        while (gd != 0) {
            if ((g & gd) != 0) {
                gd &= ~g;
                switch (g) {
                    case FIRST:
                        r += " first";
                        break;
                    case LAST:
                        r += " last";
                        break;
                    case REST:
                        r += " rest";
                        break;
                    case ODD:
                        r += " odd";
                        break;
                    case EVEN:
                        r += " even";
                        break;
                    case BLANK:
                        r += " blank";
                        break;
                    case FILLED:
                        r += " filled";
                        break;
                    case SINGLE:
                        r += " single";
                        break;
                    default:
                        throw new InternalException("invalid state: "+gd);
                }
            }
            g <<= 1;
        }
        return r;
    }

    public static final short FIRST = 0x0001;
    public static final short LAST = 0x0002;
    public static final short REST = 0x0004;
    public static final short BLANK = 0x0008;
    public static final short FILLED = 0x0010;
    public static final short ODD = 0x0020;
    public static final short EVEN = 0x0040;
    public static final short SINGLE = 0x0080;
    /**
     * (short)0xffff is -1, which widens to an int with all bits set, so a guard of ANY accepts
     * every state.
     */
    public static final short ANY = (short)0xffff;
}
