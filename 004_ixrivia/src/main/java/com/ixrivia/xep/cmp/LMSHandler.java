/*
 * Builds page layout descriptions from a stream of element callbacks. Ids 5 and 10 each register
 * an SM in the shared masters table under their master-name. Ids 6 to 9 build PMSet entries of
 * page references. Ids 11 to 15 record region attribute lists, which become Region rectangles when
 * the id 10 element ends. PM objects are created on first mention by name through getpm, so a
 * reference may come before the page master that defines it, and both then share one PM. Fields
 * sm, set, pm and the five region lists hold what is currently open and are cleared at its end.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.CompilerException;
import com.ixrivia.xep.pre.ElementHandler;
import com.ixrivia.xep.pre.PI;
import com.ixrivia.xep.pre.PIHandler;

/**
 * Layout-master stylesheet handler.
 * Collects content from layout-master-set and page-master elements,
 * creates set of SM objects.
 */

class LMSHandler implements ElementHandler, PIHandler {

	private final Session session;
	/**
	 * Owned by the caller and filled here, keyed by the master-name Attr of ids 5 and 10.
	 */
	private final Hashtable masters; // name to SM
	/**
	 * Page masters by name, filled lazily by getpm and local to this handler.
	 */
	private Hashtable pmtab = new Hashtable(); // name to PM
	private PM pm = null; // PM being processed
	/**
	 * Attribute lists of the region children seen since the page master opened; read only when id
	 * 10 ends, then reset to null.
	 */
	private AttList body = null, before = null, after = null, start = null, end = null;
	/**
	 * Clamped page size of the current page master, set in startElement id 10 and used to resolve
	 * region extents at its end.
	 */
	private int w, h; // page width / height
	private SM sm = null;
	/**
	 * Set under construction: startElement ids 6, 7, 8 and 10 replace it, and the matching
	 * endElement appends it to sm.
	 */
	private SM.PMSet set = null;

	LMSHandler (Hashtable masters, Session session) {
		this.masters = masters;
		this.session = session;
	}

	public void startElement (short id, AttList attlist) throws CompilerException {
		switch (id) {
			case 5:
				{
                    Attr master_name = attlist.get(Attn.$master_name);
                    // Paired with closeState in endElement id 5.
                    session.openState("sequence-master");
                    session.event("master-name",master_name.word());
					sm = new SM(attlist);
					// sm stays current until this element ends, so the sets built by ids 6 to 8
					// are appended to it.
					masters.put(master_name, sm);
					break;
				}
			case 6:
				{
					// One unconditional reference (guard -1, all bits set); the constructor gets 1
					// here, where ids 7 and 8 pass the maximum-repeats count.
					set = new SM.PMSet(1);
					set.refs.append(new SM.PMRef(getpm(attlist.get(Attn.$master_reference)), -1));
					break;
				}
			case 7:
				{
					set = new SM.PMSet(attlist.get(Attn.$maximum_repeats).count());
					set.refs.append(new SM.PMRef(getpm(attlist.get(Attn.$master_reference)), -1));
					break;
				}
			case 8:
				// Starts an empty set; its references are added by id 9 elements while this set is
				// current.
				set = new SM.PMSet(attlist.get(Attn.$maximum_repeats).count());
				break;
			case 9:
				{
					// This local shadows the field pm, which stays null here; getpm may create an
					// empty PM that a later id 10 element fills.
					PM pm = getpm(attlist.get(Attn.$master_reference));
					// Guard is a bit mask from three attributes: page position uses 0x1 first, 0x2
					// last, 0x4 rest and 0x80 only, with any = 0x7 leaving out the only bit; blank
					// uses 0x8/0x10, odd/even 0x20/0x40, and any sets both bits of a pair. Any
					// other value throws InternalException.
					int guard = 0;
					Attr page_position = attlist.get(Attn.$page_position);
					if (page_position == Attr.newWord("any"))
						guard |= 0x7;
					else if (page_position == Attr.newWord("only"))
						guard |= 0x80;
					else if (page_position == Attr.newWord("first"))
						guard |= 0x1;
					else if (page_position == Attr.newWord("last"))
						guard |= 0x2;
					else if (page_position == Attr.newWord("rest"))
						guard |= 0x4;
					else
						throw new InternalException("illegal value for page-position:"+page_position);
					Attr blank_or_not_blank = attlist.get(Attn.$blank_or_not_blank);
					if (blank_or_not_blank == Attr.newWord("any"))
						guard |= 0x18;
					else if (blank_or_not_blank == Attr.newWord("blank"))
						guard |= 0x8;
					else if (blank_or_not_blank == Attr.newWord("not-blank"))
						guard |= 0x10;
					else
						throw new InternalException("illegal value for blank-or-not-blank:"+blank_or_not_blank);
					Attr odd_or_even = attlist.get(Attn.$odd_or_even);
					if (odd_or_even == Attr.newWord("any"))
						guard |= 0x60;
					else if (odd_or_even == Attr.newWord("odd"))
						guard |= 0x20;
					else if (odd_or_even == Attr.newWord("even"))
						guard |= 0x40;
					else
						throw new InternalException("illegal value for odd-or-even:"+odd_or_even);
					// Example: first, any, odd gives 0x1|0x18|0x20 = 0x39, and the copy below
					// becomes (0x39&~0x3)|0x80 = 0xB8.
					set.refs.append(new SM.PMRef(pm, guard));
					// a first or last page reference also applies to the only page
					if ((guard&0x3)!=0) {
						// Clears the first/last bits and sets the only bit, keeping the blank and
						// parity bits; page-position any also gets this copy, as 0x7 becomes 0x84.
						guard = (guard&~0x3)|0x80;
						set.refs.append(new SM.PMRef(pm, guard));
					}
					break;
				}
			case 10:
				{
					Attr master_name = attlist.get(Attn.$master_name);
					// Reuses a PM already created by an earlier reference of the same name, so
					// those references see the attributes bound below.
					this.pm = getpm(master_name);
                    session.openState("sequence-master");
                    session.event("master-name",master_name.word());
					// A page master is also registered as a sequence master with one set holding
					// one unconditional reference to itself.
					sm = new SM(attlist);
					masters.put(master_name, sm);
					set = new SM.PMSet();
					set.refs.append(new SM.PMRef(pm, -1));
					// bind must come before the page size and margin reads below, which go through
					// pm.get.
					pm.bind(attlist);
					Area.fixBorderWidth(pm.a);
					// get page dimensions, apply configuration limits
					Attr page_width = pm.get(Attn.$page_width);
					Attr page_height = pm.get(Attn.$page_height);
					// Word values are replaced by lengths from session.config: indefinite takes
					// the maximum and auto the default size; any other word only draws a warning.
					if (page_width instanceof Attr.Word) {
						if (page_width == Attr.newWord("indefinite"))
							page_width = Attr.newLength(session.config.MAX_PAGE_WIDTH);
						else if (page_width == Attr.auto)
							page_width = Attr.newLength(session.config.PAGE_WIDTH);
						else session.warning("page-width="+page_width.word()+
											" must be converted to length in the parser");
						pm.put(Attn.$page_width, page_width);
					}
					if (page_height instanceof Attr.Word) {
						if (page_height == Attr.newWord("indefinite"))
							page_height = Attr.newLength(session.config.MAX_PAGE_HEIGHT);
						else if (page_height == Attr.auto)
							page_height = Attr.newLength(session.config.PAGE_HEIGHT);
						else session.warning("page-height="+page_height.word()+
							" must be converted to length in the parser");
						pm.put(Attn.$page_height, page_height);
					}
					// Clamp to the configured range; the assignments inside the calls update w and
					// h too, so a width below MIN_PAGE_WIDTH becomes MIN_PAGE_WIDTH both in w and
					// in the stored page-width.
					w = page_width.length();
					h = page_height.length();
					if (w < session.config.MIN_PAGE_WIDTH)
						pm.put(Attn.$page_width, Attr.newLength(w = session.config.MIN_PAGE_WIDTH));
					if (h < session.config.MIN_PAGE_HEIGHT)
						pm.put(Attn.$page_height, Attr.newLength(h = session.config.MIN_PAGE_HEIGHT));
					if (w > session.config.MAX_PAGE_WIDTH)
						pm.put(Attn.$page_width, Attr.newLength(w = session.config.MAX_PAGE_WIDTH));
					if (h > session.config.MAX_PAGE_HEIGHT)
						pm.put(Attn.$page_height, Attr.newLength(h = session.config.MAX_PAGE_HEIGHT));
					// set undefined margins to 0
					String[] edges = { "before", "after", "start", "end" };
					// Auto margins become zero lengths so that dimensions can resolve all four
					// with length_or_ratio.
					for (int i=0; i != edges.length; ++i) {
						Attn aname = Attn.oldName("margin-"+edges[i]);
						if (pm.get(aname)==Attr.auto)
							pm.put(aname, Attr.zerolength);
					}
					// Last step: computes pagerect from the final size and margins, which
					// endElement id 10 needs to place the regions.
					pm.dimensions(w, h);
					break;
				}
			case 11:
				// Region children only store their list; geometry waits for the end of the page
				// master, when all five are known.
				body = attlist;
				break;
			case 12:
				before = attlist;
				break;
			case 13:
				after = attlist;
				break;
			case 14:
				start = attlist;
				break;
			case 15:
				end = attlist;
				break;
			default:
				// Any id outside 5 to 15 is rejected.
				throw new CompilerException("invalid element id: "+id);
		}
	}

	/**
	 * Ids 6 to 8 need sm to be non-null, which holds when they sit inside an id 5 element; id 10
	 * appends to the SM it created itself.
	 */
	public void endElement (short id) throws CompilerException {
		switch (id) {
			case 5:
				sm = null;
                session.closeState("sequence-master");
				break;
			case 6:
				sm.sets.append(set);
				set = null;
				break;
			case 7:
				sm.sets.append(set);
				set = null;
				break;
			case 8:
				sm.sets.append(set);
				set = null;
				break;
			case 9:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				break;
			case 10:
				sm.sets.append(set);
				set = null;
				sm = null;
                session.closeState("sequence-master");
				// Regions are rectangles [x1, y1, x2, y2] inside pagerect, with before taking the
				// strip of its extent at the high y edge and after the strip at the low y edge.
				// With rl_tb the start region lies at the right edge and end at the left.
				if (pm.get(Attn.$writing_mode)==Attr.rl_tb) {
					// vertical writing
					if (body != null) {
						Area.fixBorderWidth(body);
						// A region-name attribute overrides the default key in regtab.
						pm.regtab.put(
							body.containsKey(Attn.$region_name)?body.get(Attn.$region_name):Attr.newWord("xsl-region-body"),
							new Region(pm.pagerect, body));
					}
					if (before != null) {
						Area.fixBorderWidth(before);
						// Precedence true lets the before strip span the whole pagerect width;
						// otherwise it is narrowed by the end extent on the left and the start
						// extent on the right.
						pm.regtab.put(
							before.containsKey(Attn.$region_name)?before.get(Attn.$region_name):Attr.newWord("xsl-region-before"), 
							new Region(before.get(Attn.$precedence).bool()?
								new int[] {
									pm.pagerect[0],
									pm.pagerect[3]-before.get(Attn.$extent).length_or_ratio(h),
									pm.pagerect[2],
									pm.pagerect[3]
								}:
								new int[] {
									end!=null?pm.pagerect[0]+end.get(Attn.$extent).length_or_ratio(h):pm.pagerect[0],
									pm.pagerect[3]-before.get(Attn.$extent).length_or_ratio(h),
									start!=null?pm.pagerect[2]-start.get(Attn.$extent).length_or_ratio(w):pm.pagerect[2],
									pm.pagerect[3]
								}, before));
					}
					if (after != null) {
						Area.fixBorderWidth(after);
						pm.regtab.put(
							after.containsKey(Attn.$region_name)?after.get(Attn.$region_name):Attr.newWord("xsl-region-after"),
							new Region(after.get(Attn.$precedence).bool()?
								new int[] {
									pm.pagerect[0],
									pm.pagerect[1],
									pm.pagerect[2],
									pm.pagerect[1]+after.get(Attn.$extent).length_or_ratio(h)
								}:
								new int[] {
									end!=null?pm.pagerect[0]+end.get(Attn.$extent).length_or_ratio(h):pm.pagerect[0],
									pm.pagerect[1],
									start!=null?pm.pagerect[2]-start.get(Attn.$extent).length_or_ratio(h):pm.pagerect[2],
									pm.pagerect[1]+after.get(Attn.$extent).length_or_ratio(w)
								}, after));
					}
					if (start != null) {
						Area.fixBorderWidth(start);
						// Side regions are shortened by the after and before strips only where
						// those have precedence; otherwise they reach the pagerect edges.
						pm.regtab.put(
							start.containsKey(Attn.$region_name)?start.get(Attn.$region_name):Attr.newWord("xsl-region-start"),
							new Region(
								new int[] {
									pm.pagerect[2]-start.get(Attn.$extent).length_or_ratio(w),
									after!=null && after.get(Attn.$precedence).bool()?
										pm.pagerect[1]+after.get(Attn.$extent).length_or_ratio(w):pm.pagerect[1],
									pm.pagerect[2],
									before!=null && before.get(Attn.$precedence).bool()?
										pm.pagerect[3]-before.get(Attn.$extent).length_or_ratio(w):pm.pagerect[3]
								}, start));
					}
					if (end != null) {
						Area.fixBorderWidth(end);
						pm.regtab.put(
							end.containsKey(Attn.$region_name)?end.get(Attn.$region_name):Attr.newWord("xsl-region-end"),
							new Region(
								new int[] {
									pm.pagerect[0],
									after!=null && after.get(Attn.$precedence).bool()?
										pm.pagerect[1]+after.get(Attn.$extent).length_or_ratio(w):pm.pagerect[1],
									pm.pagerect[0]+end.get(Attn.$extent).length_or_ratio(w),
									before!=null && before.get(Attn.$precedence).bool()?
										pm.pagerect[3]-before.get(Attn.$extent).length_or_ratio(w):pm.pagerect[3]
								}, end));
					}
				} else {
					// default, horizontal writing
					if (body != null) {
						// Horizontal layout follows the same rules, with start on the left and end
						// on the right.
						Area.fixBorderWidth(body);
						pm.regtab.put(
							body.containsKey(Attn.$region_name)?body.get(Attn.$region_name):Attr.newWord("xsl-region-body"),
							new Region(pm.pagerect, body));
					}
					if (before != null) {
						Area.fixBorderWidth(before);
						// Example with absolute extents, pagerect {0,0,500,700}, before 50, start
						// 40, end 30: precedence gives {0,650,500,700}, no precedence gives
						// {40,650,470,700}.
						pm.regtab.put(
							before.containsKey(Attn.$region_name)?before.get(Attn.$region_name):Attr.newWord("xsl-region-before"), 
							new Region(before.get(Attn.$precedence).bool()?
								new int[] {
									pm.pagerect[0],
									pm.pagerect[3]-before.get(Attn.$extent).length_or_ratio(h),
									pm.pagerect[2],
									pm.pagerect[3]
								}:
								new int[] {
									start!=null?pm.pagerect[0]+start.get(Attn.$extent).length_or_ratio(h):pm.pagerect[0],
									pm.pagerect[3]-before.get(Attn.$extent).length_or_ratio(h),
									end!=null?pm.pagerect[2]-end.get(Attn.$extent).length_or_ratio(w):pm.pagerect[2],
									pm.pagerect[3]
								}, before));
					}
					if (after != null) {
						Area.fixBorderWidth(after);
						pm.regtab.put(
							after.containsKey(Attn.$region_name)?after.get(Attn.$region_name):Attr.newWord("xsl-region-after"),
							new Region(after.get(Attn.$precedence).bool()?
								new int[] {
									pm.pagerect[0],
									pm.pagerect[1],
									pm.pagerect[2],
									pm.pagerect[1]+after.get(Attn.$extent).length_or_ratio(h)
								}:
								new int[] {
									start!=null?pm.pagerect[0]+start.get(Attn.$extent).length_or_ratio(h):pm.pagerect[0],
									pm.pagerect[1],
									end!=null?pm.pagerect[2]-end.get(Attn.$extent).length_or_ratio(h):pm.pagerect[2],
									pm.pagerect[1]+after.get(Attn.$extent).length_or_ratio(w)
								}, after));
					}
					if (start != null) {
						Area.fixBorderWidth(start);
						// With pagerect {0,0,500,700}, start extent 40 and an after strip of 60
						// with precedence, and before without precedence, this gives
						// {0,60,40,700}.
						pm.regtab.put(
							start.containsKey(Attn.$region_name)?start.get(Attn.$region_name):Attr.newWord("xsl-region-start"),
							new Region(
								new int[] {
									pm.pagerect[0],
									after!=null && after.get(Attn.$precedence).bool()?
										pm.pagerect[1]+after.get(Attn.$extent).length_or_ratio(w):pm.pagerect[1],
									pm.pagerect[0]+start.get(Attn.$extent).length_or_ratio(w),
									before!=null && before.get(Attn.$precedence).bool()?
										pm.pagerect[3]-before.get(Attn.$extent).length_or_ratio(w):pm.pagerect[3]
								}, start));
					}
					if (end != null) {
						Area.fixBorderWidth(end);
						pm.regtab.put(
							end.containsKey(Attn.$region_name)?end.get(Attn.$region_name):Attr.newWord("xsl-region-end"),
							new Region(
								new int[] {
									pm.pagerect[2]-end.get(Attn.$extent).length_or_ratio(w),
									after!=null && after.get(Attn.$precedence).bool()?
										pm.pagerect[1]+after.get(Attn.$extent).length_or_ratio(w):pm.pagerect[1],
									pm.pagerect[2],
									before!=null && before.get(Attn.$precedence).bool()?
										pm.pagerect[3]-before.get(Attn.$extent).length_or_ratio(w):pm.pagerect[3]
								}, end));
					}
				}
				// Reset so the next page master starts with no regions and processing instructions
				// stop going to this PM.
				pm = null;
				end = start = after = before = body = null;
				break;
			default:
				throw new CompilerException("invalid element id: "+id);
		}
	}

	/**
	 * Kept only between the start and end of an id 10 element; otherwise dropped.
	 */
	public void processingInstruction (String target, String data) throws CompilerException {
		if (pm != null)
			pm.pilist.append(new PI(target, data));
	}

	/**
	 * Returns the PM for a name, creating and storing an empty one on first use, so references and
	 * the defining element share one object.
	 */
	private PM getpm (Attr master_name) {
		PM pm = (PM)pmtab.get(master_name);
		if (pm == null)
			pmtab.put(master_name, pm = new PM());
		return pm;
	}

}
