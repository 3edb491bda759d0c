package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/**
 * A property whose percentages resolve against a base known in the context; null leaves the
 * percentage as it is.
 */
public interface ResolvablePercents {

    Attr.Scalable getPercentBase(ParserContext pc) throws ParserException;
}
