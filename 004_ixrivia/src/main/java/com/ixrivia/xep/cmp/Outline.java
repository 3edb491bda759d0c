package com.ixrivia.xep.cmp;

import com.ixrivia.util.List;

/**
 * The document outline: a list of Item.Bookmark, each holding its parent bookmark.
 */
public class Outline extends List {
}
