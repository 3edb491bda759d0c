package com.ixrivia.xep.cmp;

public class DumbHyphenator extends HyphenatorBase 
{
    public static synchronized void init()
    {
    }
    
    /**
     * Copies the word chars[jch..ich) into hychars with soft hyphens between letters; the
     * non-letter at ich is left for the caller.
     */
    protected void w_o_r_d()
    {
	// so now, jch .. ich is a word
	int start = jch;
        while(true){
	    hychars[ihy++] = chars[jch++];
	    if(jch == ich){
                return;
            }
            // soft hyphen only past the second letter and before the last two
            if(jch - start > 1 &&
                ich - jch > 1)
		hychars[ihy++] = '\u00ad';
        }
    }
    
    protected boolean isLetter()
    {
        return Character.isLetter(chars[ich]);
    }
}
