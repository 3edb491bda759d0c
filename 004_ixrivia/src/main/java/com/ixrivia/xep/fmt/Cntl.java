/*
 * Two layout control instructions, a rotation by phi and a translation by x,y, each passed to an
 * InstructionDispatcher through its own process overload.
 */
package com.ixrivia.xep.fmt;

public class Cntl {

    public static class Rotate
        extends Cntl
        implements Instruction {

        public void pass(InstructionDispatcher d) {
            d.process(this);
        }

        public int phi;

        public Rotate(int phi) {
            this.phi = phi;
        }
    }

    public static class Translate
        extends Cntl
        implements Instruction {

        public void pass(InstructionDispatcher d) {
            d.process(this);
        }

        public int x, y;

        public Translate(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

}
