package com.ixrivia.xep.pre;

import java.io.PrintStream;

/**
 * A token of an attribute value, as the lexer delivers it and as the parser's stack holds it.
 * The type is one bit: 1 end of input, 2 '(', 4 ')', 8 ',', 16 '+', 32 '-', 64 '*', 128 '/',
 * 256 div, 512 mod, 1024 unary '+', 2048 unary '-', 4096 function name, 8192 word, number or
 * reduced expression. Values are set for 4096 and 8192.
 */
public class Token {
    private static final String[] names = {
        "end of input", "left bracket", "right bracket", "comma", "plus", "minus", "asterisk",
        "slash", "div", "mod", "unary plus", "unary minus", "function name", "expression"
    };

    public int type;
    public Attr value;

    public Token() { }

    public Token(int type) { this.type = type; }

    public Token(int type, Attr value) {
        this.type = type;
        this.value = value;
    }

    public String getTypeName() {
        for (int i = 0; i < names.length; i++)
            if (type == (1 << i)) return names[i];
        return "unknown token " + type;
    }

    public void Dump(PrintStream out) {
        out.println(getTypeName() + (value == null ? "" : ": " + value + " (" + value.getTypeName() + ")"));
    }
}
