package com.ixrivia.hyphen;

/**
* Dumb hyphenator class. It basically hyphenates for you:)
* It breaks on every hyphen character and puts zero-width space (&#x200B;)
* at that position anyway.
*/
public class DumbHyphenator
implements Hyphenator
{
    public String hyphenate(String phrase, int remain_count, int push_count)
    {
        // Counts below 1 are raised to 1, so the first and last characters never get a break.
        if(remain_count < 1) remain_count = 1;
        if(push_count < 1) push_count = 1;
        if(phrase.length()<push_count+remain_count) return phrase;
        if(phrase.indexOf('-', remain_count) == -1 
           && phrase.indexOf('\u2010', remain_count) == -1)
        {
            return phrase;
        }
        StringBuffer sb = new StringBuffer(phrase.length());
        for(int i=0, push_limit=phrase.length()-push_count; i<phrase.length(); ++i)
        {
            char c = phrase.charAt(i);
            sb.append(c);
            // Breaks go only after hyphens strictly inside (remain_count, length-push_count). For
            // "ab-cd" with both counts 1, index 2 lies in (1, 4) and gets U+200B.
            if (i>remain_count && i<push_limit && (c=='-' || c=='\u2010'))
            {
                sb.append('\u200B');
            }
        }
        return sb.toString();
    }
}
