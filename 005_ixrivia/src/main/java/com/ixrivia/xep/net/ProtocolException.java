package com.ixrivia.xep.net;

public class ProtocolException extends Exception {

    public ProtocolException () {
	super();
    }

    public ProtocolException (String msg) {
	super(msg);
    }

    public ProtocolException (int kwd) {
	super("Unexpected command " + Protocol.kwnam[kwd]);
    }

}
