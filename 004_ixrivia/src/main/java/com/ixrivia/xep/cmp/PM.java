package com.ixrivia.xep.cmp;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;

/**
 * Simple-page-master representation.
 */
 
public class PM extends Xattr {

	public int width, height; // page width /height
	public int phi;
	public int[] pagerect; // page-less-margins rectangle
	public List pilist = new List(); // processing instructions
	/** Region table: region name to Region.
	 */
	public Hashtable regtab = new Hashtable();

	/**
	 * Set page dimensions.
	 * Call after all modifiers bound.
	 * @param w page width
	 * @param h page height
	 */
	public void dimensions (int w, int h) {
		// phi must be a multiple of 90 that rotate can index.
		phi = get(Attn.$reference_orientation).count();
		width = w;
		height = h;
		// rl_tb puts margin-end on the left. Example in default mode: 600 by 800, start 50, end
		// 30, after 40, before 20 gives [50, 40, 570, 780].
		if (get(Attn.$writing_mode)==Attr.rl_tb) {
		    pagerect = Rectangle.shrink(
		    	new int[] { 0, 0, w, h },
				new int[] {
		    		get(Attn.$margin_end).length_or_ratio(width),
		    		get(Attn.$margin_after).length_or_ratio(height),
		    		get(Attn.$margin_start).length_or_ratio(width),
		    		get(Attn.$margin_before).length_or_ratio(height)
		    	});
		} else {
		    pagerect = Rectangle.shrink(
		    	new int[] { 0, 0, w, h },
				new int[] {
		    		get(Attn.$margin_start).length_or_ratio(width),
		    		get(Attn.$margin_after).length_or_ratio(height),
		    		get(Attn.$margin_end).length_or_ratio(width),
		    		get(Attn.$margin_before).length_or_ratio(height)
		    	});
		}
		// Rotation comes after shrinking, so margins apply in the unrotated frame.
		pagerect = Rectangle.rotate(pagerect, phi);
	}

}
