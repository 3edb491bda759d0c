package com.ixrivia.xep.pre;

/**
 * An expression node made by a parser production. initialize takes the production's arguments
 * and returns either the computed value or a node that waits for a context (evaluate).
 */
public abstract class Expr extends Attr {

    public abstract Attr initialize(Attr[] args) throws ParserException;

    public String getTypeName() { return "Expression"; }
}
