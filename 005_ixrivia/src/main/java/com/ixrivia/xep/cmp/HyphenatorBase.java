/*
 * Scans a string for runs of letters and copies everything else to an output buffer, adding a
 * zero-width space after each hyphen. Each run is handed to the subclass's w_o_r_d, which writes
 * the word and any break marks into hychars. The subclass's isLetter classifies chars[ich], and
 * hyphenate keeps the shared cursors jch, ich and ihy in fields, so its callbacks only run during
 * one synchronized call.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attributed;

public abstract class HyphenatorBase implements Hyphenator
{
    protected Attributed attributed;
    /**
     * chars holds the input followed by a 0 sentinel; hychars receives the output.
     */
    protected char[] chars;
    protected char[] hychars;
    int remain_count;
    int push_count;

    protected abstract void w_o_r_d();
    protected abstract boolean isLetter();
    
    /**
     * jch marks the start of the current word, ich is the scan position and ihy is the length of
     * the output so far.
     */
    protected int jch;
    protected int ich;
    protected int ihy;
    
    public synchronized String hyphenate(Attributed attributed, String s)
    {
        this.attributed = attributed;
	remain_count = attributed.get(Attn.$hyphenation_remain_character_count).count();
	// Both counts are clamped to at least 1 so that subclasses reading them get positive values.
	if(remain_count < 1) remain_count = 1;
	push_count = attributed.get(Attn.$hyphenation_push_character_count).count();
	if(push_count < 1) push_count = 1;

        // Strings of length 0 or 1 are returned unchanged.
        if(s.length() > 1)
        {
            chars = new char[s.length() + 1];
            chars[chars.length - 1] = 0;
            s.getChars(0, s.length(), chars, 0);
            // This leaves room for every character plus one insertion after each: a 5-character
            // string gives 6 slots in chars and 11 in hychars.
            hychars = new char[chars.length * 2 - 1];
            ich = 0;
            ihy = 0;
            boolean word = false;
            for(;;)
            {
                if(!word)
                {
                    if(isLetter())
                    {
                        jch = ich;
                        word = true;
                    }
                    else
                    {
                        // The sentinel ends the scan, so isLetter must return false for character
                        // 0.
                        if(chars[ich] == 0)
                            return new String(hychars, 0, ihy);
                        hychars[ihy++] = chars[ich];
			// A zero-width space after a hyphen allows a line break there.
			if(chars[ich] == '-' || chars[ich] == '\u2010') // ZWSP for hyphens.
			    hychars[ihy++] = '\u200B';

                    }
                    ich += 1;
                }
                else if(isLetter())
                    ich += 1;
                else
                {
                    word = false;
                    // w_o_r_d must copy chars jch up to ich and leave ich unchanged, so the next
                    // pass copies the character that ended the word.
                    w_o_r_d();
                }
            }
        }
        else
            return s;
    }
}
