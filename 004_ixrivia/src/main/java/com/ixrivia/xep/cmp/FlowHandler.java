/*
 * Converts a stream of numbered start and end element events into layout items appended to Flow
 * objects, starting from the flow passed to the constructor. startElement and endElement dispatch
 * on the element number to paired helpers (startBlock/endBlock, startSpan/endSpan,
 * startExpt/endExpt, pushContext/popContext) that write opening and closing items in mirrored
 * order, so each end event must match the most recent unclosed start. The current Context decides
 * which Flow receives items and which block and span are current. Out-of-line content such as
 * floats and footnotes is collected in its own context and appended as one item when it closes.
 * Table and list rows and cells are routed into prolog, body and epilog flows handed to their
 * TableContext or ListContext, while change bars met between cells are held back and flushed into
 * neighbouring flows. Text passes through the Tokenizer and an optional Hyphenator before being
 * split into Text items.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.hyphen.Hyphenator;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.Stack;
import com.ixrivia.xep.lib.DebugLogger;
import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.lib.Util;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Attributed;

import java.util.Enumeration;

/**
 * Every call depends on state left by earlier calls (current context, open block and span,
 * tokenizer state, pending break target), so events are handled strictly in arrival order.
 */
class FlowHandler implements com.ixrivia.xep.pre.ElementHandler {

    /**
     * Pairs a target flow with stacks of open blocks and spans. Several contexts can be built over
     * the same two stacks, so a new flow started for a cell or rowgroup still sees the blocks and
     * spans open around it; pushContext and popContext read the tops of these stacks to set
     * curBlock and curSpan.
     */
    private static class Context {

        Flow flow;
        Stack blocks;
        Stack spans;

        Context() {
            this(new Flow(), new Stack(), new Stack());
        }

        /**
         * With fresh empty stacks, curBlock and curSpan fall back to fakeblock and fakespan,
         * separating the new flow (root, exception or marker content) from the enclosing blocks
         * and spans.
         */
        Context(Flow flow) {
            this(flow, new Stack(), new Stack());
        }

        Context(Flow flow, Stack blocks, Stack spans) {
            this.flow = flow;
            this.blocks = blocks;
            this.spans = spans;
        }

    }

    /**
     * Inline state saved by startExpt and restored by endExpt, so text after an out-of-line item
     * continues with the tokenizer state, bos and bow recorded at its start.
     */
    private static class InlineContext {

        short tokenizerState;
        Item bos;
        boolean bow;

        InlineContext(short tokenizerState, Item bos, boolean bow) {
            this.tokenizerState = tokenizerState;
            this.bos = bos;
            this.bow = bow;
        }

    }

    /**
     * Defaults used as curBlock and curSpan whenever the current context has no open block or
     * span, so lookups such as curSpan.get do not meet null while a context is active.
     */
    private Item.Block fakeblock;
    private Item.Span fakespan;
    private final Session session;

    /**
     * contexts mirrors the nesting of flows; captions holds one flow per block opened by element
     * 32 with caption side after or end; tables and lists keep the enclosing table or list so that
     * closing a nested one restores the outer; exceptions holds open out-of-line items until
     * endExpt appends them.
     */
    private Stack contexts = new Stack();
    private Stack inlinecontexts = new Stack();
    private Stack captions  = new Stack();
    private Stack tables  = new Stack();
    private Stack lists = new Stack();
    private Stack exceptions  = new Stack();

    /**
     * The tops of ids and keys are the innermost open id and key; desc_count counts elements
     * started since they were pushed and not yet ended, which tells endElement when the element
     * that carried the id or key is itself closing.
     */
    private Stack ids = new Stack();
    private Stack keys = new Stack();
    private Hashtable keytab = new Hashtable();

    // Change bars met inside tables and lists are held back here and flushed into the next cell or the flow after the table.
    private boolean vacuumMode = false;
    /**
     * Start bars wait for the next cell or the flow after the table or list; end bars wait to be
     * flushed into vacuumFlow, which still names the flow that was current before the next cell or
     * the table end.
     */
    private List vacuumStartBars = new List();
    private List vacuumEndBars = new List();
    private Flow vacuumFlow = null;

    /**
     * A bar that both starts and ends while held back never reaches any flow: the end must pair
     * with a still-queued start, and both are dropped. If no starts are queued, the end is queued
     * for vacuumFlow. A queued start without the matching pair raises InternalException.
     */
    private void endVacuumBar(Item.ChangeBar end) {
        if (vacuumStartBars.isPair()) {
            // List.remove returns the shortened list, so the result replaces the field.
            if (vacuumStartBars.contains(end.pair))
                vacuumStartBars = vacuumStartBars.remove(end.pair);
            else 
                throw new InternalException("Mismatched change-bar-end element of class " + end.cbclass + " in table vacuum.");
        } else 
            vacuumEndBars.snoc(end);
    }

    private void startVacuumBar(Item.ChangeBar start) {
        vacuumStartBars.snoc(start);
    }

    /**
     * The top of contexts, cached; it becomes null only when popContext empties the stack.
     */
    private Context context = null;

    /**
     * list and table are the innermost open list and table; curBlock and curSpan are the tops of
     * the current context's stacks or the default block and span.
     */
    private Item.ListBlock list = null;
    private Item.Table table  = null;
    private Item.Block curBlock = null;
    private Item.Span curSpan = null;

    /**
     * tokenizer.state is shared by pcdata, startSpan, endSpan and the break-flag logic: a value of
     * 1 or more lets setPhraseBreak mark an item, -1 suppresses that under keep constraints, and
     * several cases reset it to 0.
     */
    private Tokenizer tokenizer = new Tokenizer();
    /**
     * Cached for the language string built in pcdata and refetched only when that string changes;
     * it may stay null, in which case text is not hyphenated.
     */
    private Hyphenator hyphenator = null;

    private String currentLanguage = "";

    /**
     * When true, capitalize uppercases the next character. It is set at block starts and ends,
     * newlines, zero-width spaces and the ends of elements 25 and 29, and updated per character in
     * addText, so it carries across Text items.
     */
    private boolean bow = true;
    /**
     * The first item (a space or the span itself) appended by startSpan since the last text or
     * break item; bos moves the break bit onto it instead of the later item.
     */
    private Item bos = null;
    /**
     * Attributes and traits of the last Text item created, handed to the next Item.Text
     * constructor.
     */
    private Attributed prevAttributes = null;
    private Item.TextTraits prevTextTraits = null;

    /**
     * Cached tops of ids and keys, so startElement and endElement can update desc_count without
     * peeking.
     */
    private Item.Id id;
    private Item.Key key;

    /**
     * The bottom id and key must exist before any event because startElement increments their
     * desc_count and popId/popKey peek after popping; fakeblock and fakespan must exist before
     * pushContext, which may assign them.
     */
    FlowHandler(Flow flow, Session session) {

        this.session = session;

        fakeblock = new Item.Block(AttList.empty, session);
        fakespan = new Item.Span(AttList.empty, session);
        
        id = new Item.Id(AttList.empty);
        id.desc_count = 0;                 // initial id item is not added to the flow
        ids.push(id);

        key = new Item.Key(AttList.empty, session);
        key.desc_count = 0;                // initial key item is not added to the flow
        keys.push(key);

        pushContext(new Context(flow));

    }

    /**
     * Makes the context current and reloads curBlock and curSpan from its stacks; startRowgroup
     * and the list-item case push directly instead, sharing the stacks and setting curBlock
     * through startBlock.
     */
    private void pushContext(Context context) {
        contexts.push(this.context = context);
        curBlock = context.blocks.isEmpty() ? fakeblock : ((Item.Block)context.blocks.peek());
        curSpan = context.spans.isEmpty() ? fakespan : ((Item.Span)context.spans.peek());
    }

    /**
     * Reverts to the context below; curBlock and curSpan are reread because that context may use
     * different stacks.
     */
    private void popContext() {
        contexts.pop();
        if (!contexts.isEmpty()) {
            context = (Context)contexts.peek();
            curBlock = context.blocks.isEmpty() ? fakeblock : ((Item.Block)context.blocks.peek());
            curSpan = context.spans.isEmpty() ? fakespan : ((Item.Span)context.spans.peek());
        } else {
            context = null;
            curBlock = null;
            curSpan = null;
        }
    }

    /**
     * The Id item goes into the flow the element made current, since startElement calls this after
     * its switch; popId later writes the matching Lid with the same attributes and id.
     */
    private void pushId(Attributed attributes) {
        id = new Item.Id(attributes);
        ids.push(id);
        id.desc_count = 0;
        context.flow.append(id);
    }

    /**
     * The bottom entry is never popped in balanced input: its desc_count stays above zero while
     * any top-level element is open.
     */
    private void popId() {
        Item.Lid lid = new Item.Lid(id.a, id.id);
        context.flow.append(lid);
        ids.pop();
        id = (Item.Id)ids.peek();
    }

    /**
     * Same scheme as pushId with a Key item; popKey writes the matching Endk after the element's
     * closing items because endElement checks keys after its switch.
     */
    private void pushKey(Attributed attributes) {
        key = new Item.Key(attributes, session);
        keys.push(key);
        key.desc_count = 0;
        context.flow.append(key);
    }


    private void popKey() {
        Item.Endk endk = new Item.Endk(key.a, key.id);
        context.flow.append(endk);
        keys.pop();
        key = (Item.Key)keys.peek();
    }

    private void addZWLeader(AttList attlist) {
    }

    /**
     * Tokenizes the element's $TEXT, optionally hyphenates it, and splits the result into Text
     * items. A newline becomes a zero-length leader in its own span followed by endl; soft hyphens
     * and zero-width spaces are dropped and only set break flags; other characters are grouped
     * into runs that split wherever the space or no-break-space status of neighbouring characters
     * changes.
     */
    private void pcdata(AttList attlist) {

        String text = attlist.get(Attn.$TEXT).word();

        // Break flags from soft hyphens and zero-width spaces, and hyphenation, apply only when
        // the block wraps and the current span does not keep its line together.
        boolean auto = curBlock.wrap && curSpan.get(Attn.$keep_together_within_line) == Attr.auto;
        DebugLogger.logger().debug("Tokenizer", "tokenizing " + text + ", tokenizer.state=" + tokenizer.state);

        text = tokenizer.tokenize(attlist, text, curBlock);

// Carry the block's thai case over to the traits of the previous text.
    if (prevTextTraits != null)
        prevTextTraits.thai_case |= curBlock.tt.thai_case;

        DebugLogger.logger().debug("Tokenizer", "tokenized: " + text + ", tokenizer.state=" + tokenizer.state);

        // The hyphenator key is the language plus "-" and the country when one is set, e.g.
        // language en and country US give en-US.
        if (auto && attlist.get(Attn.$hyphenate).bool()) {
            String lang = attlist.get(Attn.$language).word();
            Attr country = attlist.get(Attn.$country);
            if (country != Attr.none) lang = lang + "-" + country.word();
            if (!lang.equals(currentLanguage)) {
                hyphenator = session.config.hyphenFactory.getHyphenator(lang);
                currentLanguage = lang;
            }
            DebugLogger.logger().debug("Hyphenator", "hyphenating " + text);
            if (hyphenator != null) {
                    text = hyphenator.hyphenate(
                        text,
                        attlist.get(Attn.$hyphenation_remain_character_count).count(),
                        attlist.get(Attn.$hyphenation_push_character_count).count()
                    );
         }
            DebugLogger.logger().debug("Hyphenator", "hyphenated: " + text);
        }

        // chars is both input and output: pending counts the run collected at the front, and since
        // pending never exceeds index, chars[pending++] only overwrites characters already read.
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);

        // flags is the break bit for the next Text item: 1 after a soft hyphen or zero-width space
        // in auto mode, cleared after a newline or a run boundary.
        short flags = 0;
        int pending = 0;
        for (int index = 0; index != chars.length; index++) {
            char c = chars[index];
            if (c == '\n') {
                if (pending != 0) {
                    addText(chars, pending, attlist, flags);
                    pending = 0;
                }
                // The leader copies the text's attributes with all three leader lengths set to
                // zero and sits alone in a span; endl follows that span.
                AttList leaderAttrs = (AttList)attlist.clone();
                leaderAttrs.put(Attn.$leader_length_minimum, Attr.newLength(0));
                leaderAttrs.put(Attn.$leader_length_optimum, Attr.newLength(0));
                leaderAttrs.put(Attn.$leader_length_maximum, Attr.newLength(0));
                Item.Leader ldr = new Item.Leader(leaderAttrs, session);
                startSpan(ldr.span = new Item.Span(attlist, session));
                context.flow.append(ldr);
                endSpan();
                context.flow.append(Item.endl);
                flags = 0;
                bow = true;
            } else if (c == '\u00AD') {
                // Outside auto mode a soft hyphen is dropped with no other effect. In auto mode
                // the run before it is flushed with 0x20 added and the next run gets bit 1; for
                // ab, soft hyphen, cd this yields "ab" with 0x20 and "cd" with 1.
                if (auto) {
                    if (pending != 0) {
                        addText(chars, pending, attlist, (short)(flags | 0x20));
                        pending = 0;
                    }
                    flags = 1;
                }
            } else if (c == '\u200B') {
                if (pending != 0) {
                    addText(chars, pending, attlist, flags);
                    pending = 0;
                }
                // The zero-width space itself is dropped; bow is reset so capitalize treats the
                // next letter as a word start.
                if (auto) flags = 1;
                bow = true;
            } else {
                // A run ends when the new character differs from the last collected one in being a
                // space or in being a no-break space. Tokenized text "ab cd" gives three items,
                // "ab", " " and "cd", each run after a boundary starting with flags 0.
                if (pending != 0
                    && (((chars[pending - 1] == ' ') ? true : false) != ((c == ' ') ? true : false)
                    || ((chars[pending - 1] == '\u00A0') ? true : false) != ((c == '\u00A0') ? true : false))) {
                    addText(chars, pending, attlist, flags);
                    pending = 0;
                    flags = 0;
                }
                chars[pending++] = c;
            }   
        }

        if (pending != 0) addText(chars, pending, attlist, flags);
        attlist.remove(Attn.$TEXT);
    }

    /**
     * Moves bit 1 of flags to the pending bos item and returns the rest; e.g. flags 0x21 with bos
     * set gives bos flag 1 and returns 0x20. Without bos the flags pass through unchanged, and bos
     * is null afterwards either way.
     */
    private short bos(short flags) {
        if (bos != null) {
            bos.setFlags((short)(flags & 1));
            flags &= ~1;
            bos = null;
        }
        return flags;
    }

    /**
     * Appends an inline object as a break candidate; if a span was opened just before it, the
     * break bit goes to that span's first item and the object itself gets 0.
     */
    private void setPhraseBreak(Item item) {
        // The break flag is 1 only when tokenizer.state is at least 1. startSpan and endSpan set
        // tokenizer.state to -1 under keep constraints.
        context.flow.append(item.setFlags(bos((short)(tokenizer.state >= 1 ? 1 : 0))));
    }

    /**
     * Values for $text_transform, compared with == against the attribute value in addText.
     */
    private static final Attr.Word uppercase  = Attr.newWord("uppercase");
    private static final Attr.Word lowercase  = Attr.newWord("lowercase");
    private static final Attr.Word capitalize = Attr.newWord("capitalize");

    /**
     * Applies text_transform in place to the first length characters, builds the Text item and
     * records its attributes and traits for the next one. With capitalize, "hello world" split
     * into three runs becomes "Hello World", since the space run sets bow true for the following
     * word.
     */
    private void addText(char[] chars, int length, AttList attlist, short flags) {
        flags = bos(flags);
        Attr transform = attlist.get(Attn.$text_transform);
        if (transform != Attr.none) {
            if (transform == uppercase)
                for (int i = 0; i!= length; i++)
                    chars[i] = Character.toUpperCase(chars[i]);
            else if (transform == lowercase)
                for (int i = 0; i!= length; i++)
                    chars[i] = Character.toLowerCase(chars[i]);
            else if (transform == capitalize)
                for (int i = 0; i!= length; i++) {
                    chars[i] = bow ? Character.toUpperCase(chars[i]) : Character.toLowerCase(chars[i]);
                    bow = !Character.isLetter(chars[i]);
                }
        }
        Item.Text text = new Item.Text(chars, length, attlist, session, prevAttributes, prevTextTraits);
        text.setFlags(flags);
        prevAttributes = text.a;
        prevTextTraits = text.tt;
        context.flow.append(text);
    }

    /**
     * Exchanges the values of two attributes; when only one is present it moves to the other name,
     * e.g. only src set to 5pt leaves tgt at 5pt and src absent. Nothing changes when neither is
     * present.
     */
    private void swap(Attributed attrs, Attn src, Attn tgt) {
        if (attrs.containsKey(src)) {
            if (attrs.containsKey(tgt)) {
                Attr swap = attrs.get(tgt);
                attrs.put(tgt, attrs.get(src));
                attrs.put(src, swap);
            }
            else
                attrs.put(tgt, attrs.remove(src));
        }
        else if (attrs.containsKey(tgt))
            attrs.put(src, attrs.remove(tgt));
    }

    /**
     * A block gets a rotated frame when Util.phi of its reference orientation is nonzero, when
     * ROTATE_ZERO_DEGREES is set and any orientation is given, or when Attr.dim_range over the
     * block-progression dimensions returns anything but Integer.MIN_VALUE.
     */
    private boolean rotated(Attributed attrs) {
        return Util.phi(attrs.get(Attn.$reference_orientation).count()) != 0
                || session.config.ROTATE_ZERO_DEGREES && attrs.containsKey(Attn.$reference_orientation)
                || Attr.dim_range(attrs, Attn.$block_progression_dimension_minimum, Attn.$block_progression_dimension_optimum, Attn.$block_progression_dimension_maximum, 0) != Integer.MIN_VALUE;
    }

    /**
     * Copies orientation, writing mode, alignment, overflow and one set of dimensions into target.
     * For multiples of 180 the block-progression dimensions are copied; for others, such as 90 or
     * -90 (both nonzero modulo 180), the inline-progression dimensions are copied and attrs has
     * its block and inline dimensions swapped, so callers pass a clone.
     */
    private void arot(Attributed attrs, Attributed target) {
        if (attrs.get(Attn.$reference_orientation).count() % 180 == 0) {
            Attn[] copy = { Attn.$reference_orientation, Attn.$writing_mode, Attn.$display_align, Attn.$overflow, Attn.$block_progression_dimension_minimum, Attn.$block_progression_dimension_optimum, Attn.$block_progression_dimension_maximum };
            for (int i = 0; i != copy.length; i++) {
                Attn key = copy[i];
                if (attrs.containsKey(key))
                    target.put(key, attrs.get(key));
            }
        }
        else {
            Attn[] copy = { Attn.$reference_orientation, Attn.$writing_mode, Attn.$display_align, Attn.$overflow, Attn.$inline_progression_dimension_minimum, Attn.$inline_progression_dimension_optimum, Attn.$inline_progression_dimension_maximum };
            for (int i = 0; i != copy.length; i++) {
                Attn key = copy[i];
                if (attrs.containsKey(key))
                    target.put(key, attrs.get(key));
            }
            Attn[] swap = { Attn.$block_progression_dimension_minimum, Attn.$inline_progression_dimension_minimum, Attn.$block_progression_dimension_optimum, Attn.$inline_progression_dimension_optimum, Attn.$block_progression_dimension_maximum, Attn.$inline_progression_dimension_maximum };
            for (int i = 0; i != swap.length; i += 2)
                swap(attrs, swap[i], swap[i + 1]);
        }
    }

    /**
     * Absolutely positioned or fixed frames move into an exception flow of their own as mode 2.
     * Every other block emits, in order, optional keep, break-before, clear and wide items,
     * Item.empty, any space-before and the block, then pushes it; endBlock writes the counterparts
     * in reverse.
     */
    private void startBlock(Item.Block block) {
        if (block instanceof Item.Frame && block.get(Attn.$absolute_position) != Attr.auto) {
            startExpt(block.get(Attn.$absolute_position) == Attr.newWord("fixed") ? (Item.Exception)new Item.Fixed(block.a) : (Item.Exception)new Item.Absolute(block.a));
            // The copy put on the frame drops indents, margins, borders, padding, dimensions and
            // background; the exception item was built from the original list, which stays
            // untouched.
            AttList ba = (AttList)block.a.clone();
            Attn[] remove = { Attn.$start_indent, Attn.$end_indent, Attn.$margin_before, Attn.$margin_after, Attn.$margin_start, Attn.$margin_end, Attn.$border_before_width_length, Attn.$border_after_width_length, Attn.$border_start_width_length, Attn.$border_end_width_length, Attn.$padding_before_length, Attn.$padding_after_length, Attn.$padding_start_length, Attn.$padding_end_length, Attn.$inline_progression_dimension_minimum, Attn.$inline_progression_dimension_optimum, Attn.$inline_progression_dimension_maximum, Attn.$block_progression_dimension_minimum, Attn.$block_progression_dimension_optimum, Attn.$block_progression_dimension_maximum, Attn.$background_color, Attn.$background_image };
            for (int i = 0; i != remove.length; i++)
                ba.remove(remove[i]);
            block.a = ba;
            ((Item.Frame)block).mode = 2;
            context.flow.append(block);
            // This push goes onto the exception context's own stack, since startExpt pushed a
            // context with fresh stacks.
            context.blocks.push(curBlock = block);
        }
        else {
            if (block.get(Attn.$keep_with_previous_within_column) != Attr.auto || block.get(Attn.$keep_with_previous_within_page) != Attr.auto)
                context.flow.append(new Item.Keep(block));
            if (block.get(Attn.$break_before) != Attr.auto)
                context.flow.append(new Item.Break(block, "before"));
            if (block.get(Attn.$clear) != Attr.none)
                context.flow.append(new Item.Clear(block.a));
            if (block.get(Attn.$span) == Attr.all)
                context.flow.append(new Item.Wide(block.a, session));
            context.flow.append(Item.empty);
            Item.Space space = new Item.Space.Display(block, "space-before");
            if (! space.nil) context.flow.append(space);
            context.flow.append(block);
            context.blocks.push(block);
            // For a rotated block the block stays on the stack but curBlock becomes the mode-1
            // frame that startRotated pushes above it; collapse is turned off and the attributes
            // are cloned before arot swaps dimensions in them.
            if (rotated(block)) {
                AttList arot = new AttList();
                block.collapse = false;
                arot(block.a = (AttList)block.a.clone(), arot);
                startRotated(arot);
            }
            else
                curBlock = block;
        }
        bow = true;
    }

    /**
     * Mode-2 frames close with endf inside the exception flow and endExpt then pops that whole
     * context and appends the exception item. Other blocks close any rotated frame first, then
     * emit the marker chosen by type (endf for frames, endli for list items, endb otherwise),
     * keep-with-next, space-after, endw and break-after.
     */
    private void endBlock() {
        if (curBlock instanceof Item.Frame && ((Item.Frame)curBlock).mode == 2) {
            context.flow.append(Item.endf);
            endExpt();
        }
        else {
            if (curBlock instanceof Item.Frame && ((Item.Frame)curBlock).mode == 1)
                endRotated();
            Item.Block block = curBlock;
            context.blocks.pop();
            curBlock = context.blocks.isEmpty() ? fakeblock : ((Item.Block)context.blocks.peek());
            context.flow.append(block instanceof Item.Frame ? Item.endf : (block instanceof Item.ListItem ? Item.endli : Item.endb));
            if (block.get(Attn.$keep_with_next_within_column) != Attr.auto || block.get(Attn.$keep_with_next_within_page) != Attr.auto)
                context.flow.append(new Item.Keep(block));
            Item.Space space = new Item.Space.Display(block, "space-after");
            if (! space.nil) context.flow.append(space);
            if (block.get(Attn.$span) == Attr.all)
                context.flow.append(Item.endw);
            if (block.get(Attn.$break_after) != Attr.auto)
                context.flow.append(new Item.Break(block, "after"));
        }
        bow = true;
    }

    /**
     * Opens a frame with no keep, break, clear or space items around it; used for a table cell's
     * outer frame, which endOuter closes with endf.
     */
    private void startOuter(Item.Frame block) {
        context.flow.append(block);
        context.blocks.push(curBlock = block);
    }

    private void endOuter() {
        context.blocks.pop();
        curBlock = context.blocks.isEmpty() ? fakeblock : ((Item.Block)context.blocks.peek());
        context.flow.append(Item.endf);
    }

    /**
     * Like the ordinary path of startBlock but without wide, space-before or rotation handling;
     * used for a cell's inner frame.
     */
    private void startInner(Item.Frame block) {
        if (block.get(Attn.$keep_with_previous_within_column) != Attr.auto || block.get(Attn.$keep_with_previous_within_page) != Attr.auto)
            context.flow.append(new Item.Keep(block));
        if (block.get(Attn.$break_before) != Attr.auto)
            context.flow.append(new Item.Break(block, "before"));
        if (block.get(Attn.$clear) != Attr.none)
            context.flow.append(new Item.Clear(block.a));
        context.flow.append(Item.empty);
        context.flow.append(block);
        context.blocks.push(curBlock = block);
        bow = true;
    }

    private void endInner() {
        Item.Block block = curBlock;
        context.blocks.pop();
        curBlock = context.blocks.isEmpty() ? fakeblock : ((Item.Block)context.blocks.peek());
        context.flow.append(Item.endf);
        if (block.get(Attn.$keep_with_next_within_column) != Attr.auto || block.get(Attn.$keep_with_next_within_page) != Attr.auto)
            context.flow.append(new Item.Keep(block));
        if (block.get(Attn.$break_after) != Attr.auto)
            context.flow.append(new Item.Break(block, "after"));
        bow = true;
    }

    /**
     * The Rotated item carries the full attributes, followed by a Jump to a label named from the
     * new frame's bno and a mode-1 frame whose copied attributes lack orientation and dimensions.
     * endRotated writes the Label with the same name, e.g. bno 12 gives rotated:12 on both sides.
     */
    private void startRotated(Attributed attrs) {
        AttList ba = (AttList)attrs.clone();
        Attn[] remove = { Attn.$reference_orientation,  Attn.$inline_progression_dimension_minimum, Attn.$inline_progression_dimension_optimum, Attn.$inline_progression_dimension_maximum, Attn.$block_progression_dimension_minimum, Attn.$block_progression_dimension_optimum, Attn.$block_progression_dimension_maximum };
        for (int i = 0; i != remove.length; i++)
            ba.remove(remove[i]);
        Item.Frame frame = new Item.Frame(ba, session);
        frame.mode = 1;
        context
            .flow.append(new Item.Rotated(attrs))
            .append(new Item.Jump(new StringBuffer("rotated:").append(frame.bno).toString()))
            .append(frame);
        context.blocks.push(curBlock = frame);
    }

    private void endRotated() {
        Item.Block block = curBlock;
        context.blocks.pop();
        curBlock = context.blocks.isEmpty() ? fakeblock : ((Item.Block)context.blocks.peek());
        context
            .flow.append(Item.endf)
            .append(Item.eofl)
            .append(new Item.Label(new StringBuffer("rotated:").append(block.bno).toString()));
    }

    /**
     * When the span's writing mode differs from the block's, start and end borders, padding and
     * margins are swapped in the span's attributes. A keep-together on the enclosing span or
     * keep-with-previous on this one sets tokenizer.state to -1 when no bos is pending, which
     * keeps setPhraseBreak from setting the break bit.
     */
    private void startSpan(Item.Span span) {
        if (span.writing_mode != curBlock.writing_mode) {
            Attn[] swap = { Attn.$border_end_color, Attn.$border_start_color, Attn.$border_end_style, Attn.$border_start_style, Attn.$border_end_width_conditionality, Attn.$border_start_width_conditionality, Attn.$border_end_width_length, Attn.$border_start_width_length, Attn.$padding_end_conditionality, Attn.$padding_start_conditionality, Attn.$padding_end_length, Attn.$padding_start_length, Attn.$margin_end, Attn.$margin_start };
            for (int i = 0; i != swap.length; i += 2)
                swap(span, swap[i], swap[i + 1]);
        }
        if (bos == null
           && (curSpan.get(Attn.$keep_together_within_line) != Attr.auto || span.get(Attn.$keep_with_previous_within_line) != Attr.auto))
            tokenizer.state = -1;
        // The side name depends on whether the span's writing mode matches the enclosing span's;
        // the first item appended here becomes bos.
        Item.Space space = new Item.Space.Inline(span, span.writing_mode == curSpan.writing_mode ? "space-start" : "space-end");
        if (! space.nil) {
            context.flow.append(space);
            if (bos == null) bos = space;
        }
        context.flow.append(span);
        if (bos == null) bos = span;
        context.spans.push(curSpan = span);
    }

    /**
     * Closes the current span with ends and adds its trailing space, choosing the side as
     * startSpan does; a keep-together on the now-enclosing span or keep-with-next on the finished
     * one sets tokenizer.state to -1 when no bos is pending.
     */
    private void endSpan() {

        DebugLogger.logger().debug("Tokenizer", "before end of span tokenizer.state=" + tokenizer.state);

        context.flow.append(Item.ends);
        Item.Span finished = curSpan;
        context.spans.pop();
        curSpan = context.spans.isEmpty() ? fakespan : ((Item.Span)context.spans.peek());
        Item.Space space = new Item.Space.Inline(finished, finished.writing_mode == curSpan.writing_mode ? "space-end" : "space-start");
        if (! space.nil)
            context.flow.append(space);
        if (bos == null && (curSpan.get(Attn.$keep_together_within_line) != Attr.auto || finished.get(Attn.$keep_with_next_within_line) != Attr.auto))
            tokenizer.state = -1;

        DebugLogger.logger().debug("Tokenizer", "after end of span tokenizer.state=" + tokenizer.state);

    }

    private void startExpt(Item.Exception e) {
        // The break flag is settled before the switch. Because tokenizer.state is reset and bos is
        // cleared before the save, endExpt restores tokenizer.state to 0 and bos to null; only bow
        // carries a saved value.
        bos((short)(tokenizer.state >= 1 ? 1 : 0));
        tokenizer.state = 0;
        inlinecontexts.push(new InlineContext((short)tokenizer.state, bos, bow));
        exceptions.push(e);
        // A context with fresh stacks makes curBlock and curSpan the defaults inside the
        // exception, so its blocks do not see the enclosing ones.
        pushContext(new Context(e.flow));
    }

    /**
     * The context is popped before the exception item is appended, so the item lands in the
     * enclosing flow where the element closed, while its content stays in e.flow.
     */
    private void endExpt() {
        popContext();
        context.flow.append((Item)exceptions.pop());
        InlineContext ic = (InlineContext)inlinecontexts.pop();
        tokenizer.state = ic.tokenizerState;
        bos = ic.bos;
        bow = ic.bow;
    }

    /**
     * Splits a rowgroup block across two flows sharing the current stacks: startBlock writes its
     * opening items into flow_prolog, and after the pop the epilog context stays current, so
     * endRowgroup's endBlock writes the closing items into flow_epilog before popping it. Both
     * flows go to the table's TableContext.
     */
    private void startRowgroup(short part, AttList attlist) {
        Flow flow_prolog = new Flow();
        Flow flow_epilog = new Flow();
        contexts
            .push(new Context(flow_epilog, context.blocks, context.spans))
            .push(context = new Context(flow_prolog, context.blocks, context.spans));
        startBlock(new Item.Block(attlist, session));
        popContext();
        table.context.startRowgroup(
            part,
            attlist,
            flow_prolog,
            flow_epilog
        );
    }

    private void endRowgroup(short part) {
        endBlock();
        popContext();
        table.context.endRowgroup(part);
    }

    /**
     * With FEND, an end bar is appended for each bar in session.cbStack and paired with it; with
     * FSTART, a new start is appended for each and cbStack is replaced by the new starts, so later
     * ends pair with them. E.g. with bars A and B open at a footnote, FEND closes both in the
     * outer flow and FSTART reopens them inside the footnote flow.
     */
    private void fakeChangeBars(Item.ChangeBar.Type type, String reason) {
        Stack fstack = new Stack();
        for (Enumeration e = session.cbStack.elements(); e.hasMoreElements();) {
            Item.ChangeBar start = (Item.ChangeBar)e.nextElement();
            Item.ChangeBar newBar = new Item.ChangeBar(start.attlist,session.nextno(),type);
            context.flow.append(newBar);
            if (type == Item.ChangeBar.FSTART) {
                fstack.snoc(newBar);
            }
            else {
                start.pair = newBar;
                newBar.pair = start;
            }
            DebugLogger.logger().debug("ChangeBars", reason + ": adding fake change-bar element type=" + type + " class=" + newBar.cbclass + " changeBar: " + newBar);
        }
        if (type == Item.ChangeBar.FSTART)
            session.cbStack.clear().append(fstack);
    }

    /**
     * Both flushes drain their queue in insertion order into vacuumFlow; callers flush ends before
     * switching vacuumFlow and starts after, so ends close in the earlier flow and starts open in
     * the later one.
     */
    private void flushEndChangeBars() {
        while (vacuumEndBars.isPair()) {
            Item.ChangeBar end = (Item.ChangeBar)vacuumEndBars.shift();
            DebugLogger.logger().debug("ChangeBars", "flushing table end change bar: " + end);
            vacuumFlow.append(end);
        }
    }

    private void flushStartChangeBars() {
        while (vacuumStartBars.isPair()) {
            Item.ChangeBar start =(Item.ChangeBar)vacuumStartBars.shift();
            DebugLogger.logger().debug("ChangeBars", "flushing table start change bar: " + start);
            vacuumFlow.append(start);
        }
    }

    /**
     * Counts the element under the current id and key, dispatches on the element number, then
     * opens an id or key scope if the attributes still carry $id or $key. Because that check
     * follows the switch, the Id or Key item lands in the flow the element made current.
     */
    public void startElement(short eid, AttList attlist) throws com.ixrivia.xep.pre.CompilerException {

        id.desc_count++;
        key.desc_count++;

        switch (eid) {
        case 0:
            pcdata(attlist);
            break;
        // These elements emit no items; they still count toward desc_count and can open an id or
        // key scope.
        case 17:
        case 18:
        case 19:
        case 46:
        case 49:
            break;
        case 20:
            startBlock(new Item.Block(attlist, session));
            break;
        // Open change bars are closed before startBlock moves an absolute frame into its own flow
        // and reopened inside it.
        case 21: {
            boolean absolute = attlist.get(Attn.$absolute_position) != Attr.auto;
            if (absolute) fakeChangeBars(Item.ChangeBar.FEND, "before start of absolute or fixed container");
            startBlock(new Item.Frame(attlist, session));
            if (absolute) fakeChangeBars(Item.ChangeBar.FSTART, "after start of absolute or fixed container");
            break;
        }
        case 22:
        case 27:
            startSpan(new Item.Span(attlist, session));
            break;
        // Content is diverted into a new Flow that shares the open blocks and spans; the matching
        // end pops it.
        case 23:
        case 26:
            pushContext(new Context(new Flow(), context.blocks, context.spans));
            break;
        // The leader sits in its own span as a break candidate, and its content is diverted into a
        // separate flow until the end element, which also resets tokenizer.state, closes the span
        // and sets bow.
        case 29: {
            Item.Leader ldr = new Item.Leader(attlist, session);
            startSpan(ldr.span = new Item.Span(attlist, session));
            setPhraseBreak(ldr);
            pushContext(new Context(new Flow(), context.blocks, context.spans));
            break;
        }
        case 28:
            startSpan(new Item.Span(attlist, session));
            break;
        // Without $float this is a frame with no attributes; with one, it opens an Item.Float
        // exception and the frame inside carries only the float value, with change bars split
        // around the boundary.
        case 45: {
            Attr dir = attlist.get(Attn.$float);
            if (dir != Attr.none) fakeChangeBars(Item.ChangeBar.FEND, "before start of float");
            AttList ba = new AttList();
            if (attlist.get(Attn.$float) != Attr.none) {
                startExpt(new Item.Float(attlist));
                ba.put(Attn.$float,attlist.get(Attn.$float));
            }
            startBlock(new Item.Frame(ba, session));
            if (dir != Attr.none) fakeChangeBars(Item.ChangeBar.FSTART, "after start of float");
            break;
        }
        // Change bars are closed in the outer flow, the Item.Footnote exception and its block are
        // opened, and the bars reopen inside.
        case 47:
            fakeChangeBars(Item.ChangeBar.FEND, "before start of footnote");
            startExpt(new Item.Footnote(attlist));
            startBlock(new Item.Block(attlist, session));
            fakeChangeBars(Item.ChangeBar.FSTART, "after start of footnote");
            break;
        case 48:
            startSpan(new Item.Anchor(attlist, session));
            break;
        // With $src this becomes an Item.Image, otherwise a zero-length leader; either way it sits
        // alone in a span, is offered as a break candidate, and tokenizer.state is reset to 0
        // before the span closes.
        case 25: {
            Item.Span span = new Item.Span(attlist, session);
            Item spot;
            if (attlist.get(Attn.$src) != Attr.none) {
                spot = new Item.Image(attlist, session);
                ((Item.Image)spot).span = span;
            }
            else {
                AttList leaderAttrs = (AttList)attlist.clone();
                leaderAttrs.put(Attn.$leader_length_minimum, Attr.newLength(0));
                leaderAttrs.put(Attn.$leader_length_optimum, Attr.newLength(0));
                leaderAttrs.put(Attn.$leader_length_maximum, Attr.newLength(0));
                spot = new Item.Leader(leaderAttrs, session);
                ((Item.Leader)spot).span = span;
            }
            startSpan(span);
            setPhraseBreak(spot);
            tokenizer.state = 0;
            endSpan();
            break;
        }
        // Markers attach to whichever of curBlock and curSpan has the larger number (bno against
        // sno), creating the table on first use; the content goes into a new flow stored under the
        // marker class name, in a context with empty stacks.
        case 50: {
            Flow flow = new Flow();
            Hashtable markers;
            if (curBlock.bno.intValue() > curSpan.sno.intValue()) {
                if (curBlock.markers != null) markers = curBlock.markers;
                else curBlock.markers = markers = new Hashtable();
            }
            else {
                if (curSpan.markers != null) markers = curSpan.markers;
                else curSpan.markers = markers = new Hashtable();
            }
            Hashtable markerTable = markers;
            Attr name = attlist.get(Attn.$marker_class_name);
            markerTable.put(name, flow);
            pushContext(new Context(flow));
            break;
        }
        // Stored in the current block's proplist under the element number; no items are emitted.
        case 24:
            curBlock.proplist.put(eid, attlist);
            break;
        case 109:
            curBlock.proplist.put(eid, attlist);
            break;
        // Adds a term to the Item.PageKey from exceptions.car(); the cast throws
        // ClassCastException unless that item is a page key, as opened by element 108.
        case 110:
            ((Item.PageKey)exceptions.car()).terms.snoc(new Item.PageKey.Term(attlist, session));
            break;
        case 108:
            startExpt(new Item.PageKey(attlist));
            break;
        // The Key item gets a copy of the attributes; $key is then removed from the original so
        // the check after the switch does not also open a key scope.
        case 111: {
            Item.Key keyItem = new Item.Key((Attributed)attlist.clone(), session);
            context.flow.append(keyItem);
            attlist.remove(Attn.$key);
            break;
        }
        case 112:
            context.flow.append(new Item.Endk(attlist, attlist.get(Attn.$ref_id)));
            break;
        // Page id items are break candidates; tokenizer.state is reset to 0 afterwards.
        case 31:
            setPhraseBreak(new Item.PageId(attlist, session));
            tokenizer.state = 0;
            break;
        case 201:
            setPhraseBreak(new Item.PageLid(attlist, session));
            tokenizer.state = 0;
            break;
        case 30:
            startExpt(new Item.PageNumber(attlist));
            break;
        case 107:
            context.flow.append(new Item.Pinpoint(attlist));
            break;
        case 51:
            startExpt(new Item.Remark(attlist));
            break;
        case 32: {
            startBlock(new Item.Block(attlist, session));
            Attr caption_side = curBlock.get(Attn.$caption_side);
            // Caption side is read from the block just opened; after or end pushes a flow that
            // collects such captions until the block closes.
            if (caption_side == Attr.newWord("after") || caption_side == Attr.newWord("end"))
                captions.push(new Flow());
            break;
        }
        // caption_side comes from the enclosing block opened by element 32. Other captions are
        // kept with what follows; after or end captions go into the collected flow, with change
        // bars split around them, and are kept with what precedes.
        case 33: {
            Attr caption_side = curBlock.get(Attn.$caption_side);
            if (caption_side != Attr.newWord("after") && caption_side != Attr.newWord("end")) {
                attlist.put(Attn.$keep_with_next_within_column, Attr.always);
            }
            else {
                fakeChangeBars(Item.ChangeBar.FEND, "before start of table-caption");
                Flow flow = (Flow)captions.peek();
                pushContext(new Context(flow, context.blocks, context.spans));
                attlist.put(Attn.$keep_with_previous_within_column, Attr.always);
                fakeChangeBars(Item.ChangeBar.FSTART, "after start of table-caption");
            }
            startBlock(new Item.Frame(attlist, session));
            break;
        }
        // Vacuum mode starts and the current flow is recorded, so end bars met before the first
        // cell go into the flow that holds the table.
        case 34:
            vacuumMode = true;
            vacuumFlow = context.flow;
            startBlock(table = new Item.Table(attlist, new TableContext(attlist, session)));
            tables.push(table);
            break;
        case 35:
            table.context.column(attlist);
            break;
        // Besides being handed over as part 0, this rowgroup is kept together and kept with what
        // follows.
        case 36:
            attlist.put(Attn.$keep_together_within_column, Attr.always);
            attlist.put(Attn.$keep_with_next_within_column, Attr.always);
            startRowgroup((short)0, attlist);
            break;
        case 37:
            startRowgroup((short)2, attlist);
            break;
        case 38:
            startRowgroup((short)1, attlist);
            break;
        case 39:
            table.context.startRow(attlist);
            break;
        // An outer frame takes only writing mode and intrusion displacement from the table; the
        // inner frame takes the cell's attributes, with before and after margins each half the
        // table's block-progression border separation, e.g. 6pt gives 3pt each, and zero start and
        // end margins.
        case 40: {
            Flow flow_prolog = new Flow();
            Flow flow_epilog = new Flow();
            Flow flow_body = new Flow();
            AttList aouter = new AttList();
            AttList ainner = (AttList)attlist.clone();
            aouter.put(Attn.$writing_mode, table.get(Attn.$writing_mode));
            aouter.put(Attn.$intrusion_displace, table.get(Attn.$intrusion_displace));
            Attr arow_gap = Attr.newLength(table.get(Attn.$border_separation_block_progression_direction).length() / 2);
            ainner.put(Attn.$margin_before, arow_gap);
            ainner.put(Attn.$margin_after, arow_gap);
            ainner.put(Attn.$margin_start, Attr.zerolength);
            ainner.put(Attn.$margin_end, Attr.zerolength);
            ainner.remove(Attn.$keep_together_within_column);
            ainner.remove(Attn.$keep_together_within_page);
            // The pushed context later serves as the epilog context, but its flow is first
            // switched to flow_prolog so the outer and inner frames' opening items go there;
            // switching it to flow_epilog lets endInner and endOuter write their closing items
            // into the epilog.
            pushContext(new Context(flow_epilog, context.blocks, context.spans));
            Item.Frame outer;
            context.flow = flow_prolog;
            startOuter(outer = new Item.Frame(aouter, session));
            Item.Frame inner;
            // For a rotated cell, arot splits the rotation attributes off before the inner frame
            // is built, and the rotated frame opens inside the body flow.
            if (rotated(attlist)) {
                AttList arot = new AttList();
                arot(ainner, arot);
                startInner(inner = new Item.Frame(ainner, session));
                context.flow = flow_epilog;
                pushContext(new Context(flow_body, context.blocks, context.spans));
                startRotated(arot);
            }
            else {
                startInner(inner = new Item.Frame(ainner, session));
                context.flow = flow_epilog;
                pushContext(new Context(flow_body, context.blocks, context.spans));
            }
            inner.collapse = false;
            table.context.startCell(
                attlist,
                outer,
                inner,
                flow_prolog,
                flow_body,
                flow_epilog
            );
            // release held-back change bars into the cell body
            flushEndChangeBars();
            // End bars go to the previous vacuumFlow (the flow around the table or the previous
            // cell's body), then start bars are released into this cell's body.
            vacuumFlow = flow_body;
            vacuumMode = false;
            flushStartChangeBars();
            break;
        }
        case 41:
            vacuumMode = true;
            vacuumFlow = context.flow;
            startBlock(this.list = new Item.ListBlock(attlist, new ListContext(attlist, session)));
            lists.push(this.list);
            break;
        // Two contexts share the current stacks; the prolog context stays current, so the list
        // item's opening items and any content outside its cells go to flow_prolog, while the end
        // element pops to the epilog context before closing the block.
        case 42: {
            Flow flow_prolog = new Flow();
            Flow flow_epilog = new Flow();
            contexts
                .push(new Context(flow_epilog, context.blocks, context.spans))
                .push(context = new Context(flow_prolog, context.blocks, context.spans));
            startBlock(new Item.ListItem(attlist, session));
            this.list.context.startRow(
                attlist,
                flow_prolog,
                flow_epilog
            );
            break;
        }
        // Each cell gets its own flow and a block inside it; held-back bars are flushed as for
        // table cells.
        case 43:
        case 44: {
            Flow flow = new Flow();
            pushContext(new Context(flow, context.blocks, context.spans));
            this.list.context.startCell(
                attlist,
                flow
            );
            startBlock(new Item.Block(attlist, session));
            flushEndChangeBars();
            vacuumFlow = flow;
            vacuumMode = false;
            flushStartChangeBars();
            break;
        }
        // Every new start is tracked in session.cbStack; in vacuum mode it is queued instead of
        // appended.
        case 202: {
            Item.ChangeBar start = new Item.ChangeBar(attlist, session.nextno(), Item.ChangeBar.START);
            session.cbStack.push(start);
            DebugLogger.logger().debug("ChangeBars", "adding change-bar-begin item (is vacuum: " + vacuumMode + "): " + start);
            if (vacuumMode) startVacuumBar(start); else
                context.flow.append(start);
            break;
        }
        // Ends the first bar in cbStack enumeration order whose class matches, pairing the two; a
        // stray or unmatched end only produces a warning. The matched start leaves cbStack whether
        // its end was appended or queued.
        case 203: {
            String cbclass = attlist.get(Attn.$change_bar_class).word();
            if (session.cbStack.isEmpty()) {
                session.warning("Stray change-bar-end element of class " + cbclass + " (ignored)");
                break;
            }
            Item.ChangeBar endedStart = null;
            for (Enumeration e = session.cbStack.elements(); e.hasMoreElements();) {
                endedStart = (Item.ChangeBar)e.nextElement();
                if (cbclass.equals(endedStart.cbclass)) {
                    Item.ChangeBar end = new Item.ChangeBar(endedStart.attlist, session.nextno(), Item.ChangeBar.END);
                    endedStart.pair = end;
                    end.pair = endedStart;
                    DebugLogger.logger().debug("ChangeBars", "adding change-bar-end item (is vacuum: " + vacuumMode + "): " + end);
                    if (vacuumMode) endVacuumBar(end); else
                        context.flow.append(end);
                    break;
                }
                else
                    endedStart = null;
            }
            if (endedStart != null) {
                List temp = session.cbStack.remove(endedStart);
                session.cbStack.clear().append(temp);
            }
            else
                session.warning("Mismatched change-bar-end element of class " + cbclass + " (ignored)");
            break;
        }
        // A frame spanning all columns with zero start and end indents; its end is a plain
        // endBlock.
        case 101:
            attlist.put(Attn.$span, Attr.all);
            attlist.put(Attn.$start_indent, Attr.zerolength);
            attlist.put(Attn.$end_indent, Attr.zerolength);
            startBlock(new Item.Frame(attlist, session));
            break;
        default:
            throw new com.ixrivia.xep.pre.CompilerException("Invalid element " + com.ixrivia.xep.pre.Elem.getName(eid));
        }
        if (attlist.containsKey(Attn.$id)) pushId(attlist);
        if (attlist.containsKey(Attn.$key)) pushKey(attlist);
    }

    /**
     * Closes an id scope before the switch and a key scope after it, so the Lid lands before the
     * element's closing items and the Endk after them. Each counter is decremented after its
     * check, undoing the increment made when the element started.
     */
    public void endElement(short eid) throws com.ixrivia.xep.pre.CompilerException {

        if (id.desc_count == 0) popId();
        switch (eid) {
        // Elements with no closing items.
        case 0:
        case 17:
        case 18:
        case 24:
        case 109:
        case 110:
        case 19:
        case 35:
        case 31:
        case 201:
        case 107:
        case 111:
        case 112:
        case 202:
        case 203:
        case 46:
        case 49:
            break;
        case 23:
        case 26:
            popContext();
            break;
        case 20:
            endBlock();
            break;
        case 22:
        case 27:
        case 48:
            endSpan();
            break;
        case 29:
            popContext();
            tokenizer.state = 0;
            endSpan();
            bow = true;
            break;
        // absolute_position survives the attribute stripping in startBlock, so it can be read back
        // from curBlock here.
        case 21: {
            boolean absolute = curBlock.get(Attn.$absolute_position) != Attr.auto;
            if (absolute) fakeChangeBars(Item.ChangeBar.FEND, "before end of absolute or fixed container");
            endBlock();
            if (absolute) fakeChangeBars(Item.ChangeBar.FSTART, "after end of absolute or fixed container");
            break;
        }
        // Change bars are closed inside the float flow before endBlock and reopened only after
        // endExpt has returned to the outer flow.
        case 45: {
            Attr dir = curBlock.get(Attn.$float);
            if (dir != Attr.none) fakeChangeBars(Item.ChangeBar.FEND, "before end of float");
            endBlock();
            if (dir != Attr.none) endExpt();
            if (dir != Attr.none) fakeChangeBars(Item.ChangeBar.FSTART, "after end of float");
            break;
        }
        case 47:
            fakeChangeBars(Item.ChangeBar.FEND, "before end of footnote");
            endBlock();
            endExpt();
            fakeChangeBars(Item.ChangeBar.FSTART, "after end of footnote");
            break;
        case 50:
            popContext();
            break;
        case 108:
            endExpt();
            break;
        case 28:
            endSpan();
            break;
        case 25:
            bow = true;
            break;
        case 30:
            endExpt();
            break;
        case 51:
            endExpt();
            break;
        // Vacuum mode resumes while vacuumFlow still names this cell's flow, so end bars met
        // before the next cell land in it.
        case 43:
        case 44:
            endBlock();
            popContext();
            this.list.context.endCell();
            vacuumMode = true;
            break;
        // The first pop leaves the prolog context, so endBlock writes the list item's closing
        // items into the epilog flow; the second pop returns to the enclosing flow.
        case 42:
            popContext();
            endBlock();
            popContext();
            this.list.context.endRow();
            break;
        // Queued end bars go to the last cell's flow, or to the flow around the list if it had no
        // cells, before the list is generated into the current flow and closed; queued starts then
        // go into the enclosing flow after it.
        case 41:
            flushEndChangeBars();
            this.list.context.gen(this.list, context.flow);
            lists.pop();
            this.list = lists.isEmpty() ? null : (Item.ListBlock)lists.peek();
            endBlock();
            vacuumMode = false;
            vacuumFlow = context.flow;
            flushStartChangeBars();
            break;
        // Captions collected for the after or end side are appended before the block closes, after
        // its other content.
        case 32: {
            Attr caption_side = curBlock.get(Attn.$caption_side);
            if (caption_side == Attr.newWord("after") || caption_side == Attr.newWord("end")) {
                Flow flow = (Flow)captions.pop();
                context.flow.append(flow);
            }
            endBlock();
            break;
        }
        // After endBlock, curBlock is the enclosing block again, so its caption side decides
        // whether a caption context must be popped.
        case 33: {
            endBlock();
            Attr caption_side = curBlock.get(Attn.$caption_side);
            if (caption_side != Attr.newWord("after") && caption_side != Attr.newWord("end"))
                break;
            fakeChangeBars(Item.ChangeBar.FEND, "before end of table-caption");
            popContext();
            fakeChangeBars(Item.ChangeBar.FSTART, "after end of table-caption");
            break;
        }
        case 39:
            table.context.endRow();
            break;
        // Unwinds the cell case of startElement in reverse: rotated frame, body context, inner
        // frame, outer frame, epilog context.
        case 40:
            if (((Item.Frame)curBlock).mode == 1)
                endRotated();
            popContext();
            endInner();
            endOuter();
            popContext();
            table.context.endCell();
            vacuumMode = true;
            break;
        case 36:
            endRowgroup((short)0);
            break;
        case 37:
            endRowgroup((short)2);
            break;
        case 38:
            endRowgroup((short)1);
            break;
        // As for lists: queued ends go to the last cell or the surrounding flow, the table is
        // generated and closed, and queued starts follow it in the enclosing flow.
        case 34:
            flushEndChangeBars();
            table.context.gen(table, context.flow);
            tables.pop();
            table = tables.isEmpty() ? null :(Item.Table)tables.peek();
            endBlock();
            vacuumMode = false;
            vacuumFlow = context.flow;
            flushStartChangeBars();
            break;
        case 101:
            endBlock();
            break;
        default:
            throw new com.ixrivia.xep.pre.CompilerException("Invalid element " + com.ixrivia.xep.pre.Elem.getName(eid));
        }
        id.desc_count--;
        if (key.desc_count == 0) popKey();
        key.desc_count--;
    }

}
