/*
 * Measures how wide a line becomes as phrases of items are added, starting from the indents of the
 * open inline spans. A Phrase snapshots the span state of the shared TD. Sizing it walks its
 * words, adding widths, merged spaces and indent changes while pushing and popping spans on TD.
 * add then commits the phrase's totals to the counter, and restore puts the snapshot back into TD.
 * iaccu holds the pending inline space so that adjacent spaces merge rather than add up; restore
 * does not reset it.
 */
package com.ixrivia.xep.fmt;

import com.ixrivia.util.Applicator;
import com.ixrivia.util.List;
import com.ixrivia.util.Stack;
import com.ixrivia.xep.cmp.Flow;
import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.lib.DebugLogger;
import com.ixrivia.xep.lib.Util;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;

import java.util.Enumeration;

final class LineCounter implements Cloneable{
    static class Phrase implements Cloneable{
        private TD cur;
        private Flow flow;
        private Stack sstack;
        private Item.Span s;
        List words=new List();
        boolean empty=true;
        boolean hyphenated=false;
        int width;
        int max_width;
        Phrase(TD cur){
            this.cur=cur;
            flow=cur.flow;
            // Spans are cloned so that sizing, which changes TD's stack and current span, leaves
            // the snapshot intact. restore then installs these very objects, so any later sizing
            // changes them.
            sstack=(Stack)cur.sstack.map(new Stack(),new Applicator(){
                public Object f(Object x){return ((Item.Span)x).clone();}
            });
            s=(Item.Span)cur.s.clone();
        }
        void restore(){
            cur.flow=flow;
            cur.sstack=sstack;
            cur.s=s;
        }
        void size(List words, LineCounter counter){
            DebugLogger.logger().debug("LineCounter", "<size>");
            Item item=null;
            for(Enumeration e=words.elements();e.hasMoreElements();){
                item=(Item) e.nextElement();
                DebugLogger.logger().debug("LineCounter", item.toString());
                // A fresh accumulator stops later spaces from merging with spaces before this
                // item.
                if(item.breaksInlineSpace()) counter.iaccu=new Item.Space.Inline();
                if(item instanceof Item.Inline){
                    Item.Inline inline=(Item.Inline)item;
                    width+=inline.width;
                    // A span gets its dimensions relative to the enclosing span before it becomes
                    // current, and only its start_indent growth over that span adds width.
                    if(item instanceof Item.Span){
                        ((Item.Span)item).dimensions(cur.s,cur.width);
                        cur.sstack.push(cur.s);
                        Item.Span sprev=cur.s;
                        cur.s=(Item.Span)item;
                        if(Util.ne0(cur.s.start_indent)) counter.iaccu=new Item.Space.Inline();
                        int w=cur.s.start_indent-sprev.start_indent;
                        if(Util.ne0(w)) width+=w;
                    }
                }else if(item instanceof Item.Washer.Inline){
                    Item.Washer.Inline w=(Item.Washer.Inline)item;
                    width+=w.thickness;
                }else if(item instanceof Item.Space.Inline){
                    Item.Space.Inline space=(Item.Space.Inline)item;
                    DebugLogger.logger().debug("LineCounter",
                        "preparing to add inline space: " + space.toString() +
                        " space.optimum=" + space.optimum
                    );
                    if(Util.ne0(space.optimum)){
                        // merge returns only the part of this space not covered by the pending
                        // one, and only that part is added.
                        Item.Space.Inline left=(Item.Space.Inline)counter.iaccu.merge(space);
                        DebugLogger.logger().debug("LineCounter",
                            "inline space: left to add " + left.toString()
                        );
                        width+=left.optimum;
                    }
                }else if(item instanceof Item.Ends){
                    if(Util.ne0(cur.s.end_indent)) counter.iaccu=new Item.Space.Inline();
                    Item.Span sprev=cur.s;
                    cur.s=(Item.Span)cur.sstack.pop();
                    int w=sprev.end_indent-cur.s.end_indent;
                    if(Util.ne0(w)) width+=w;
                }
            }
            // Only the last word decides this; with an empty list, item stays null and hyphenated
            // is false.
            hyphenated=(item instanceof Item.Text)&&((Item.Text)item).isHyphenated();
            DebugLogger.logger().debug("LineCounter", "</size>");
        }
    }

    TD cur;
    boolean empty=true;
    boolean edge=true;
    boolean hyphenated=false;
    int width;
    int max_width;
    Item.Space.Inline iaccu = new Item.Space.Inline();

    LineCounter(TD cur, boolean first_line){
        this.cur=cur;
        width=0;
        max_width=cur.width;
        if(first_line) max_width-=cur.b.text_indent;
        prolog();
    }

    /**
     * The phrase starts from the counter's totals, so after sizing its width is the line width
     * through this phrase.
     */
    void size(Phrase p){
        p.width=width;
        p.max_width=max_width;
        p.size(p.words,this);
    }

    void add(Phrase p){
        // empty stays true only while every added phrase was empty, whereas hyphenated follows the
        // latest phrase.
        empty=empty&&p.empty;
        hyphenated=p.hyphenated;
        width=p.width;
        max_width=p.max_width;
    }

    void prolog(){
        DebugLogger.logger().debug("LineCounter", "<prolog>");
        if(!cur.sstack.isEmpty()){
            Enumeration spans=cur.sstack.reverse().elements();
            Item.Span span;
            int w;
            int prev_start_indent=0;
            // The reversed stack runs from the root outward. The root is skipped, and cur.s, which
            // is not on the stack, ends the loop.
            spans.nextElement(); //skip first span (i.e. root)
            do{
                span=spans.hasMoreElements()?(Item.Span)spans.nextElement():cur.s;
                w=span.start_indent-prev_start_indent;
                // Discarded start borders and padding are not repeated on a continued line, so
                // their widths come off the indent step. Example: indents 10 and 25, with 5 of
                // discarded padding on the inner span, add 10 + 10 = 20.
                if(span.get(Attn.$border_start_width_conditionality)==Attr.discard)
                    w-=span.get(Attn.$border_start_width_length).length();
                if(span.get(Attn.$padding_start_conditionality)==Attr.discard)
                    w-=span.get(Attn.$padding_start_length).length();
                if(Util.ne0(w)) width+=w;
                prev_start_indent=span.start_indent;
            }while(span!=cur.s);
        }
        DebugLogger.logger().debug("LineCounter", "</prolog>");
    }
}
