package com.ixrivia.hyphen;

import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;

import java.io.IOException;
import java.io.Reader;

/**
* Hyphenator driven by TeX hyphenation patterns (Liang's algorithm).
* It reads the groups <tt>\patterns{...}</tt> and <tt>\hyphenation{...}</tt>
* of a TeX pattern file; '%' starts a comment, other commands are passed over.
* Each run of letters in the phrase is hyphenated as a word: a soft hyphen
* (&#xAD;) goes where the patterns give an odd value. Breaks after hyphens
* are left to the Tokenizer, which has marked the text already.
*/
public class TeXHyphenator
implements Hyphenator
{
    /**
     * Maps a pattern's letters (with '.' for a word edge) to its values: one per gap between
     * letters, from before the first to after the last.
     */
    private final Hashtable patterns = new Hashtable();
    /**
     * Maps an exception word (lower case, without hyphens) to its break values.
     */
    private final Hashtable exceptions = new Hashtable();
    private int maxPatternLength = 0;

    /**
     * @param in the TeX pattern file
     * @param eh receives warnings about the file; may be null
     * @throws IOException if the file cannot be read or holds no patterns
     */
    public TeXHyphenator(Reader in, ErrorHandler eh)
    throws IOException
    {
        StringBuffer text = new StringBuffer();
        char[] buf = new char[8192];
        int len;
        boolean comment = false;
        while((len = in.read(buf)) != -1)
        {
            for(int i = 0; i < len; i++)
            {
                char c = buf[i];
                if(c == '\n' || c == '\r') comment = false;
                else if(c == '%') comment = true;
                if(!comment) text.append(c);
            }
        }
        int pos = 0;
        while((pos = text.indexOf("\\", pos)) != -1)
        {
            int end = pos + 1;
            while(end < text.length() && Character.isLetter(text.charAt(end))) end++;
            String command = text.substring(pos + 1, end);
            pos = end;
            if(!command.equals("patterns") && !command.equals("hyphenation")) continue;
            while(pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
            if(pos == text.length() || text.charAt(pos) != '{') continue;
            end = text.indexOf("}", pos);
            if(end == -1)
            {
                if(eh != null) eh.warning("Unterminated \\" + command + " group in hyphenation patterns");
                end = text.length();
            }
            String[] tokens = text.substring(pos + 1, end).trim().split("\\s+");
            for(int i = 0; i < tokens.length; i++)
            {
                if(tokens[i].length() == 0) continue;
                if(command.equals("patterns")) addPattern(tokens[i]);
                else addException(tokens[i]);
            }
            pos = end;
        }
        if(patterns.isEmpty())
        {
            throw new IOException("No \\patterns found in hyphenation file");
        }
    }

    /**
     * Stores a pattern such as "hen5at": letters "henat", values 0,0,0,5,0,0.
     */
    private void addPattern(String pattern)
    {
        StringBuffer letters = new StringBuffer();
        int[] values = new int[pattern.length() + 1];
        for(int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            if(c >= '0' && c <= '9') values[letters.length()] = c - '0';
            else letters.append(Character.toLowerCase(c));
        }
        int[] v = new int[letters.length() + 1];
        System.arraycopy(values, 0, v, 0, v.length);
        patterns.put(letters.toString(), v);
        if(letters.length() > maxPatternLength) maxPatternLength = letters.length();
    }

    /**
     * Stores an exception such as "ta-ble": word "table", a break after the second letter.
     */
    private void addException(String word)
    {
        StringBuffer letters = new StringBuffer();
        int[] values = new int[word.length() + 1];
        for(int i = 0; i < word.length(); i++)
        {
            char c = word.charAt(i);
            if(c == '-') values[letters.length()] = 1;
            else letters.append(Character.toLowerCase(c));
        }
        int[] v = new int[letters.length() + 1];
        System.arraycopy(values, 0, v, 0, v.length);
        exceptions.put(letters.toString(), v);
    }

    /**
     * Returns the break values of a word: entry i is odd when the word may break before its
     * letter i.
     */
    private int[] getValues(String word)
    {
        int[] v = (int[]) exceptions.get(word);
        if(v != null) return v;
        String w = "." + word + ".";
        int[] values = new int[w.length() + 1];
        for(int i = 0; i < w.length(); i++)
        {
            for(int j = i + 1; j <= w.length() && j - i <= maxPatternLength; j++)
            {
                int[] p = (int[]) patterns.get(w.substring(i, j));
                if(p == null) continue;
                for(int k = 0; k < p.length; k++)
                {
                    if(p[k] > values[i + k]) values[i + k] = p[k];
                }
            }
        }
        v = new int[word.length() + 1];
        // values[k + 1] lies before letter k of the word, since w starts with '.'
        for(int k = 0; k <= word.length(); k++) v[k] = values[k + 1];
        return v;
    }

    public String hyphenate(String phrase, int remainCount, int pushCount)
    {
        if(remainCount < 1) remainCount = 1;
        if(pushCount < 1) pushCount = 1;
        StringBuffer sb = new StringBuffer(phrase.length() + 8);
        int length = phrase.length();
        for(int i = 0; i < length; )
        {
            char c = phrase.charAt(i);
            if(!Character.isLetter(c))
            {
                sb.append(c);
                i++;
                continue;
            }
            int end = i;
            while(end < length && Character.isLetter(phrase.charAt(end))) end++;
            String word = phrase.substring(i, end);
            StringBuffer lower = new StringBuffer(word.length());
            for(int k = 0; k < word.length(); k++) lower.append(Character.toLowerCase(word.charAt(k)));
            int[] values = getValues(lower.toString());
            for(int k = 0; k < word.length(); k++)
            {
                if(k >= remainCount && word.length() - k >= pushCount && values[k] % 2 == 1)
                {
                    sb.append('\u00AD');
                }
                sb.append(word.charAt(k));
            }
            i = end;
        }
        return sb.toString();
    }
}
