/*
 * Keeps a stepped outline along y as a list of teeth, each a y range with a depth, ordered from
 * highest y to lowest. add merges in a new range so that the greater depth wins wherever ranges
 * overlap. depth reports the deepest tooth over a span, and dip lowers every depth by a level.
 * nexty uses ycur0 on a start edge and an end edge to find the y just before the greatest tooth
 * start that is <= the current y.
 */
package com.ixrivia.xep.fmt;

import com.ixrivia.util.List;
import com.ixrivia.xep.lib.DebugLogger;

import java.util.Enumeration;

final class Edge extends List {
    static final Edge empty = new Edge();
    private static final class Tooth {
        final int y0, y1;
        final int depth;
        Tooth(int y0, int y1, int depth) {
            this.y0 = y0; this.y1 = y1; this.depth = depth;
        }
        public String toString() {
            return "y0=" + y0 + " y1=" + y1 + " depth=" + depth;
        }
    }

    /**
     * Example: adding (0,100,5) to an empty edge gives [(0,100,5)], and then adding (50,150,8)
     * yields [(100,150,8),(50,100,8),(0,50,5)]. The part above the old tooth is new, the overlap
     * takes the deeper 8, and the rest keeps 5. The result is returned as a new Edge.
     */
    Edge add(int y0, int y1, int depth) {
        DebugLogger.logger().debug("Edge", "add: y0=" + y0 + " y1=" + y1 + " depth=" + depth);
        Edge edge = new Edge();
        if (!isEmpty()) {
            Tooth tooth = (Tooth)car();
            List rest = cdr();
            while (true) {
                if (tooth.y0 > y1) {
                    // no effect below y1
                    edge.snoc(tooth);
                } else if (tooth.y1 < y0) {
                    // nor above y0
                    edge.snoc(new Tooth(y0, y1, depth)).snoc(tooth).append(rest);
                    break;
                } else {
                    /*
                        must be y00 <= y1 and y01 >= y0
                        but inequalities may be reflexive
                        it would be a waste of memory to cut out zero-length
                        pieces anyway
                    */
                    if (tooth.y1 < y1) {
                        // extend down
                        edge.snoc(new Tooth(tooth.y1, y1, depth));
                        y1 = tooth.y1;
                    } else if (tooth.y1 > y1) {
                        // truncate down
                        edge.snoc(new Tooth(y1, tooth.y1, tooth.depth));
                        tooth = new Tooth(tooth.y0, y1, tooth.depth);
                    }
                    // A shallower old tooth takes the new depth over the overlap, while a deeper
                    // or equal one keeps its own depth there.
                    if (tooth.depth < depth)
                        // cut upper piece out
                        if (tooth.y0 < y0) {
                            edge.snoc(new Tooth(y0, y1, depth));
                            tooth = new Tooth(tooth.y0, y0, tooth.depth);
                        }
                        else tooth = new Tooth(tooth.y0, tooth.y1, depth);
                        // not that the order of two previous operations
                        // makes any difference...
                    edge.snoc(tooth);
                    // The new range is used up once it starts at or past this tooth's start;
                    // otherwise it continues down to tooth.y0 against the next tooth.
                    if (y0 >= tooth.y0) {
                        edge.append(rest);
                        break;
                    }
                    y1 = tooth.y0;
                }
                if (rest.isEmpty()) {
                    edge.snoc(new Tooth(y0, y1, depth));
                    break;
                }
                tooth = (Tooth)rest.car();
                rest = rest.cdr();
            }
        } else edge.snoc(new Tooth(y0, y1, depth));
        return edge;
    }

    /**
     * Returns the largest depth among teeth meeting [y0,y1], or Integer.MIN_VALUE if there are
     * none. A tooth touching at y1 counts, but one touching at y0 does not. With the example edge,
     * depth(10,20) is 5. The loop stops at the first tooth ending below y0, which relies on the
     * descending order.
     */
    int depth(int y0, int y1) {
        int depth = Integer.MIN_VALUE;
        if (!isEmpty()) {
            DebugLogger.logger().debug("Edge", "depth? y0=" + y0 + " y1=" + y1);
            Enumeration teeth = elements();
            while (teeth.hasMoreElements()) {
                Tooth tooth = (Tooth)teeth.nextElement();
                DebugLogger.logger().debug("Edge", "tooth: " + tooth);
                if (tooth.y0 > y1 || y0 >= tooth.y1) {
                    if (tooth.y1 < y0)
                        break;
                } else if (depth < tooth.depth) depth = tooth.depth;
            }
            DebugLogger.logger().debug("Edge", "depth=" + depth);
        }
        return depth;
    }

    /**
     * Teeth that are not deeper than level are dropped; an empty edge is returned as itself.
     */
    Edge dip(int level) {
        Edge edge = this;
        if (!isEmpty()) {
            edge = new Edge();
            Enumeration teeth = elements();
            while (teeth.hasMoreElements()) {
                Tooth tooth = (Tooth)teeth.nextElement();
                if (tooth.depth > level)
                    edge.snoc(new Tooth(tooth.y0, tooth.y1, tooth.depth - level));
            }
        }
        return edge;
    }

    int ycur0(int y) {
        Enumeration teeth = elements();
        while (teeth.hasMoreElements()) {
            Tooth tooth = (Tooth)teeth.nextElement();
            if (tooth.y0 <= y)
                return tooth.y0;
        }
        return Integer.MAX_VALUE;
    }

    int y0() { return isEmpty() ? Integer.MAX_VALUE : ((Tooth)last()).y0; }

    /**
     * ycur0 gives Integer.MAX_VALUE when no tooth starts at or before cury, so a side that has
     * such a start is chosen, or the later start if both have one. Example: y0s=100 and y0e=MAX at
     * cury=120 give 99.
     */
    static int nexty(int cury, Edge start_edge, Edge end_edge) {
        int y0s = start_edge.ycur0(cury),
            y0e = end_edge.ycur0(cury);
        return (y0s > cury ? y0e : y0e > cury ? y0s : y0s > y0e ? y0s : y0e) - 1;
    }
}
