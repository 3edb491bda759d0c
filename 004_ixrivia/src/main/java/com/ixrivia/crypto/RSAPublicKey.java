package com.ixrivia.crypto;

import java.math.BigInteger;

/**
 * Represents RSA public key
 */
public class RSAPublicKey {
    /**
     * These are the modulus and the public exponent; encrypt computes plain^e_ mod n_.
     */
    protected BigInteger n_;
    protected BigInteger e_;

    // returns a fresh copy of the value
    private static final BigInteger newBigInteger(BigInteger val) {
		return val.pow(1);
	}

    /**
     * Constructor. Parse key existing somewhere else
     *
     * @param n n
     * @param e e
     */
    public RSAPublicKey(BigInteger n,BigInteger e) {
        n_= newBigInteger(n);
        e_= newBigInteger(e);
    }

    /**
     * Constructor. Copy data from existing object.
     *
     * @param from key to copy from
     */
    public RSAPublicKey(RSAPublicKey from) {
        copy(from);
    }

    /**
     * Reinitialize from existing key. Semi-makeshift implementation of
     * Cloneable interface.
     *
     * @param src object to copy from
     */
    public void copy(Object src) {
        // There is no type check. A non-RSAPublicKey argument throws ClassCastException, and null
        // throws NullPointerException.
        RSAPublicKey from=(RSAPublicKey)src;
        n_ = newBigInteger(from.n_);
        e_ = newBigInteger(from.e_);
    }

    /**
     * Compare keys
     *
     * @param obj other key to compare with
     *
     * @return <B>true</B> if keys are equal
     */
    public boolean equals(Object obj) {
        if ( obj instanceof RSAPublicKey ) {
            RSAPublicKey from=(RSAPublicKey)obj;
            return (this.n_.equals(from.n_) && this.e_.equals(from.e_));
        }

        return false;
    }
    /**
     * Get key id from public key. Key id is low-order 8-bytes of modulus N
     *
     * @return key id
     */
    final public byte[] id() {
        // toByteArray is big-endian two's complement and may carry a leading zero sign byte. The
        // last eight bytes are still the low-order ones. For example, a 1024-bit modulus gives 129
        // bytes, and bytes 121 to 128 are copied. A modulus shorter than eight bytes makes
        // arraycopy throw.
        byte[] nBuffer=n_.toByteArray();
        byte []ident=new byte[8];
        System.arraycopy(nBuffer,nBuffer.length-8,ident,0,8);
        return ident;
    }

    /**
     * Get key length in bits
     *
     * @return key bit length (n_.bitLength())
     */
    final public int bitLength() {
        return n_.bitLength();
    }

    /**
     * Do encryption. The data block must be in range
     * 0 <= data &lt; (2^keyBitLength-1) and smaller that the key.
     *
     * @param plain plain data to encrtpy
     *
     * @return encrypted block
     */
    public BigInteger encrypt(BigInteger plain) {
        // The range in the Javadoc is not checked here; modPow returns a value in [0, n_).
        return newBigInteger(plain).modPow(e_,n_);
    }

    public String toString() {
        return new StringBuffer().append("n:").append(n_).append("\ne:").append(e_).toString();
    }

}
