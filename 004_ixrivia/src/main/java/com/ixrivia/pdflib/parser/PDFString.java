/*
 * Holds a string value and writes it into PDF output in one of three byte forms: each char cut to
 * its low 8 bits (write), UTF-16 big-endian after an FE FF marker (unicode_quote), or a
 * one-byte-per-char mapping table (pdfencoding_quote). Each form builds a byte array, passes it
 * through the output's encryptArray when encryption is on, and then hands it to the byte-escaping
 * quote overloads. Those prefix '(', ')' and '\' with a backslash and turn control bytes into
 * octal escapes. Only write adds the surrounding parentheses.
 */
package com.ixrivia.pdflib.parser;

import com.ixrivia.pdflib.PDFOutputStream;
import com.ixrivia.util.List;

import java.io.IOException;

/** This object mean: PDF string */
public class PDFString extends PDFElement  {

    String text;
    /**
     * Cached length of text, set by the constructor and by write; quote(out) loops over this
     * count, so it must match text.
     */
    int strlen;

    public PDFString(String s) {
	text = s;
	strlen = text.length();
    }

    String getString() {
	return text;
    }

    /**
     * Escapes text directly without encryption, casting each char to a byte first. Bytes 0x00–0x1F
     * become a backslash plus '0' added to the octal digits of bits 6–8, 3–5 and 0–2; for 0x0A
     * those digits are 0, 1 and 2. Java bytes are signed, so chars whose low byte is 0x80 or above
     * are negative, fail the first test and pass through unchanged.
     */
    public void quote(com.ixrivia.pdflib.PDFOutputStream out) { 
	for(int i=0;i < strlen;i++){
	    byte b= (byte)text.charAt(i);
	    if((b >= 0x00 && b < 0x20)) {
		out.print('\\');
		out.print('0'+((b>>6)&7));
		out.print('0'+((b>>3)&7));
		out.print('0'+(b&7));
	    } else if(b== '(' || b == ')' || b == '\\') {
		out.print('\\');
		out.print(b);
	    } else {
		out.print(b);
	    }
	}
    }

    /**
     * Applies the same escaping rule to one byte; the byte[] overload below runs it over each byte
     * and does nothing for null.
     */
    public void quote(com.ixrivia.pdflib.PDFOutputStream out,byte b) { 
	if((b >= 0x00 && b < 0x20)) {
	    out.print('\\');
	    out.print('0'+((b>>6)&7));
	    out.print('0'+((b>>3)&7));
	    out.print('0'+(b&7));
	} else if(b== '(' || b == ')' || b == '\\') {
	    out.print('\\');
	    out.print(b);
	} else {
	    out.print(b);
	}
    }

    public void quote(com.ixrivia.pdflib.PDFOutputStream out,byte [] b) { 
	if(b == null) return;
	for(int i=0;i < b.length;i++){
	    quote(out,b[i]);
        }
    }
    
    /**
     * "A" becomes FE FF 00 41: two bytes per char plus the two marker bytes. Each char is written
     * as one 16-bit unit, so characters outside the basic plane appear as their two surrogate
     * units.
     */
    public void unicode_quote(com.ixrivia.pdflib.PDFOutputStream out) {
	int strlen=text.length();
	byte [] b=new byte[strlen*2+2];

	b[0]=(byte)0xFE;
	b[1]=(byte)0xFF;
	for(int i=0;i < strlen;i++){
	   int u=(int)text.charAt(i);
	    b[i*2+2]=(byte)((u>>8)&0xFF);
	    b[i*2+3]=(byte)(u&0xFF);
        }
        // When encryption is enabled it covers the whole array, marker included, before any
        // escaping.
        quote(out,out.getUseEncryption() ? out.encryptArray(b) : b);
    }
    
    /**
     * Produces exactly one byte per char. Tab, line feed and carriage return are kept, and
     * no-break space becomes a space. Most accented Latin letters in 0x0100–0x017F fall back to
     * their unaccented ASCII letter, and a fixed set of other code points get specific single-byte
     * codes. As with unicode_quote, no surrounding parentheses are written.
     */
    public void pdfencoding_quote(com.ixrivia.pdflib.PDFOutputStream out) {
	byte [] b=new byte[strlen];
	for(int i=0;i < strlen;i++){
	   int u=(int)text.charAt(i);
	   switch(u){
	       case 0x0009:
	       case 0x000a:
	       case 0x000d:
	         b[i]=(byte)u;
	         break; 
	     case 0x00a0:
	         b[i]=0x20;
	         break; 
	     case 0x0100:
	     case 0x0102:
	     case 0x0104:
	         b[i]='A';
	         break; 
	     case 0x0101:
	     case 0x0103:
	     case 0x0105:
	         b[i]='a';
	         break; 
	     case 0x0106:
	     case 0x0108:
	     case 0x010A:
	     case 0x010C:
	         b[i]='C';
	         break; 
	     case 0x0107:
	     case 0x0109:
	     case 0x010B:
	     case 0x010D:
	         b[i]='c';
	         break; 
	     case 0x010E:
	         b[i]='D';
	         break; 
	     case 0x010F:
	     case 0x0111:
	         b[i]='d';
	         break; 
	     case 0x0110:
	         b[i]=(byte)0xD0;
	         break; 
	     case 0x0112:
	     case 0x0114:
	     case 0x0116:
	     case 0x0118:
	     case 0x011A:
	         b[i]='E';
	         break; 
	     case 0x0113:
	     case 0x0115:
	     case 0x0117:
	     case 0x0119:
	     case 0x011B:
	         b[i]='e';
	         break; 
	     case 0x011C:
	     case 0x011E:
	     case 0x0120:
	     case 0x0122:
	         b[i]='G';
	         break; 
	     case 0x011D:
	     case 0x011F:
	     case 0x0121:
	     case 0x0123:
	         b[i]='g';
	         break; 
	     case 0x0124:
	     case 0x0126:
	         b[i]='H';
	         break; 
	     case 0x0125:
	     case 0x0127:
	         b[i]='h';
	         break; 
	     case 0x0128:
	     case 0x012A:
	     case 0x012C:
	     case 0x012E:
	     case 0x0130:
	         b[i]='I';
	         break; 
	     case 0x0129:
	     case 0x012B:
	     case 0x012D:
	     case 0x012F:
	         b[i]='i';
	         break; 
	     case 0x0131:
	         b[i]=(byte)0x9a;
	         break; 
	     case 0x0132:
	     case 0x0134:
	         b[i]='J';
	         break; 
	     case 0x0133:
	     case 0x0135:
	         b[i]='j';
	         break; 
	     case 0x0136:
	         b[i]='K';
	         break; 
	     case 0x0137:
	     case 0x0138:
	         b[i]='k';
	         break; 
	     case 0x0139:
	     case 0x013B:
	     case 0x013D:
	     case 0x013F:
	         b[i]='L';
	         break; 
	     case 0x013A:
	     case 0x013C:
	     case 0x013E:
	     case 0x0140:
	         b[i]='l';
	         break; 
	     case 0x0141:
	         b[i]=(byte)0x95;
	         break; 
	     case 0x0142:
	         b[i]=(byte)0x9b;
	         break; 
	     case 0x0143:
	     case 0x0145:
	     case 0x0147:
	     case 0x014A:
	         b[i]='N';
	         break; 
	     case 0x0144:
	     case 0x0146:
	     case 0x0148:
	     case 0x0149:
	     case 0x014B:
	         b[i]='n';
	         break; 
	     case 0x014C:
	     case 0x014E:
	     case 0x0150:
	         b[i]='O';
	         break; 
	     case 0x014D:
	     case 0x014F:
	     case 0x0151:
	         b[i]='o';
	         break; 
	     case 0x0152:
	         b[i]=(byte)0x96;
	         break; 
	     case 0x0153:
	         b[i]=(byte)0x9c;
	         break; 
	     case 0x0154:
	     case 0x0156:
	     case 0x0158:
	         b[i]='R';
	         break; 
	     case 0x0155:
	     case 0x0157:
	     case 0x0159:
	         b[i]='r';
	         break; 
	     case 0x015A:
	     case 0x015C:
	     case 0x015E:
	         b[i]='S';
	         break; 
	     case 0x015B:
	     case 0x015D:
	     case 0x015F:
	     case 0x017F:
	         b[i]='s';
	         break; 
	     case 0x0160:
	         b[i]=(byte)0x97;
	         break; 
	     case 0x0161:
	         b[i]=(byte)0x9d;
	         break; 
	     case 0x0162:
	     case 0x0164:
	     case 0x0166:
	         b[i]='T';
	         break; 
	     case 0x0163:
	     case 0x0165:
	     case 0x0167:
	         b[i]='t';
	         break; 
	     case 0x0168:
	     case 0x016A:
	     case 0x016C:
	     case 0x016E:
	     case 0x0170:
	     case 0x0172:
	         b[i]='U';
	         break; 
	     case 0x0169:
	     case 0x016B:
	     case 0x016D:
	     case 0x016F:
	     case 0x0171:
	     case 0x0173:
	         b[i]='u';
	         break; 
	     case 0x0174:
	         b[i]='W';
	         break; 
	     case 0x0175:
	         b[i]='w';
	         break; 
	     case 0x0176:
	         b[i]='Y';
	         break; 
	     case 0x0177:
	         b[i]='y';
	         break; 
	     case 0x0178:
	         b[i]=(byte)0x98;
	         break; 
	     case 0x0179:
	     case 0x017B:
	         b[i]='Z';
	         break; 
	     case 0x017A:
	     case 0x017C:
	         b[i]='z';
	         break; 
	     case 0x017D:
	         b[i]=(byte)0x99;
	         break; 
	     case 0x017E:
	         b[i]=(byte)0x9e;
	         break; 
	     case 0x0192:
	         b[i]=(byte)0x86;
	         break; 
	         
	     case 0x02C6:
	         b[i]=(byte)0x1A;
	         break; 
	     case 0x02D9:
	         b[i]=(byte)0x1B;
	         break; 
	     case 0x02DA:
	         b[i]=(byte)0x1E;
	         break; 
	     case 0x02DB:
	         b[i]=(byte)0x1D;
	         break; 
	     case 0x02DC:
	         b[i]=(byte)0x1F;
	         break; 
	     case 0x02DD:
	         b[i]=(byte)0x1C;
	         break; 
	        
	     case 0x2013:
	         b[i]=(byte)0x85;
	         break; 
	     case 0x2014:
	         b[i]=(byte)0x84;
	         break; 
	     case 0x2018:
	         b[i]=(byte)0x8F;
	         break; 
	     case 0x2019:
	         b[i]=(byte)0x90;
	         break; 
	     case 0x201A:
	         b[i]=(byte)0x91;
	         break; 
	     case 0x201C:
	         b[i]=(byte)0x8D;
	         break; 
	     case 0x201D:
	         b[i]=(byte)0x8E;
	         break; 
	     case 0x201E:
	         b[i]=(byte)0x8C;
	         break; 
	     case 0x2020:
	         b[i]=(byte)0x81;
	         break; 
	     case 0x2021:
	         b[i]=(byte)0x82;
	         break; 
	     case 0x2022:
	         b[i]=(byte)0x80;
	         break; 
	     case 0x2026:
	         b[i]=(byte)0x83;
	         break; 
	     case 0x2030:
	         b[i]=(byte)0x8b;
	         break; 
	     case 0x2039:
	         b[i]=(byte)0x88;
	         break; 
	     case 0x203A:
	         b[i]=(byte)0x89;
	         break; 
	     case 0x2044:
	         b[i]=(byte)0x87;
	         break; 
	     case 0x20AC:  // Euro sign
	         b[i]=(byte)0xA0;
	         break; 
	     case 0x2122:
	         b[i]=(byte)0x92;
	         break; 
	     case 0x2212:
	         b[i]=(byte)0x8a;
	         break; 
	     case 0xFB01:
	         b[i]=(byte)0x93;
	         break; 
	     case 0xFB02:
	         b[i]=(byte)0x94;
	         break; 
	     // Code points 0x20–0x7F and 0xA1–0xFF are copied as they are, so 0xE9 stays 0xE9.
	     // Anything not listed above, including 0x80–0x9F and characters such as U+4E00, becomes
	     // 0x80.
	     default:
	         if(u >=0x20 && u < 0x80 || u >0xa0 && u <= 0xff){
	             b[i]=(byte)u;	     
	             break; 
	         }
	         b[i]=(byte)0x80;	     
	         break; 
	   }
   	    
        }
        quote(out,out.getUseEncryption() ? out.encryptArray(b) : b);
   }

    /**
     * Recomputes strlen from text, then keeps only the low 8 bits of each char, so U+0141 is
     * written as 0x41. The escaped bytes go between '(' and ')', which are written neither escaped
     * nor encrypted.
     */
    public void write(com.ixrivia.pdflib.PDFOutputStream out, PDFInstance ResourceLookup) throws IOException {
	strlen=text.length();
	byte [] b=new byte[strlen];
	for(int i=0;i < strlen;i++){
             b[i]=(byte)text.charAt(i);
        }
        out.write('(');
        quote(out,out.getUseEncryption() ? out.encryptArray(b) : b);
        out.write(')');
    }

    /**
     * A string refers to no indirect objects, so a fresh empty list is returned.
     */
    List getIndirectObjects() {
        return new List();
    }

    /**
     * Returns the raw text without quoting or escaping.
     */
    public String toString() {
	return text;
    }
}
