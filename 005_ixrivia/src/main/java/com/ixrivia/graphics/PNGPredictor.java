package com.ixrivia.graphics;

/**
 * This abstract class defines interface for different PNG filters.
 * There are five different PNG filters:<ul>
 * <li><code>NONE</code> - does not contain algorithms</li>
 * <li><code>SUB</code> - uses predictor <code>(a)</code>, left pixel</li>
 * <li><code>UP</code> - uses predictor <code>(b)</code>, upper pixel</li>
 * <li><code>AVERAGE</code> - uses predictor <code>(a + b) /2</code></li>
 * <li><code>PAETH</code> - uses predictor <code>Paeth (a + b - c)</code>,
 *     that uses <code>a</code> - first left pixel,
 *     <code>b</code> - upper pixel, <code>c</code> -
 *     The pixel that is to the left of the upper pixel</li>
 * </ul>
 * This abstract class works like:<pre>
 * PNGPredictor p = PNGPredictor.getPredictor(filterType);
 * byte decoded = p.decode(bAdd, bOld, b, bUp, bpp);
 * </pre>
 *
 */
public abstract class PNGPredictor {

    /* Set of values for predictor types */

    /** No predictor algorithm. */
    private static final int PNG_FILTER_NONE    = 0;

    /** <code>(a)</code> pixel predictor. */
    private static final int PNG_FILTER_SUB     = 1;

    /** <code>(b)</code> pixel predictor. */
    private static final int PNG_FILTER_UP      = 2;

    /** <code>(a+b)/2</code> pixel predictor. */
    private static final int PNG_FILTER_AVERAGE = 3;

    /** <code>Paeth(a+b-c)</code> pixel predictor. */
    private static final int PNG_FILTER_PAETH   = 4;

    /* Static predictors */

    // Null predictor
    private static PNGPredictor predictor_NONE = new NonePredictor();

    // SUB predictor
    private static PNGPredictor predictor_SUB = new SubPredictor();

    // UP predictor
    private static PNGPredictor predictor_UP = new UpPredictor();

    // AVERAGE predictor
    private static PNGPredictor predictor_AVERAGE = new AveragePredictor();

    // PAETH predictor
    private static PNGPredictor predictor_PAETH = new PaethPredictor();


    /**
     * Package-private, so only classes in this package can extend PNGPredictor.
     */
    PNGPredictor() {
    }

    /**
     * Decode one byte with specified PNG predictor.
     *
     * @param bAdd      the filtered byte
     * @param bOld      the byte position in the scan line
     * @param b         the previous (upper) scan line
     * @param bUp       the scan line being decoded
     * @param bpp       number of bytes per pixel
     * @return decoded byte
     */
    public abstract byte decode (int bAdd, int bOld, byte b [], byte bUp [], int bpp);



    /**
     * Return PNG predictor by specified constant.
     */
    public static PNGPredictor getPredictor ( int id ) throws ImageFormatException {
        // Ids 0 to 4 are the PNG filter-type byte that starts each scan line; any other value,
        // including a negative or corrupt one, throws. The returned instances hold no fields, so
        // one shared object per type is reused for every call.
        switch ( id ) {
        case PNG_FILTER_NONE    : return predictor_NONE;
        case PNG_FILTER_SUB     : return predictor_SUB;
        case PNG_FILTER_UP      : return predictor_UP;
        case PNG_FILTER_AVERAGE : return predictor_AVERAGE;
        case PNG_FILTER_PAETH   : return predictor_PAETH;
        default: throw new ImageFormatException (
                "Incorrect value for PNGPredictor filter type (" + id + ")" );
        }
    }

    /**
     * <b>PAETH</b> PNGPredictor.
     */
    public static class PaethPredictor extends PNGPredictor  {

        /**
         * Default constructor.
         */
        public PaethPredictor() {
        }

        int pred ( int a, int b, int c ) {
    
            // Example: a=10, b=20, c=5 gives d=25 and distances 15, 5 and 20, so b is chosen.
            int d = a + b - c;  // initial estimate
            
            int dA = Math.abs ( d - a );  // distances from initial estimate
            int dB = Math.abs ( d - b );
            int dC = Math.abs ( d - c );
    
            // return nearest of a,b,c,
            // breaking ties in order a,b,c.
            if ( dA <= dB && dA <= dC ) {
                return a;
            } else if ( dB <= dC ) {
                return b;
            } else {
                return c;
            }
        }

        /**
         * Decode byte with <b>PAETH</b> algorithm.
         */
        public byte decode ( int bAdd, int bOld, byte[] b, byte[] bUp, int bpp ) {
            // Left and upper-left are 0 for the first bpp bytes, which have no pixel to their
            // left. bUp[bOld - bpp] must already hold the decoded value, so bytes are decoded left
            // to right and written back into bUp. Masking with 0xff treats bytes as 0..255;
            // without it, bytes above 127 would be negative and skew the estimate.
            int prevByte = ( bOld < bpp ) ? 0 : bUp [bOld - bpp] & 0xff;
            int upByte = b [bOld] & 0xff;
            int upPrevByte = ( bOld < bpp ) ? 0 : b [bOld - bpp] & 0xff;
            // The cast keeps the sum modulo 256; for example, 200 + 100 = 300 becomes 44.
            return (byte)( ( bAdd & 0xff ) + pred ( prevByte, upByte, upPrevByte ) );
        }

    }


    /**
     * <b>AVERAGE</b> PNGPredictor.
     */
    public static class AveragePredictor extends PNGPredictor {

        /**
         * Default constructor.
         */
        public AveragePredictor() {
        }

        /**
         * Decode byte with <b>AVERAGE</b> algorithm.
         */
        public byte decode ( int bAdd, int bOld, byte[] b, byte[] bUp, int bpp ) {
            // b is the previous scan line. For the first line it must be all zeros, since PNG
            // treats a missing line above as zero.
            int prevByte = ( b [bOld] & 0xff );
            // The sum is formed in int, so it can reach 510 without wrapping before the halving;
            // for example, 255 + 254 = 509 gives 254.
            if ( bOld >= bpp ) prevByte += ( bUp [bOld - bpp] & 0xff );
            return (byte)( ( bAdd & 0xff ) + ( prevByte >> 1 ) );
        }

    }


    /**
    * <b>UP</b> PNGPredictor.
    */
    public static class UpPredictor extends PNGPredictor {

        /**
         * Default constructor.
         */
        public UpPredictor() {
        }

        /**
         * Decode byte with <b>UP</b> algorithm.
         */
        public byte decode ( int bAdd, int bOld, byte[] b, byte[] bUp, int bpp ) {
            return (byte)( ( bAdd & 0xff ) + ( b [bOld] & 0xff ) );
        }

    }


    /**
     * <b>SUB</b> PNGPredictor.
     */
    public static class SubPredictor extends PNGPredictor {

        /**
         * Default constructor.
         */
        public SubPredictor() {
        }

        /**
         * Decode byte with <b>SUB</b> algorithm.
         */
        public byte decode ( int bAdd, int bOld, byte[] b, byte[] bUp, int bpp ) {
            // The first bpp bytes have no left neighbour, so the filtered byte is already the raw
            // value.
            if ( bOld < bpp ) {
                return (byte)( bAdd );
            } else {
                return (byte)( ( bAdd & 0xff ) + ( bUp [bOld - bpp] & 0xff ) );
            }
        }

    }



    /**
     * <b>NONE</b> PNGPredictor.
     */
    public static class NonePredictor extends PNGPredictor {

        /**
         * Default constructor.
         */
        public NonePredictor() {
        }

        /**
         * Decode byte with <b>NONE</b> algorithm.
         */
        public byte decode ( int bAdd, int bOld, byte[] b, byte[] bUp, int bpp ) {
            return (byte)( bAdd );
        }

    }

}
