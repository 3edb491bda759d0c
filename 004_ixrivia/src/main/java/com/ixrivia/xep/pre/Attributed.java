package com.ixrivia.xep.pre;

/**
 * Anything that holds attribute values keyed by their {@link Attn}.
 */
public interface Attributed {

    boolean containsKey(Attn key);

    Attr get(Attn key);

    void put(Attn key, Attr value);

    Attr remove(Attn key);

    Object clone();

}
