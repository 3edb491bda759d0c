/*
 * Builds the three nested rectangles of a box from its attributes. r[0] is a copy of the outer
 * box, r[1] is it shrunk by the four border widths, and r[2] is r[1] shrunk by the four paddings.
 * Also stores default border widths for sides that have a style but no width.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Attributed;

public class Area extends Xattr {
  public int r[][] = new int[3][];

  public Area(int[] box, Attributed a) { super(a); init(box); }

  public Area(Attributed a) { super(a); /* must be initialized later with call to init() */ }

  public void init(int box[]) {
    // checked exceptions from attribute evaluation are passed on unchecked
    try {
      // box[2]-box[0] is the width and box[3]-box[1] the height; start and end padding are
      // resolved against the width, before and after padding against the height.
      int paddingstart = a.get(Attn.$padding_start_length).length_or_ratio(box[2]-box[0]);
      int paddingafter = a.get(Attn.$padding_after_length).length_or_ratio(box[3]-box[1]);
      int paddingend   = a.get(Attn.$padding_end_length).length_or_ratio(box[2]-box[0]);
      int paddingbefore   = a.get(Attn.$padding_before_length).length_or_ratio(box[3]-box[1]);

      // Cloned so that later changes to the caller's array leave r[0] intact.
      r[0] = box.clone();
					
      r[1] = Rectangle.shrink(r[0], new int[]{
        a.get(Attn.$border_start_width_length).length(),
        a.get(Attn.$border_after_width_length).length(),
        a.get(Attn.$border_end_width_length).length(),
        a.get(Attn.$border_before_width_length).length()});

      r[2] = Rectangle.shrink(r[1], new int[]{paddingstart, paddingafter, paddingend, paddingbefore});
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * For each side whose style is not none and whose width is unset, a width of 3000 is stored;
   * widths already present are kept.
   */
  static void fixBorderWidth(Attributed attrs) {
    if (attrs.get(Attn.$border_before_style) != Attr.none && !attrs.containsKey(Attn.$border_before_width_length))
      attrs.put(Attn.$border_before_width_length, Attr.newLength(3000));
    if (attrs.get(Attn.$border_after_style) != Attr.none && !attrs.containsKey(Attn.$border_after_width_length))
      attrs.put(Attn.$border_after_width_length, Attr.newLength(3000));
    if (attrs.get(Attn.$border_start_style) != Attr.none && !attrs.containsKey(Attn.$border_start_width_length))
      attrs.put(Attn.$border_start_width_length, Attr.newLength(3000));
    if (attrs.get(Attn.$border_end_style) != Attr.none && !attrs.containsKey(Attn.$border_end_width_length))
      attrs.put(Attn.$border_end_width_length, Attr.newLength(3000));
  }

  /**
   * The cast to T is erased at run time, so the original Throwable, checked or not, is thrown
   * unwrapped; the RuntimeException return type lets callers write throw sneakyThrow(...).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
