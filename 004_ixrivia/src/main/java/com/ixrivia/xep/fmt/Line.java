/*
 * Turns the words gathered in a LineBuffer into one positioned line of inline items. The
 * constructor places the line, applies start and text indents, merges neighbouring text runs,
 * rewrites Thai vowel and tone marks for the run's font encoding, and, when kerning is on, inserts
 * ligatures and splits runs at kerned pairs. align() must run after construction. It shares out
 * the leftover width by the alignment code, reverses runs whose writing mode differs from the
 * line's, and writes the border-and-padding rectangle of each span. The finished Line reaches an
 * InstructionDispatcher through pass().
 */
package com.ixrivia.xep.fmt;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.KernVector;
import com.ixrivia.fonts.Metric;
import com.ixrivia.util.Array;
import com.ixrivia.util.List;
import com.ixrivia.util.Stack;
import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.lib.DebugLogger;
import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.lib.Util;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;

import java.util.Enumeration;

public final class Line implements Instruction {
	/**
	 * x and y start at the buffer's current position. The constructor moves x for indents, align()
	 * moves it for start, end or centre alignment, and for rl_tb lines align() sets x to the
	 * negated end position.
	 */
	public int x, y;

	/**
	 * Double dispatch: the dispatcher gets this object with its static type Line, so the
	 * Line-specific process overload runs.
	 */
	public void pass(InstructionDispatcher d) {
		d.process(this);
	}

    /**
     * Extra width added per word space, and csp extra width per character. Both stay 0 unless
     * align() justifies the line, and both go negative when a justified line is contracted.
     */
    public int wsp;
    public int csp;
    /**
     * Ordered inline items of the line. The constructor and each pass of align() replace this list
     * wholesale rather than editing it in place.
     */
    public List words;
    public int colNo=0;     /*number of the column*/
    BPB.Block bpb;
    /**
     * Compared by reference against each span's writing_mode in align() to decide which nested
     * runs are mirrored.
     */
    Attr writing_mode;

    /**
     * width is the natural width of the content and max_width the room available. Their difference
     * is the gap that align() distributes.
     */
    int width;
    int max_width;

    /**
     * Set when a merged text item is an Item.PageId.
     */
    boolean pageids = false;

    /**
     * Alignment code read by align(): 0 and 6 leave the line as is, 1 moves it by half the gap, 2
     * by the whole gap, and 3 justifies. Any other value makes align() throw. The -1 start value
     * is always replaced in the constructor.
     */
    short align = (short)-1;
    private boolean maybe_justify;
    private Session session;

    /**
     * Builds the line in order: position and indents, run merging, Thai mark rewriting, then the
     * optional ligature and kerning pass. The kerning pass adds its width changes to width so that
     * align() sees the true gap.
     */
    public Line(List strm, LineBuffer lb, boolean last_line, Session session) {
        if (DebugLogger.logger().isDebugged("Line")) DebugLogger.logger().message("Entering state: line");
        wsp = csp = 0;
        words = new List();

        this.session = session;

        // Runs before any field of lb is read, so the position, widths and word list copied below
        // reflect its result.
        lb.epilog();

        /*set preliminary position and size without normalization*/
        x = lb.cur.x;
        y = lb.cur.y;

        max_width = lb.max_width;
        width = lb.width;
        bpb = lb.cur.b.bpb;
	writing_mode = lb.cur.b.writing_mode;

        // Measures how far the start edge intrudes over the line's vertical extent, from y minus
        // height_after to y plus height_before.
        int start_depth = lb.cur.start_edge.
            depth(y - lb.height_after, y + lb.height_before);

        // Only an intrusion deeper than the block's own start indent moves the line. For example,
        // with depth 30000 and start_indent 10000, x moves right by 20000.
        if (start_depth > lb.cur.b.start_indent) {
            /*@start-indent*/
            x += start_depth - lb.cur.b.start_indent;
        }

        /*@text-indent*/
        if (lb.cur.b.bpb.first_line)
            x += lb.cur.b.text_indent;

	// On the last line, last_indent narrows the available width and align_last replaces the normal
	// alignment code.
	if (last_line) {
	    max_width -= lb.cur.b.last_indent;
	    /*@align-last*/
	    align = lb.cur.b.align_last;
	} else {
	    /*@align*/
	    align = lb.cur.b.align;
	}

        // Collects the bpb of every span met in the word list. The whole list is appended to strm
        // after the loop.
        List thrd = new List();

        /*do initial text processing*/
        Item.Text last = null;
        // True while the run at the head of words is still the shared original item. The first
        // merge into it swaps in a clone so the original is never changed.
        boolean first = false;
        Enumeration e = lb.words.elements();
        while (e.hasMoreElements()) {
            Item item = (Item) e.nextElement();
            DebugLogger.logger().debug("Line", item.toString());
            if (item instanceof Item.Text) {
		Item.Text word = (Item.Text) item;

                boolean cloned = false;
                for (int i = 0; i != word.chars.length; i++) {
                    if (word.chars[i] == '\u00a0') {
			if (!cloned) {
                            word = (Item.Text) word.clone();	    
			    char[] chars = new char[word.chars.length];
                            System.arraycopy(word.chars, 0, chars, 0, word.chars.length);
                            word.chars = chars;
                            cloned = true;
                        }
                        word.chars[i] = ' ';
                        word.nwsp++;
                    }
                }

                // Starts a new run when there is no previous text, the text style differs, or
                // merge_white_space is off and exactly one of the two items contains white space.
                // Otherwise the word is folded into the previous run.
                if (last == null || word.tt != last.tt || !(word.tt.merge_white_space || (word.nwsp == 0) == (last.nwsp == 0))) {
                    words.cons(word);
                    last = word;
                    first = true;
                } else {
                    if (first) {
                        // setCar returns the list with its head replaced. The head is replaced by
                        // a clone of the run, so the merge below changes only the copy.
                        words = words.setCar(last = (Item.Text)last.clone());
                        first = false;
                    }
                    
                    // The merged array holds the new word's characters followed by the run's
                    // earlier characters. Width and white-space count add up, and the larger
                    // ascender and smaller descender are kept.
                    char[] chars = new char[last.chars.length + word.chars.length];
                    System.arraycopy(word.chars, 0, chars, 0, word.chars.length);
                    System.arraycopy(last.chars, 0, chars, word.chars.length, last.chars.length);
                    last.chars = chars;
                    last.width += word.width;
                    last.nwsp += word.nwsp;
                    if (last.ascender < word.ascender) last.ascender = word.ascender;
                    if (last.descender > word.descender) last.descender = word.descender;
                    word = last;
                }

                if (item instanceof Item.PageId) pageids = true;
            }
            else {
		// Any non-text item ends the current run, so text on the two sides of a span or space is
		// never merged.
		last = null;
                words.cons(item);
                if (item instanceof Item.Span)
                    thrd.cons(((Item.Span)item).bpb);
            }
        }

        // Hands the collected span bpbs to the caller's stream once, after every item has been
        // examined.
        strm.append(thrd);

        Enumeration ee = words.elements();
        while ( ee.hasMoreElements() ) {
            Item item = (Item)ee.nextElement();
            if ( item instanceof Item.Text ) {
                Item.Text word = (Item.Text) item;
                // Only runs whose style sets thai_case are rewritten. cd selects the row of the
                // glyph tables below for the run's font encoding.
                if ( word.tt.thai_case ) {

                    StringBuffer buff = new StringBuffer(new String(word.chars));
                    int ln = buff.length();
                    int cd = word.tt.font_thai_encoding;

                    // Starts at 1 because each step looks at the consonant just before position k.
                    // ln is kept in step with insertions into buff.
                    for (int k = 1; k < ln ; k++) {
                        char pcc = buff.charAt(k-1); /* [k] ok */
                        if ( word.tt.thai_case && isCns(pcc) ) { // consonant(p)
                            // After a consonant, SARA AM is split in place into NIKHAHIT followed
                            // by SARA AA. If a tone or lower mark follows directly, SARA AA goes
                            // after that mark (s = 1).
                            if ( buff.charAt(k) == CH_SARA_AM ) { // "SARA AM"(c)
                                char t = CH_SARA_AA; /* [k] ok  */
                                buff.setCharAt(k, CH_NIKHAHIT);
                                int s = 0;
                                if ( k < ln-1 && (isDnTM(buff.charAt(k+1)) || isUpTM(buff.charAt(k+1))) ) { /* [k+1] ok */
                                    s = 1;
                                }
                                buff.insert(k+1+s, t);
                                ln++;
                            }

                            // shL marks consonants that make upper marks shift left, and shD marks
                            // consonants that make lower marks shift down.
                            boolean shL = pcc == '\u0e1b' || pcc == '\u0e1d' || pcc == '\u0e1f';
                            boolean shD = pcc == '\u0e0e' || pcc == '\u0e0f' || pcc == '\u0e24' || pcc == '\u0e26';
                            char cur = buff.charAt(k); /* [k] ok */
                            char nxt = k<ln-1? buff.charAt(k+1) : 0; /* [k+1] ok */
                            // Each index points at k or k+1 when that position holds the matching
                            // kind of mark, and is -1 otherwise. Because k starts at 1, a found
                            // index is never 0, so the > 0 tests mean "found".
                            int iTM = isUpTM(cur)? k : isUpTM(nxt)? k+1 : -1;
                            int iUP = isUpV(cur) ? k : isUpV(nxt)? k+1 : -1;
                            int iDN = isDnTM(cur)? k : isDnTM(nxt)?k+1 : -1;

                            // With YO_YING or THO_THAN and a lower mark, the consonant itself is
                            // swapped for a table form. The column is pcc - 0xe0d, so YO_YING uses
                            // column 0 and THO_THAN column 3. A tone mark is then shifted down and
                            // k skips past it.
                            if ((pcc == CH_YO_YING || pcc == CH_THO_THAN) && iDN > 0) {
                                //skip LEFT tone!!
                                buff.setCharAt(k-1, REPLACE[cd][pcc - 0xe0d]); /* [k-1] ok */
                                if (iTM > 0) {
                                    buff.setCharAt(iTM, downShift(buff.charAt(iTM), cd)); /* [iTM] ok */
                                    k++;
                                }
                            }
                            else {
                                // A tone mark with no upper vowel is lowered, using the
                                // left-lowered form after an shL consonant. With an upper vowel
                                // present, both marks move left only after an shL consonant.
                                if (iTM > 0) { // we've got some TONEmark - (3a)
                                    if (iUP < 0) { //there's no UPvowel here - (2)
                                        if (shL) { //there's lower consonant on the left
                                            buff.setCharAt(iTM, left_downShift(buff.charAt(iTM), cd));
                                        } else {
                                            buff.setCharAt(iTM, downShift(buff.charAt(iTM), cd));
                                        }
                                    }
                                    else if (shL) {
                                        buff.setCharAt(iUP, leftShift(buff.charAt(iUP), cd)); /* [iUP] ok */
                                        buff.setCharAt(iTM, leftShift(buff.charAt(iTM), cd));
                                    }
                                    if (shD && iDN > 0) { //we've also got DOWNvowel and consonant to shift
                                        buff.setCharAt(iDN, downShift(buff.charAt(iDN), cd)); /* [iDN is never 0] ok */
                                    }
                                }
                                else {//we've got only (DN|UP)vowels and no TONEmarks
                                    if (shL && iUP>0) { //we've got UPvowel and lower consonant to shift - (1)
                                        buff.setCharAt(iUP, leftShift(buff.charAt(iUP), cd)); /* [iUP is never 0] ok */
                                    }
                                    if (shD && iDN>0) { //we've got lower consonant and DOWNvowel to shift - (3)
                                        buff.setCharAt(iDN, downShift(buff.charAt(iDN), cd)); /* [iDN is never 0] ok */
                                    }
                                }

                                if (iDN+iUP+iTM>1) k++;
                            }
                        }
                    }
                    // The rewritten buffer replaces the run's chars. The run's width is not
                    // recomputed here.
                    word.chars = buff.toString().toCharArray();
                }
            }
        }

        // Kerning

        if (session.config.KERN) {
            /* Replace with kerning info the position forms */
            List newords = new List();
            // Builds a new item list in which text runs may be split at kerned pairs. Non-text
            // items pass through unchanged.
            Enumeration eitem = words.elements();
            while (eitem.hasMoreElements()) {
                Object item = eitem.nextElement();

                if ( item instanceof Item.Text ) {
                    Item.Text text =(Item.Text)item;
                    boolean cloned = false;

                    // Empty runs are copied as they are, since both passes below need at least one
                    // character.
                    if (text.chars.length == 0) {
                        newords.append(text);
                        continue;
                    }

                    Metric afm = text.tt.te.getMetric();

                    // Custom ligatures are skipped for runs with letter-spacing. At each position,
                    // the first table entry is taken whose ligature glyph exists in the font and
                    // whose remaining characters match the text that follows.
                    if (text.tt.te.ligatures != null) {
                        if (text.tt.csp == 0) { // custom ligatures do not work within strings with letter-spacing
                            for(int pos = 0; pos < text.chars.length; pos++) {
                                char firstChar = text.chars[pos];

                                Array ligalist = (Array)text.tt.te.ligatures.get(firstChar);

                                if (ligalist != null) { // take the first ligature that matches
                                    ligs:
                                    for(int i = 0; i < ligalist.length(); i++) {
                                        char[] ligaentry = (char[])ligalist.get(i);
                                        if (afm.ucm(ligaentry[0]) == null) // the font lacks this particular ligature char
                                            continue;

                                        for(int j = 1; j < ligaentry.length; j++) { // not the first char -- it's checked to be in the font already
                                            if (pos + j >= text.chars.length || text.chars[pos+j] != ligaentry[j])
                                                continue ligs;
                                        }

                                        // Found! Place the ligature.
                                        int delta = ligaentry.length - 1;
                                        // The run shrinks by delta characters: for a
                                        // three-character entry, delta is 2, the ligature glyph
                                        // takes position pos, and the later characters shift left
                                        // by 2.
                                        char[] chars = new char[text.chars.length-delta];
                                        int j;                          
                                        for(j = 0; j < pos; j++) {
                                            chars[j] = text.chars[j];
                                        }
                                        chars[pos] = ligaentry[0];

                                        for(j = pos+1; j < text.chars.length-delta; j++)
                                            chars[j] = text.chars[j+delta];

                                        text.chars = chars;

                                        // Width change in font units: the ligature's width minus
                                        // the widths of all the characters it replaces.
                                        double widthDelta =
                                            afm
                                            .ucm(ligaentry[0])
                                            .wx;

                                        widthDelta -= afm
                                            .ucm(firstChar)
                                            .wx;

                                        for(j = 1; j < ligaentry.length; j++)
                                            widthDelta -= afm
                                                .ucm(ligaentry[j])
                                                .wx;

                                        // Scaled by font size per 1000 units and by stretch. For
                                        // example, -120 units at font_size 10000 and stretch 1.0
                                        // give -1200, which is taken off both the run and the
                                        // line.
                                        int ligatureWidth = (int)Math.round(widthDelta * text.tt.font_stretch * text.tt.font_size / 1000.0);
                                        text.width += ligatureWidth;
                                        width += ligatureWidth;

                                        break ligs;

                                    }
                                }
                            }
                        }

                    }
                    // Scans adjacent character pairs for a kern vector. A non-zero kern splits the
                    // run just after the first character of the pair.
                    find:
                    for(int i=0;i!=text.chars.length-1;i++){
                        CharMetrics cm=afm.ucm(text.chars[i]);
                        if ( cm != null && cm.kernTable != null ){
                            KernVector kv=(KernVector)cm.kernTable.get(text.chars[i+1]);
                            if ( kv != null ){
                                // Kern in thousandths of the font size. For example, X = -80 at
                                // font_size 12000 gives dx = -960.
                                int dx=(int)(text.tt.font_size*kv.X)/1000;
                                if ( dx != 0 ){
                                    // text0 takes the characters up to and including position i.
                                    // Its width is re-measured, and the kern dx is added to it so
                                    // the pair's spacing is carried by the left piece.
                                    Item.Text text0=new Item.Text(text.chars,i+1,text.a,session,text.a,text.tt);
                                    // a part of the run keeps the run's font
                                    text0.tt=text.tt;
                                    text0.measure();
                                    // The run is cloned before its counts and chars change, so the
                                    // item in words stays as it was.
                                    if ( !cloned ){
                                        text=(Item.Text)text.clone();
                                        cloned=true;
                                    }
                                    // The remaining run loses the width and white-space count that
                                    // moved into text0. The line's width gains dx.
                                    text.nwsp-=text0.nwsp;
                                    text.width-=text0.width;
                                    width+=dx;
                                    text0.width+=dx;
                                    text0.offset=text.offset;
                                    newords.append(text0);
                                    // The remainder starts at i+1. Resetting i to -1 makes the
                                    // loop's i++ begin the rescan at 0, so several kerned pairs in
                                    // one run each produce a piece.
                                    char[] chars=new char[text.chars.length-i-1];
                                    for( int j=0;j!=chars.length;j++ )
                                        chars[j]=text.chars[j+i+1];
                                    text.chars=chars;
                                    i=-1; // rescan the remainder from its first char
                                    continue find;
                                }
                            }
                        }
                    }
                    newords.append(text);
                } else
                    newords.append(item);
            }
            words = newords;
        }

        // Only wrapping blocks may be forced into justification when the content overflows.
        maybe_justify = lb.cur.b.wrap;

        if (DebugLogger.logger().isDebugged("Line")) DebugLogger.logger().message("Leaving state: line");

    }

    /**
     * Same as the four-argument constructor, but also records the column number.
     */
    public Line(List strm, LineBuffer lb, boolean last_line, Session session, int colNo) {
        this(strm, lb, last_line, session);
        this.colNo = colNo;
    }
    /**
     * Must follow construction: it needs width, max_width and align as set there. It rebuilds
     * words three times: spaces become washers, mirrored runs are reordered, then span rectangles
     * are filled while each item's start is tracked.
     */
    void align() {

        // A positive gap means spare room and a negative gap means overflow.
        int gap = max_width - width;

        List newords = new List();

        /* expand glyph spaces, remove condition spaces, but
         * gather adjustable discretionary components */

        if (gap < 0 && maybe_justify) {
            /*@wrap-option*/
            align = 3;
        }

        Enumeration eitem = words.elements();
        while (eitem.hasMoreElements()) {
            Object item = eitem.nextElement();

            // With justification and a non-zero gap, each space absorbs as much of the gap as its
            // limits allow. Any other space takes its optimum width.
            if (item instanceof Item.Space.Inline) {
                Item.Space.Inline space = (Item.Space.Inline) item;

                int spacewidth = 0;
                if (Util.ne0(gap) && align == 3) {
                    if (gap > 0) {
                        // For example, with gap 500, optimum 300 and maximum 600, the stretch room
                        // is 300, which is not above 500, so the space takes 600 and the gap drops
                        // to 200. Later spaces see the smaller gap.
                        if (space.maximum - space.optimum > gap)
                            spacewidth = space.optimum + gap;
                        else
                            spacewidth = space.maximum;
                    } else {
                        if (space.minimum - space.optimum < gap)
                            spacewidth = space.optimum + gap;
                        else
                            spacewidth = space.minimum;
                    }
                    gap += space.optimum - spacewidth;
                } else spacewidth = space.optimum;

                // Zero-width spaces are dropped. The others become fixed-width washers, so from
                // here on no item carries a flexible width.
                if (Util.ne0(spacewidth))
                    newords.append(new Item.Washer.Inline(spacewidth));
            } else
                newords.append(item);
        }

        // The old list is cleared and reused as the next output buffer. The same swap appears
        // after each later pass.
        List swap = words;
        words = newords;
        newords = swap.clear();

        // Every handled case breaks out to the mirroring step below. A zero gap skips the switch
        // entirely.
        early_exit:

        /* skip alignment if got nothing to do */

        if (Util.ne0(gap)) {

            switch (align) {

            case 0:
            case 6:
                break early_exit;

            case 1:
            case 2:

                /*adjust initial offset*/
                if (words.last() instanceof Item.Text) {
                    Item.Text word = (Item.Text) words.last();

                    if (word.chars.length != 0)
                        gap += word.tt.csp;
                }
                // For example, a gap of 6000 moves the line by 3000 when centred (align 1) and by
                // 6000 when align is 2.
                x += align == 1 ? gap / 2 : gap;
                break early_exit;

            case 3:

                /* do leader pattern stretching in extra space */
                {
                    // Leaders are sized against max_width and then stretched first. Word and
                    // letter spacing only get what the leaders leave.
                    List autorules = new List();
                    Enumeration eitem1 = words.elements();
                    while (eitem1.hasMoreElements()) {

                        Item item = (Item) eitem1.nextElement();

                        if (item instanceof Item.Leader) {
                            item.dimensions(max_width);
                            autorules.cons(item);
                        }
                    }

                    // Each round splits the gap evenly among the flexible leaders. A leader
                    // clamped to len_max or len_min leaves the set, and its share returns to the
                    // gap for the next round.
                    while (!autorules.isEmpty()) {
                        int dlen = gap / autorules.length();

                        int oldgap = gap;
                        List autorules2 = new List();
                        Enumeration eitem2 = autorules.elements();
                        while (eitem2.hasMoreElements()) {
                            /*@rule-length*/
                            Item.Leader rule = (Item.Leader) eitem2.nextElement();

                            int w = rule.width + dlen;

                            // For example, with gap 900 and three leaders, dlen is 300. A leader
                            // of width 1000 with len_max 1100 gets 1100, and only 100 is taken
                            // from the gap.
                            if (w > rule.len_max) {
                                w = adjust_leader_length(rule.len_max, rule);
                            } else if (w < rule.len_min) {
                                w = adjust_leader_length(rule.len_min, rule);
                            } else {
                                w = adjust_leader_length(w, rule);
                                autorules2.cons(rule);
                            }

                            gap -= w - rule.width;
                            rule.width = w;
                        DebugLogger.logger().debug(
"Line.align", 
" dlen="+dlen+
" min="+rule.len_min+
" max="+rule.len_max+
" width="+rule.width
                            );
                        }

                        // The loop stops when the last round changed nothing: the gap is the same
                        // and no leader was clamped.
                        if (oldgap == gap && autorules.length() == autorules2.length())
                            break;

                        oldgap = gap;
                        autorules = autorules2;
                    }
                }

                /* spread the rest over word and letter spaces */
                {
                    // nwsp counts the stretchable word spaces and ncsp the stretchable letter
                    // spaces, over runs whose style allows each.
                    int nwsp = 0;

                    int ncsp = 0;

                    Item item = null;
                    Enumeration eitem2 = words.elements();
                    while (eitem2.hasMoreElements()) {
                        item = (Item) eitem2.nextElement();

                        if (item instanceof Item.Text) {
                            Item.Text word = (Item.Text) item;

                            if (word.tt.varcsp)
                                ncsp += word.chars.length;

                            if (word.tt.varwsp)
                                nwsp += word.nwsp;
                        }

                    }

                    // The last item's final character gets no letter space after it. It is dropped
                    // from ncsp, or, when its spacing is fixed, its csp is returned to the gap.
                    if (item instanceof Item.Text) {
                        Item.Text word = (Item.Text) item;

                        if (word.chars.length != 0) {
                            if (word.tt.varcsp)
                                ncsp--;
                            else
                                gap += word.tt.csp;
                        }

                    }

                    if (gap > 0) {
                        /* expand */

                        if (nwsp != 0) {
                            // For a large gap (at least a third of max_width), word spaces are
                            // capped and the rest goes to letters. With max_width 100000, gap
                            // 40000, nwsp 10 and ncsp 200: wsp = 2500 and csp = (40000 - 25000) /
                            // 200 = 75.
                            if (gap * 3 >= max_width && ncsp != 0) {
                                wsp = max_width / nwsp / 4;
                                csp = (gap - wsp * nwsp) / ncsp;
                            } else
                                wsp = gap / nwsp;
                        } else if (ncsp != 0)
                            csp = gap / ncsp;

                    } else {
                        /* contract */

                        if (nwsp != 0) {
                            // Contraction uses the same split but with its own threshold and cap.
                            // Integer division can leave a small remainder of the gap unused in
                            // both cases.
                            if (-ncsp * gap * 6 >= nwsp * max_width && ncsp != 0) {
                                wsp = -max_width / ncsp / 8;
                                csp = (gap - wsp * nwsp) / ncsp;
                            } else
                                wsp = gap / nwsp;
                        } else if (ncsp != 0)
                            csp = gap / ncsp;

                    }

                    // The spacing is folded into each run's width, so the rectangle pass can add
                    // up widths alone.
                    Enumeration eitem3 = words.elements();
                    while (eitem3.hasMoreElements()) {
                        Item item1 = (Item) eitem3.nextElement();

                        if (item1 instanceof Item.Text) {
                            Item.Text text = (Item.Text) item1;

                            if (text.tt.varwsp)
                                text.width += wsp * text.nwsp;

                            if (text.tt.varcsp)
                                text.width += csp * text.chars.length;
                        }

                    }
                }

                break early_exit;

            default:
                throw new InternalException("Illegal value for align: " + align);
            }
        }


        /*mirror the line*/

        Stack spans = new Stack();
        Item.Span s = null;
        Attr wm = writing_mode;

        Stack phrases = new Stack();

        Enumeration e = words.elements();
        while (e.hasMoreElements()) {
            Item item = (Item) e.nextElement();
            if (item instanceof Item.Span) {
                // The enclosing span is saved and restored at its Ends. A null entry stands for
                // the line itself.
                spans.push(s);
                s = (Item.Span) item;
                wm = s.writing_mode;

                phrases.push(newords);
                newords = new List();

                // Inside a reversed span, the span's opening and closing markers swap ends, so the
                // output still reads Span ... Ends from left to right.
                if (wm == writing_mode)
                    newords.snoc(s);
                else
                    newords.cons(Item.ends);
            } else if (item instanceof Item.Ends) {
                if (wm == writing_mode)
                    newords.snoc(Item.ends);
                else
                    newords.cons(s);
                s = (Item.Span) spans.pop();
                wm = s != null ? s.writing_mode : writing_mode;

                List newords1 = newords;
                newords = (List)phrases.pop();

                // The finished phrase joins its parent at the end, or at the front when the parent
                // itself is reversed.
                if (wm == writing_mode)
                    newords.append(newords1);
                else
                    newords.prepend(newords1);

            } else {
                if (wm == writing_mode) {
                    newords.snoc(item);
                } else {
                    // Reversed text is copied through cow() before drow() reverses its characters,
                    // so a shared item is not changed.
                    if (item instanceof Item.Text) {
                        item = item.cow();
                        drow((Item.Text) item);
                    }
                    newords.cons(item);
                }
            }
        }

        swap = words;
        words = newords;
        newords = swap.clear();

        /*setup rectangles*/

        if (DebugLogger.logger().isDebugged("Line")) DebugLogger.logger().message("Entering state: span-rectangles");

        // xi tracks the running start position of each item, beginning at the line's x.
        int xi = x;
        spans = new Stack();
        s = null;

        Enumeration e1 = words.elements();
        while (e1.hasMoreElements()) {
            Item item = (Item) e1.nextElement();
            DebugLogger.logger().debug("Line", item.toString());

            if (item instanceof Item.Span) {
                spans.push(s);
                s = (Item.Span) item;
                s.first_word = true;
                // The span's start edge lies before its first item by its start border and
                // padding. r[2] is placed in the same way after the last item.
                s.bpb.r[0] = xi -
                    s.bpb.get(Attn.$border_start_width_length).length() -
                    s.bpb.get(Attn.$padding_start_length).length();
            /*@border-start-width*/
            /*@padding-start*/
                /*@start-indent*/
                s.bpb.writing_mode = writing_mode;
            } else if (item instanceof Item.Ends) {
                // r[3] is the top: baseline plus offset and ascender, plus border and padding
                // before. r[1] is the bottom, built the same way from the descender and the after
                // values.
                s.bpb.r[2] = xi +
                    s.bpb.get(Attn.$border_end_width_length).length() +
                    s.bpb.get(Attn.$padding_end_length).length();
            /*@padding-end*/
                /*@end-indent*/
                s.bpb.r[3] = y +
                    s.offset + s.ascender +
                    s.bpb.get(Attn.$border_before_width_length).length() +
                    s.bpb.get(Attn.$padding_before_length).length();
            /*@padding-before*/
                s.bpb.r[1] = y +
                    s.offset + s.descender -
                    s.bpb.get(Attn.$border_after_width_length).length() -
                    s.bpb.get(Attn.$padding_after_length).length();
            /*@padding-after*/
                s = (Item.Span) spans.pop();
            } else if (item instanceof Item.Inline) {
                // The first inline item inside a span turns on draw for that span and for
                // enclosing spans on the stack, so spans holding only markers draw nothing.
                if (s != null && s.first_word) {
                    s.first_word = false;
                    Enumeration espan = spans.elements();
                    Item.Span s1 = s;
                    do {
                        if (s1.bpb != null) {
                            s1.bpb.draw = true;
                        }
                        s1 = (Item.Span) espan.nextElement();
                    } while (espan.hasMoreElements());
                }

                Item.Inline inline = (Item.Inline) item;

                xi += inline.width;
                newords.append(item);
            } else
                if (item instanceof Item.Washer) {
                    xi += ((Item.Washer) item).thickness;
                    newords.append(item);
                } else
                    throw new InternalException("illegal instruction in line:" + item.getClass().getName());
        }

        swap = words;
        words = newords;
        newords = swap.clear();

        /*mirror the words for a line right aligned to the canvas*/

        if (writing_mode == Attr.rl_tb) {
            // For rl_tb lines the item order is reversed, each text run's characters are reversed,
            // and x becomes the negated end position xi.
            x = -xi;
            Enumeration e2 = words.elements();
            while (e2.hasMoreElements()) {
                Item item = (Item)e2.nextElement();
                if (item instanceof Item.Text) {
                    item = item.cow();
                    drow((Item.Text) item);
                }
                newords.cons(item);
            }
            words = newords;

        }

        if (DebugLogger.logger().isDebugged("Line")) DebugLogger.logger().message("Leaving state: span-rectangles");

    }

    /**
     * Leaders with patterns 2 or 3 snap to a whole number of pattern widths, and only when
     * snapping stays on the same side of the current width. For example, with step 500 and width
     * 1200, a request of 2300 becomes 2000 and a request of 700 becomes 1000. Requests too close
     * to the width to snap keep their exact value.
     */
    private static int adjust_leader_length(int w, Item.Leader rule) {
        if (rule.leader_pattern != 2 && rule.leader_pattern != 3)
            return w;
        int step=rule.patwidth;

        if (w > rule.width) {
            int w1 = w / step * step;

            if (w1 >= rule.width)
                return w1;
        } else
            if (w < rule.width) {
                int w1 = w / step * step + step;

                if (w1 <= rule.width)
                    return w1;
            }
        return w;
    }

    /**
     * Builds a new reversed array, so an array shared with another item is left in its original
     * order.
     */
    private static void drow(Item.Text word) {
        int j = word.chars.length - 1;
        char[] chars = word.chars;
        word.chars = new char[chars.length];
        for (int i = 0; i != word.chars.length; i++, j--) {
            word.chars[i] = chars[j];
        }
    }

    final private static char CH_YAMAKKAN = 0xe4e;
    final private static char CH_MAI_HANAKAT = 0xe31;
    /**
     * Upper vowel test covering MAI_HANAKAT, 0xe34 through SARA_UEE, and YAMAKKAN. isUpTM and
     * isDnTM test the tone-mark range and the lower-mark range.
     */
    private static boolean isUpV(char cc) {
	return (cc == CH_MAI_HANAKAT || (0xe34 <= cc && cc <= CH_SARA_UEE) || cc == CH_YAMAKKAN);
    }

    final private static char CH_MAITAIKHU = 0xe47;
    final private static char CH_NIKHAHIT = 0xe4d;
    private static boolean isUpTM(char cc) {
	return (cc >= CH_MAITAIKHU && cc <= CH_NIKHAHIT);
    }

    final private static char CH_SARA_U = 0xe38;
    final private static char CH_PHINTHU = 0xe3a;
    private boolean isDnTM(char cc) {
	return (cc >= CH_SARA_U && cc <= CH_PHINTHU);
    }

    private boolean isCns(char cc) {
	return (0xe01 <= cc && cc <= 0xe2e);
    }

    private boolean isUpVowel(char cc) {
	return ((cc >= CH_MAI_HANAKAT && cc <= CH_SARA_UEE) || cc == CH_YAMAKKAN);
    }

    private boolean isTone(char cc) {
	return (cc >= CH_MAITAIKHU && cc <= CH_NIKHAHIT);
    }

    private boolean isDownVowel(char cc) {
	return (cc >= CH_SARA_U && cc <= CH_PHINTHU);
    }

    final private static char CH_DOTTED_CIRCLE = 0x25cc;

    /**
     * Tables are indexed first by the font's Thai encoding (cd) and then by the mark's offset in
     * its range.
     */
    static char[][] DWN_GLYPS = {};

    /**
     * Offsets start at 0: 3640 equals CH_SARA_U, so the three lower marks use columns 0 to 2. 3655
     * equals CH_MAITAIKHU, so tone marks start at column 3. Any other character comes back
     * unchanged.
     */
    private char downShift(char cc, int glps) {
	if (cc >= CH_SARA_U && cc <= CH_PHINTHU)
	    return DWN_GLYPS[glps][cc-3640];
	else  if (cc >= CH_MAITAIKHU && cc <= CH_NIKHAHIT) 
	    return DWN_GLYPS[glps][cc-3655+3];
	return cc;
    }

    static char[][] LFT_DWN_Tones = {};

    /**
     * Only tone marks have a left-lowered form. Any other character yields CH_DOTTED_CIRCLE.
     */
    private char left_downShift(char cc, int glps) {
	if (cc >= CH_MAITAIKHU && cc <= CH_NIKHAHIT)
	    return LFT_DWN_Tones[glps][cc-3655];
	return CH_DOTTED_CIRCLE;
    }

    static char[][] LFT_Vowels = {};

    static char[][] LFT_Tones = {};

    /**
     * 3655 and 3633 equal CH_MAITAIKHU and CH_MAI_HANAKAT, so each table starts at column 0.
     * YAMAKKAN has a fixed left form only for encoding 0. Other characters are returned unchanged.
     */
    private char leftShift(char cc, int glps) {
	if (cc >= CH_MAITAIKHU && cc <= CH_NIKHAHIT) {
		return  LFT_Tones[glps][cc-3655];
	} else  if (cc >= CH_MAI_HANAKAT && cc <= CH_SARA_UEE) {
	    return  LFT_Vowels[glps][cc-3633];
	} else if (cc == CH_YAMAKKAN && glps == 0)
	    return (char)0xe7e;
	return cc;
    }

    /**
     * Row per encoding, column pcc - CH_YO_YING, used to swap the consonant itself when a lower
     * mark follows it.
     */
    static char[][] REPLACE = {};
    final private static char CH_YO_YING = 0xe0d;
    final private static char CH_THO_THAN = 0xe10;
    final private static char CH_SARA_AA = 0xe32;
    final private static char CH_SARA_AM = 0xe33;
    final private static char CH_SARA_UEE = 0xe37;
}
