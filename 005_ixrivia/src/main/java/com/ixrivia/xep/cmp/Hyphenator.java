/*
 * Contract for inserting break characters into text, given formatting attributes.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.xep.pre.Attributed;

public interface Hyphenator
{
    String hyphenate(Attributed attributed, String s);
}
