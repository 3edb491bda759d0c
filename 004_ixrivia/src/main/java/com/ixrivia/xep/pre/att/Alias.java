package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.ParserContext;

/**
 * A property that stands for another one, chosen in the context (writing mode, corresponding
 * property).
 */
public interface Alias {

    Attn resolveAlias(ParserContext pc);
}
