package com.ixrivia.xep.fmt;

/**
 * A printing instruction of a page stream; it hands itself to the dispatcher's overload for its own
 * class.
 */
public interface Instruction {

    void pass(InstructionDispatcher d);

}
