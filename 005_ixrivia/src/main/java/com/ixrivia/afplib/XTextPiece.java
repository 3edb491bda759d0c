/*
 * Splits a text run into consecutive pieces that each share one code page, and turns every piece
 * into a positioned text object that can write its bytes as AFP text. generate calls
 * separateTextToSubstrings, which scans from the first character and hands the remainder to the
 * recursive nextCodeSubString; each piece gets the page's current style for its code page. Only
 * the first piece keeps the origin, so later pieces continue from where the previous one ended.
 * writeToAFP converts the value through the style's code page with getByteArrayFromStr and rolls
 * the AFP output back if anything fails.
 */
package com.ixrivia.afplib;

import com.ixrivia.afpcommon.CodePage;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.xep.pre.Attr;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public class XTextPiece extends XYObject {
    public String value;

	public int width;

    private XFont style;

	public int letterSpacingDelta;

	public int wordSpacing;

	private ErrorHandler logger;

    private ConfigManager configManager;

	public XTextPiece(Point2D origin, String value, int width, XFont style, Attr.Color color, 
						int letterSpacingDelta, int wordSpacing, int fontOrientation, 
						ErrorHandler logger, ConfigManager configManager) {
		super(origin, color, fontOrientation);
		this.value = value;
		this.width = width;
		this.style = style;
		this.letterSpacingDelta = letterSpacingDelta;
		this.wordSpacing = wordSpacing;
		this.logger = logger;
        this.configManager = configManager;
	}

	/**
	 * Every piece shares the width, color, spacing and orientation given here; only the text, the
	 * font and whether the origin is kept differ from piece to piece.
	 */
	public static void generate(Point2D origin, String value, int width, XFont style, Attr.Color color, 
						int letterSpacingDelta, int wordSpacing, int fontOrientation, 
						ErrorHandler logger, ArrayList list, XPage page, ConfigManager configManager) {

		ArrayList pieces = separateTextToSubstrings(page, page.getAFP().utf8TextDecoder, value);
		for(Iterator it = pieces.iterator(); it.hasNext(); ) {
			TextPiece textPiece = (TextPiece)it.next();
			list.add(new XTextPiece(textPiece.isOriginNull() ? null : origin, textPiece.getTextPiece(), width, textPiece.getTextFont(),
								color, letterSpacingDelta, wordSpacing, fontOrientation, logger, configManager));
		}
	}

    /**
     * The text must not be empty, because charAt(0) is read first. The first piece is added with
     * isOriginNull false and every later one with true; a text with no code-page change yields a
     * single piece that keeps the origin.
     */
    public static ArrayList separateTextToSubstrings(XPage page, XTextDecoderSingleton decoder, String text) {
    	ArrayList pieceList = new ArrayList();
        String rest = null;
        String original = text;
        // The Latin code page built here is compared through equals with the decoder's result, to
        // detect the force-latin case below.
        CodePage cp = decoder.getCharsetByChar(text.charAt(0)), latinCodePage = new CodePage("T1V10500", "Cp500", 0, 0x7F, true);
        for (int i = 1; i < text.length(); i++) {
            if (!cp.equals(decoder.getCharsetByChar(text.charAt(i)))) {
                if (cp.equals(latinCodePage) && decoder.getCharsetByChar(text.charAt(i)).forceLatin) {
                    // a force-latin character after the Latin code page does not start a new piece,
                    // the piece goes on with the character's code page
                    cp = decoder.getCharsetByChar(text.charAt(i));
                    continue;
                }
                // A change was found: the prefix is added with the run's code page cp, and
                // nextCodeSubString splits the remainder, returning the final run for this method
                // to add.
                String before = text.substring(0,i);
                text = text.substring(i);

                XFont substringFont = page.getCurrentStyleWithCharset(cp);

				pieceList.add(new TextPiece(before, substringFont, false));

                rest = nextCodeSubString(page, text, pieceList, decoder);
                break;
            }
        }

        boolean isOriginNull = true;
        if (rest == null) {
            rest = text;
        }
        // rest equals the original only when no split happened, and then cp is kept as scanned. So
        // a Latin character followed by one force-latin character gives one piece in the
        // force-latin code page. Otherwise cp is taken from the last run's first character.
        if (original.equals(rest)) {
            isOriginNull = false;
        } else {
            cp = decoder.getCharsetByChar(rest.charAt(0));
        }

        XFont substringFont = page.getCurrentStyleWithCharset(cp);

        pieceList.add(new TextPiece(rest, substringFont, isOriginNull));

        return pieceList;
    }

    /**
     * Recursion depth grows by one for each code-page change. Every run found here gets
     * isOriginNull true, and the last run is returned without being added, so the caller adds it.
     * Unlike the first scan, no force-latin exception applies here.
     */
    private static String nextCodeSubString(XPage page, String text, ArrayList pieceList, XTextDecoderSingleton decoder) {
        CodePage cp = decoder.getCharsetByChar(text.charAt(0));
        for (int i = 1; i < text.length(); i++) {
            if (!cp.equals(decoder.getCharsetByChar(text.charAt(i)))) {
                String before = text.substring(0,i);
                String rest = text.substring(i);

                XFont substringFont = page.getCurrentStyleWithCharset(cp);

				pieceList.add(new TextPiece(before, substringFont, true));

                return nextCodeSubString(page, rest, pieceList, decoder);
            }
        }
        return text;
    }

    public String toString() {
        return "  at=("+String.valueOf(origin)+") \""+value+"\"" + " style = " + style.toString() + " color = " + color.toString();
    }

	/**
	 * Nothing is written for an empty byte array, for example when unrecognized characters are set
	 * to Ignore.
	 */
	public void writeToAFP(AFP afp) throws IOException {
        byte[] textArray = null;
		try {
            textArray = getByteArrayFromStr(value);
            if (textArray.length != 0) {
                afp.setTextStyle(style);
                afp.setColor(color);
                afp.setOrientation(this);
                // A null origin marks a piece after the first, so the text continues at the
                // current position.
                if (this.origin != null) {
                    afp.gotoXY(this.origin);
                }
                afp.setLetterSpacingDelta(this.letterSpacingDelta);
                afp.setWordSpacing(this.wordSpacing);
                afp.writePTOCACS("TRN", textArray.length + 2);
                afp.writeConvertedText(textArray);
            }
		} catch (Exception e) {
            // textArray is still null only when the conversion itself failed; otherwise one of the
            // AFP calls threw.
            if (textArray == null) {
                byte[] utf8array = value.getBytes("UTF-8");
                logger.error("XTextPiece: it is impossible convert to bytes " + value + "(" + fromByteArrayToHexString(utf8array) + "), codepage " + style.codePage.codepage + ", IBM codepage " + style.codePage.afpCodepage);
            } else {
                logger.warning("XTextPiece: could not render (bad co-ordinates?)");
            }
            // Undoes whatever part of this piece was already written to the AFP output.
            afp.rollback();
		}
	}

    private String fromByteArrayToHexString(byte[] array) {
        String dst = "";
        for (int i = 0; i < array.length; i++) {
            // Setting bit 0x100 forces three hex digits, so substring(1, 3) always yields two; for
            // example, byte 0x0A becomes 10a and then 0x0a;.
            dst += "0x" + (Integer.toHexString((array[i] & 0xFF) | 0x100)).substring(1, 3) + ";";
        }
        return dst;
    }

    protected byte[] getByteArrayFromStr(String str) {
        byte[] result = null;
        // For an unrecognized code page the text is replaced. Ignore gives an empty array, Blank
        // fills each position with byte 64, and any other setting fills each position with the
        // letter o.
        if (!style.codePage.isRecognize()) {
            String rep = configManager.getActionUnrecognizedChar();
            result = new byte[str.length()];
            if (rep.equals("Ignore")) {
               result = new byte[0];
            } else {
                int i = 0;
                byte fill = (byte)'o';
                if (rep.equals("Blank"))
                    fill = 64;
                for(; i < str.length(); i++) {
                    result[i] = fill;
                }
            }
        } else {
            result = new byte[str.length()];
    
            // With a lookup table, each character maps to exactly one byte through unicodeToAFP,
            // and the byte cast keeps only the low eight bits of the stored Integer.
            if (style.codePage.unicodeToAFP != null) {
                // one-byte code page
                for (int i = 0; i < str.length(); i++) {
                    char unicodeChar = str.charAt(i);
                    result[i] = (byte) ((Integer) style.codePage.unicodeToAFP.get(Integer.valueOf((int)unicodeChar))).intValue();
                }
            } else {
                result = getByteArrayFromStrDefault(style.codePage, str);
            }
        }
        return result;
    }

    /**
     * Encodes with the Java charset named by the code page and returns null when that charset is
     * not supported; writeToAFP then ends in its conversion-failure branch.
     */
    private byte[] getByteArrayFromStrDefault(CodePage afpCodePage, String str) {
        byte[] result = null;
        try {
            result = str.getBytes(afpCodePage.codepage);
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

	/**
	 * Carries one split result from separateTextToSubstrings to generate: its text, the font for
	 * its code page, and whether its origin should be dropped.
	 */
	public static class TextPiece {
		private String textPiece;
		private XFont textFont;
		private boolean isOriginNull;

		public TextPiece(String textPiece, XFont textFont, boolean isOriginNull) {
			this.textPiece = textPiece;
			this.textFont = textFont;
			this.isOriginNull = isOriginNull;
		}

		public String getTextPiece() {
			return textPiece;
		}

		public XFont getTextFont() {
			return textFont;
		}

		public boolean isOriginNull() {
			return isOriginNull;
		}	
	}
}
