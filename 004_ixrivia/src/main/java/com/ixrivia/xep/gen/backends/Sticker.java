/*
 * Holds fixed static width, height, colour and title values, and prepares text by substituting the
 * $VERSION token and converting line feeds to carriage returns.
 */
package com.ixrivia.xep.gen.backends;

class Sticker{

   static float    width = 400f
                  ,height = 250f
                  ;
   static float[] color = { 1f, 1f, 0.5f };
   static String  title = "About this document";
      
	static String makeText(String text) {
		text = replace(text, "$VERSION", "4.12 build 20080425");
		return text.replace('\n','\r');
	}
	private final static String replace(   String text
													 , String token
													 , String subst
													 )
	{
		/* Replaces every occurrence of token with subst; the search
		   resumes after the inserted text. */
		int i = text.indexOf(token);
		while (i != -1) {
			text = new StringBuffer().append(text.substring(0,i))
								 .append(subst)
								 .append(text.substring(i+token.length()))
								 .toString();
			// Skipping past subst keeps a replacement that itself contains the token from being
			// matched again, which would otherwise loop forever.
			i = text.indexOf(token, i + subst.length());
		}
		return text;
	}
	
}
