/*
 * Models parsed attribute values as objects with final value fields: words, lengths in thousandths
 * of a point, em lengths, angles, percentages, integer counts, real ratios, booleans, colors and
 * value vectors. Most kinds are made by a static create that consults a per-kind weak cache, so
 * equal values made while one is still reachable share one instance and compare with ==. Numeric
 * kinds do typed arithmetic that throws ParserException on mismatched kinds or zero divisors, cast
 * converts between kinds by a bit mask, and evaluate resolves em lengths and percentages against a
 * parser context. init must run before the word constants, count0 and ratio1 are set.
 */
package com.ixrivia.xep.pre;

import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.pre.att.ResolvablePercents;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Base of every value kind. The defaults below let a kind that needs no conversion or resolution
 * return null from cast and itself from evaluate. The final accessors further down cast this to
 * one concrete kind, so calling one on another kind throws ClassCastException.
 */
public abstract class Attr {

    // keeps the cache key reachable for as long as the cached value is
    private Object key;

    /**
     * Maps a key to a weak reference of the value, inside a WeakHashMap that holds the key weakly
     * too. Because the value's key field points back at the key, an entry lasts as long as
     * something else holds the value; once the value is collected, the key loses its last strong
     * reference and the map can drop the entry.
     */
    private static class ValueCache {

	private WeakHashMap t = new WeakHashMap ();

	/**
	 * Synchronized on this cache object, the same monitor the create methods lock around put.
	 * Returns null both for an absent key and for an entry whose value was collected but which the
	 * map has not yet expunged.
	 */
	synchronized Object get (Object key) {
	    Object o = t.get (key);
	    return o == null ? null : ((Reference) o).get ();
	}

	/**
	 * Not synchronized itself; every create method here calls it inside synchronized (valueCache),
	 * which is the monitor get uses.
	 */
	void put (Object key, Object value) {
	    // Removing first matters because WeakHashMap.put on an equal existing key keeps the old
	    // key object; after the removal, the stored key is the very object the new value
	    // references, so the entry cannot vanish while the value lives.
	    t.remove (key);
	    ((Attr) value).key = key;
	    t.put (key, new WeakReference (value));
	}
    }

    public abstract String toString () ;
    public abstract String getTypeName () ; // to use in exception messages

    /**
     * Returns a value of a kind the bit mask allows, or null when this kind cannot be converted.
     * The subclasses use bit 1 for Count, 2 for Ratio, 4 for Percentage (handed back as a Ratio),
     * 8 for Length, 0x10 for Angle and 0x20 for Word.
     */
    public Attr cast (int m) {
	return null;
    }

    /**
     * Resolves a value that depends on context; the default hands back this unchanged, and
     * EMLength and Percentage override it.
     */
    public Attr evaluate (ParserContext pc, Attn tag)
	 throws ParserException
    {
	return this;
    }

    public Attr preevaluate ()
	 throws ParserException
    {
	return this;
    }

    /**
     * Implemented by kinds that can be multiplied by a real factor; Percentage.evaluate uses one
     * as the base a percentage is taken of.
     */
    public interface Scalable {

	public abstract Attr scale (double s);
    }

    /**
     * Operand kinds are checked at run time: a kind a method cannot handle throws ParserException,
     * except that Count and Ratio pass other multiplicands back to them. divide and modulo also
     * throw on a zero divisor.
     */
    public static abstract class Numeric extends Attr {

	public abstract boolean greater (Numeric a) throws ParserException ;
	public abstract Numeric abs () throws ParserException ;
	public abstract Numeric minus () throws ParserException ;
	public abstract Numeric add (Numeric a) throws ParserException ;
	public abstract Numeric subtract (Numeric a) throws ParserException ;
	public abstract Numeric multiply (Numeric a) throws ParserException ;
	public abstract Numeric divide (Numeric a) throws ParserException ;
	public abstract Numeric modulo (Numeric a) throws ParserException ;
    }

    /**
     * Keyword value. The cache is keyed on the string, so create gives the same instance for equal
     * strings while one is reachable, which lets keyword constants be compared with ==.
     */
    public static final class Word extends Attr {
	public final String word;

	private static final ValueCache valueCache = new ValueCache ();

	/**
	 * Double-checked creation: the first get avoids locking on a hit, and the second get under the
	 * lock stops two threads from each building and caching a different instance for the same key.
	 */
	public static Word create (String s) {

  	  Object k = s;
	  Object v = valueCache.get (k);

	  if ( v == null )
	    synchronized (valueCache) {

	      v = valueCache.get (k);

	      if ( v == null )
		valueCache.put (k, v = new Word (s));

	    }


	  return (Word) v;
	}

	public Word (String w) { word=w; }

	public String toString () { return String.valueOf(word); }
	public final String getTypeName () { return "Word"; }

	/**
	 * Bypasses the cache, so the result is never the cached instance and fails identity tests such
	 * as this == auto even when the text matches.
	 */
	public  static Word createUncached (String s) {
	  return new Word (s);
	}

	public Attr cast (int mask) {
	    // Only bit 0x20 accepts a word; a word never converts to another kind.
	    return (mask&0x20) > 0 ? this : null;
	}
    }

    /**
     * Length in thousandths of a point, as toString shows: 12000 prints as 12.0pt. Arithmetic with
     * another Length or a Count stays exact in int; multiplying or dividing by a real rounds to
     * the nearest unit.
     */
    public static final class Length
	extends Numeric
	implements Scalable
    {
	public final int length;

	private static final ValueCache valueCache = new ValueCache ();

	public static Length create (int i) {

  	  // A fresh boxed key on each call; the map finds an existing entry by equals, and only a key
  	  // that gets stored is kept alive by its value.
  	  Object k = new Integer (i);
	  Object v = valueCache.get (k);

	  if ( v == null )
	    synchronized (valueCache) {

	      v = valueCache.get (k);

	      if ( v == null )
		valueCache.put (k, v = new Length (i));

	    }


	  return (Length) v;
	}

	public Length (int len) { length=len; }

	public String toString () {
	    return String.valueOf (length/1000.0)+"pt";
	}

	public final String getTypeName () { return "Length"; }

	public Attr cast (int mask) {
	    return (mask&8) > 0 ? this : null;
	}

	/**
	 * Rounds to whole units: 12000 scaled by 0.3333 gives 3999.6, stored as 4000.
	 */
	public Attr scale (double d) { return create ((int) Math.round ((double) length * d)); }

	public final Numeric minus () { return create  ( - length); }
	/**
	 * Returns this for zero or positive values, so only a negative length creates a new value.
	 */
	public final Numeric abs() { return length >= 0 ? this : minus (); }

	public boolean greater (Numeric a) throws ParserException {

	  if ( a instanceof Length )
	    return length > a.length ();

	  else
	    throw new ParserException ("Cannot compare Length to "+a.getTypeName ());

	}

	public Numeric add (Numeric a) throws ParserException {

	  if ( a instanceof Length )
	    return create (length+a.length ());

	  else
	    throw new ParserException ("Cannot add "+a.getTypeName ()+" to Length");

	}

	public Numeric subtract (Numeric a) throws ParserException {

	  if ( a instanceof Length )
	    return create (length - a.length());

	  else
	    throw new ParserException ("Cannot subtract "+a.getTypeName ()+" from Length");

	}

	/**
	 * Length times Count stays exact; Length times Ratio rounds, so 1001 times 0.5 gives 500.5,
	 * stored as 501.
	 */
	public Numeric multiply (Numeric a) throws ParserException {

	  if ( a instanceof Count )
	    return create (length * a.count());

	  else if ( a instanceof Ratio )
	    return create ((int) Math.round (length * a.ratio()));

	  else
	    throw new ParserException ("Cannot multiply Length by "+a.getTypeName ());
	}

	/**
	 * A Count or Ratio divisor keeps the unit and rounds, 10000 / 3 giving 3333; a Length divisor
	 * cancels the unit and returns a Ratio, 6000 / 12000 giving 0.5.
	 */
	public Numeric divide (Numeric a) throws ParserException {

	  if ( (a instanceof Count) || (a instanceof Ratio) ) {

	    double b;

	    if ( a instanceof Count )
	      b = a.count();
	    else
	      b = a.ratio();

	    if ( b == 0.0 )
	      throw new ParserException ("Divide by zero in expression");

	    return create ((int) Math.round (length / b));

	  } else if ( a instanceof Length ) {

	    double b = a.length ();

	    if ( b == 0.0 )
	      throw new ParserException ("Divide by zero in expression");

	    return Ratio.create (length / b);

	  } else
	    throw new ParserException ("Cannot divide Length by "+a.getTypeName ());

	}

	/**
	 * Integer remainder taking the dividend's sign: -7000 modulo 3000 gives -1000.
	 */
	public Numeric modulo (Numeric a) throws ParserException {

	  if ( a instanceof Length ) {

	    int b = a.length ();

	    if ( b == 0 )
	      throw new ParserException ("Divide by zero in expression");

	    return create (length % b);

	  } else
	    throw new ParserException ("Cannot calculate Length modulo "+a.getTypeName ());

	}
    }

    /**
     * Turns a Length, Ratio or the auto keyword into thousandths of a point: a Length gives its
     * own value, a Ratio is that fraction of base rounded (0.25 of 12000 is 3000), and auto gives
     * base. auto is matched by identity, so that branch needs init to have run and a cached Word.
     * Any other kind throws InternalException.
     */
    public final int length_or_ratio (int base) {

	if ( this instanceof Length )
	    return length ();
	else if ( this instanceof Ratio )
	    return (int) Math.round(ratio ()*base);
	else if ( this == auto )
	    return base;
	else
	    throw new InternalException (getClass ().getName ()+" is illegal type for length_or_ratio()");
    }

    /**
     * Angle in degrees held as a double; unlike Length, none of its arithmetic rounds.
     */
    public static final class Angle
	extends Numeric
	implements Scalable
    {
	public final double angle;

	private static final ValueCache valueCache = new ValueCache ();

	public static Angle create (double d) {

  	  // Keys compare by Double.equals, so 0.0 and -0.0 are cached as two different angles.
  	  Object k = new Double (d);
	  Object v = valueCache.get (k);

	  if ( v == null )
	    synchronized (valueCache) {

	      v = valueCache.get (k);

	      if ( v == null )
		valueCache.put (k, v = new Angle (d));

	    }


	  return (Angle) v;
	}


	public Angle (double ang) { angle=ang; }

	public final String toString () { return String.valueOf (angle)+"deg"; }

	public final String getTypeName () { return "Angle"; }

	public Attr cast (int mask) {
	    return (mask&0x10) > 0 ? this : null;
	}

	public Attr scale (double d) { return create (angle*d); }

	public final Numeric minus () { return create  ( - angle); }
	public final Numeric abs() { return angle >= 0 ? this : minus (); }

	public boolean greater (Numeric a) throws ParserException {

	  if ( a instanceof Angle )
	    return angle > a.angle ();

	  else
	    throw new ParserException ("Cannot compare Angle to "+a.getTypeName ());

	}

	public Numeric add (Numeric a) throws ParserException {

	  if ( a instanceof Angle )
	    return create (angle+a.angle ());

	  else
	    throw new ParserException ("Cannot add "+a.getTypeName ()+" to Angle");

	}

	public Numeric subtract (Numeric a) throws ParserException {

	  if ( a instanceof Angle )
	    return create (angle - a.angle());

	  else
	    throw new ParserException ("Cannot subtract "+a.getTypeName ()+" from Angle");

	}

	/**
	 * Accepts only Count or Ratio multipliers; Count.multiply and Ratio.multiply hand other kinds
	 * back, so 2 times 90deg also lands here.
	 */
	public Numeric multiply (Numeric a) throws ParserException {

	  if ( a instanceof Count )
	    return create (angle * a.count());

	  else if ( a instanceof Ratio )
	    return create (angle * a.ratio());

	  else
	    throw new ParserException ("Cannot multiply Angle by "+a.getTypeName ());
	}

	/**
	 * A Count or Ratio divisor keeps degrees; an Angle divisor gives a unitless Ratio, 90 / 180
	 * giving 0.5.
	 */
	public Numeric divide (Numeric a) throws ParserException {

	  if ( (a instanceof Count) || (a instanceof Ratio) ) {

	    double b;

	    if ( a instanceof Count )
	      b = a.count();
	    else
	      b = a.ratio();

	    if ( b == 0.0 )
	      throw new ParserException ("Divide by zero in expression");

	    return create (angle / b);

	  } else if ( a instanceof Angle ) {

	    double b = a.angle ();

	    if ( b == 0.0 )
	      throw new ParserException ("Divide by zero in expression");

	    return Ratio.create (angle / b);

	  } else
	    throw new ParserException ("Cannot divide Angle by "+a.getTypeName ());

	}

	/**
	 * Floating remainder with the dividend's sign: 370 modulo 360 gives 10, and -30 modulo 360
	 * gives -30.
	 */
	public Numeric modulo (Numeric a) throws ParserException {

	  if ( a instanceof Angle ) {

	    double b = a.angle ();

	    if ( b == 0.0 )
	      throw new ParserException ("Divide by zero in expression");

	    return create (angle % b);

	  } else
	    throw new ParserException ("Cannot calculate Angle modulo "+a.getTypeName ());

	}
    }

    public final int length () { return ((Length) this).length; }

    /**
     * Length in ems, kept unresolved until evaluate. It overrides no cast, so the base cast
     * returns null for every mask.
     */
    public static final class EMLength
	extends Numeric
	implements Scalable
    {
	public final double emlength;

	private static final ValueCache valueCache = new ValueCache ();

	public static EMLength create (double d) {

  	  Object k = new Double (d);
	  Object v = valueCache.get (k);

	  if ( v == null )
	    synchronized (valueCache) {

	      v = valueCache.get (k);

	      if ( v == null )
		valueCache.put (k, v = new EMLength (d));

	    }


	  return (EMLength) v;
	}


	public EMLength (double ems) { emlength=ems; }

	public final String toString () { return String.valueOf (emlength)+"em"; }

	public final String getTypeName () { return "Length (em)"; }

	/**
	 * Scales the context's fontSize by the em count; if that is a Length of 12000, 1.5em becomes
	 * Length 18000, rounded to whole units by Length.scale.
	 */
	public Attr evaluate (ParserContext pc, Attn tag) throws ParserException {
	    return pc.fontSize.scale (emlength);
	}

	public Attr scale (double d) { return create (emlength*d); }

	public final Numeric minus () { return create  ( - emlength); }
	public final Numeric abs() { return emlength >= 0 ? this : minus (); }

	public boolean greater (Numeric a) throws ParserException {

	  if ( a instanceof EMLength )
	    return emlength > a.emlength ();

	  else
	    throw new ParserException ("Cannot compare Length (em) to "+a.getTypeName ());

	}

	public Numeric add (Numeric a) throws ParserException {

	  if ( a instanceof EMLength )
	    return create (emlength+a.emlength ());

	  else
	    throw new ParserException ("Cannot add "+a.getTypeName ()+" to Length (em)");

	}

	public Numeric subtract (Numeric a) throws ParserException {

	  if ( a instanceof EMLength )
	    return create (emlength - a.emlength());

	  else
	    throw new ParserException ("Cannot subtract "+a.getTypeName ()+" from Length (em)");

	}

	public Numeric multiply (Numeric a) throws ParserException {

	  if ( a instanceof Count )
	    return create (emlength * a.count());

	  else if ( a instanceof Ratio )
	    return create (emlength * a.ratio());

	  else
	    throw new ParserException ("Cannot multiply Length (em) by "+a.getTypeName ());
	}

	public Numeric divide (Numeric a) throws ParserException {

	  if ( (a instanceof Count) || (a instanceof Ratio) ) {

	    double b;

	    if ( a instanceof Count )
	      b = a.count();
	    else
	      b = a.ratio();

	    if ( b == 0.0 )
	      throw new ParserException ("Divide by zero in expression");

	    return create (emlength / b);

	  } else if ( a instanceof EMLength ) {

	    double b = a.emlength ();

	    if ( b == 0.0 )
	      throw new ParserException ("Divide by zero in expression");

	    return Ratio.create (emlength / b);

	  } else
	    throw new ParserException ("Cannot divide Length (em) by "+a.getTypeName ());

	}

	public Numeric modulo (Numeric a) throws ParserException {

	  if ( a instanceof EMLength ) {

	    double b = a.emlength ();

	    if ( b == 0.0 )
	      throw new ParserException ("Divide by zero in expression");

	    return create (emlength % b);

	  } else
	    throw new ParserException ("Cannot calculate Length (em) modulo "+a.getTypeName ());

	}
    }

    /**
     * Percentage stored as written, 50 for 50%; both conversions divide by 100.
     */
    public static final class Percentage
	extends Numeric
	implements Scalable
    {
	public final double percentage;

	private static final ValueCache valueCache = new ValueCache ();

	public static Percentage create (double d) {

  	  Object k = new Double (d);
	  Object v = valueCache.get (k);

	  if ( v == null )
	    synchronized (valueCache) {

	      v = valueCache.get (k);

	      if ( v == null )
		valueCache.put (k, v = new Percentage (d));

	    }


	  return (Percentage) v;
	}


	public Percentage (double prc) { percentage=prc; }

	public final String toString () { return String.valueOf (percentage)+"%"; }

	public final String getTypeName () { return "Percentage"; }

	public Attr cast (int mask) {
	    // Converting gives a Ratio of the fraction, so 50% under bit 4 becomes 0.5.
	    return (mask&4) > 0 ? Ratio.create (percentage/100.0) : null;
	}

	/**
	 * Resolves only when the tag implements ResolvablePercents and yields a non-null base: 50% of
	 * a Length 12000 base becomes Length 6000. Otherwise the percentage stays as it is.
	 */
	public Attr evaluate (ParserContext pc, Attn tag) throws ParserException {

	    if ( tag instanceof ResolvablePercents ) {
		Scalable s = ((ResolvablePercents)tag).getPercentBase (pc);
		if ( s != null )
		    return s.scale (percentage/100.0);
	    }

	    return this;
	}

	/**
	 * Scales the percentage number itself, 50% by 2 giving 100%.
	 */
	public Attr scale (double d) { return create (percentage*d); }

	public final Numeric minus () { return create  ( - percentage); }
	public final Numeric abs() { return percentage >= 0 ? this : minus (); }

	public boolean greater (Numeric a) throws ParserException {

	  if ( a instanceof Percentage )
	    return percentage > a.percentage ();

	  else
	    throw new ParserException ("Cannot compare Percentage to "+a.getTypeName ());

	}

	public Numeric add (Numeric a) throws ParserException {

	  if ( a instanceof Percentage )
	    return create (percentage+a.percentage ());

	  else
	    throw new ParserException ("Cannot add "+a.getTypeName ()+" to Percentage");

	}

	public Numeric subtract (Numeric a) throws ParserException {

	  if ( a instanceof Percentage )
	    return create (percentage - a.percentage());

	  else
	    throw new ParserException ("Cannot subtract "+a.getTypeName ()+" from Percentage");

	}

	public Numeric multiply (Numeric a) throws ParserException {

	  if ( a instanceof Count )
	    return create (percentage * a.count());

	  else if ( a instanceof Ratio )
	    return create (percentage * a.ratio());

	  else
	    throw new ParserException ("Cannot multiply Percentage by "+a.getTypeName ());
	}

	/**
	 * Percentage over Percentage cancels to a Ratio, 25% / 50% giving 0.5.
	 */
	public Numeric divide (Numeric a) throws ParserException {

	  if ( (a instanceof Count) || (a instanceof Ratio) ) {

	    double b;

	    if ( a instanceof Count )
	      b = a.count();
	    else
	      b = a.ratio();

	    if ( b == 0.0 )
	      throw new ParserException ("Divide by zero in expression");

	    return create (percentage / b);

	  } else if ( a instanceof Percentage ) {

	    double b = a.percentage ();

	    if ( b == 0.0 )
	      throw new ParserException ("Divide by zero in expression");

	    return Ratio.create (percentage / b);

	  } else
	    throw new ParserException ("Cannot divide Percentage by "+a.getTypeName ());

	}

	public Numeric modulo (Numeric a) throws ParserException {

	  if ( a instanceof Percentage ) {

	    double b = a.percentage ();

	    if ( b == 0.0 )
	      throw new ParserException ("Divide by zero in expression");

	    return create (percentage % b);

	  } else
	    throw new ParserException ("Cannot calculate Percentage modulo "+a.getTypeName ());

	}
    }

    /**
     * These accessors cast this without checking, so each may only be called on the matching kind,
     * as the arithmetic does after its instanceof tests.
     */
    public final double percentage () { return ((Percentage) this).percentage; }
    public final double emlength () { return ((EMLength) this).emlength; }
    public final double angle () { return ((Angle) this).angle; }

    /**
     * Unitless integer, called Integer in messages. Count with Count stays in int and wraps on
     * overflow as Java int does; mixing in a Ratio promotes the result to a Ratio.
     */
    public static final class Count extends Numeric {
	public final int count;

	private static final ValueCache valueCache = new ValueCache ();

	public static Count create (int i) {

  	  Object k = new Integer (i);
	  Object v = valueCache.get (k);

	  if ( v == null )
	    synchronized (valueCache) {

	      v = valueCache.get (k);

	      if ( v == null )
		valueCache.put (k, v = new Count (i));

	    }


	  return (Count) v;
	}


	public Count (int c) { count=c; }

	public String toString () { return String.valueOf(count); }
	public final String getTypeName () { return "Integer"; }

	/**
	 * Bit 1 keeps the Count and bit 2 turns it into a Ratio, tried in that order, so mask 3
	 * returns the Count. A zero, and only a zero, may also become a zero Length under bit 8 or a
	 * zero Angle under bit 0x10.
	 */
	public Attr cast (int mask) {
	    if ( (mask&1) > 0 )
		return this;
	    else if ( (mask&2) > 0 )
		return Ratio.create (count);
	    else if ( count==0 ) {
		if ( (mask&8)>0 )
		    return Length.create (0);
		else if ( (mask&0x10)>0 )
		    return Angle.create (0.0);
		else
		    return null;
	    } else
		return null;
	}

	public final Numeric minus () { return create (-count); }
	public final Numeric abs() { return count >= 0 ? this : minus (); }

	public boolean greater (Numeric a) throws ParserException {

	    if ( a instanceof Count )
		return count > a.count ();
	    else if ( a instanceof Ratio )
		return count > a.ratio ();
	    else
		throw new ParserException ("Cannot compare Integer to "+a.getTypeName ());
	}

	public Numeric add (Numeric a) throws ParserException {

	    if ( a instanceof Count )
		return create (count+a.count ());
	    else if ( a instanceof Ratio )
		return Ratio.create (count+a.ratio ());
	    else
		throw new ParserException ("Cannot add "+a.getTypeName ()+" to Integer");
	}

	public Numeric subtract (Numeric a) throws ParserException {

	    if ( a instanceof Count )
		return create (count-a.count ());
	    else if ( a instanceof Ratio )
		return Ratio.create (count-a.ratio ());
	    else
		throw new ParserException ("Cannot subtract "+a.getTypeName ()+" from Integer");
	}

	/**
	 * Other kinds are handed back as a.multiply(this), so 3 times 1000pt is computed by
	 * Length.multiply; a kind that cannot take a Count multiplier throws from there.
	 */
	public Numeric multiply (Numeric a) throws ParserException {

	    if ( a instanceof Count )
		return create (count*a.count());
	    else if ( a instanceof Ratio )
		return Ratio.create (count*a.ratio());
	    else
		return a.multiply (this);
	}

	/**
	 * Exact quotients stay Count, 6 / 3 giving 2; otherwise a Ratio, 7 / 2 giving 3.5. A Ratio
	 * divisor always gives a Ratio.
	 */
	public Numeric divide (Numeric a) throws ParserException {

	  if ( a instanceof Count ) {

	    int b = a.count();

	    if ( b == 0 )
		throw new ParserException ("Divide by zero in expression");

	    if ( count % b == 0 )
	      return create (count / b);
	    else
	      return Ratio.create (((double)count) / b);

	  } else if ( a instanceof Ratio ) {

	    double b = a.ratio ();

	    if ( b == 0.0 )
	      throw new ParserException ("Divide by zero in expression");

	    return Ratio.create (count / b);

	  } else
	    throw new ParserException ("Cannot divide Integer by "+a.getTypeName ());

	}

	/**
	 * Count modulo Count stays integral, 7 % 3 giving 1; a Ratio divisor gives a real remainder, 7
	 * % 2.5 giving Ratio 2.0.
	 */
	public Numeric modulo (Numeric a) throws ParserException {

	  if ( a instanceof Count ) {

	    int b = a.count();

	    if ( b == 0 )
	      throw new ParserException ("Divide by zero in expression");

	    return create (count % b);

	  } else if ( a instanceof Ratio ) {

	    double b = a.ratio ();

	    if ( b == 0.0 )
	      throw new ParserException ("Divide by zero in expression");

	    return Ratio.create (count % b);

	  } else
	    throw new ParserException ("Cannot calculate Integer modulo "+a.getTypeName ());

	}
    }

    public final int count () { return ((Count) this).count; }

    /**
     * Unitless real number, called Real number in messages; also what dividing two like-unit
     * quantities produces.
     */
    public static final class Ratio
	extends Numeric
	implements Scalable
    {
	public final double ratio;

	private static final ValueCache valueCache = new ValueCache ();

	public static Ratio create (double d) {

  	  Object k = new Double (d);
	  Object v = valueCache.get (k);

	  if ( v == null )
	    synchronized (valueCache) {

	      v = valueCache.get (k);

	      if ( v == null )
		valueCache.put (k, v = new Ratio (d));

	    }


	  return (Ratio) v;
	}


	public Ratio (double r) { ratio=r; }

	public String toString () { return String.valueOf (ratio); }

	public final String getTypeName () { return "Real number"; }

	/**
	 * Bit 2 keeps the Ratio; bit 1 rounds to a Count half up, so 2.5 gives 3 and -2.5 gives -2. A
	 * zero ratio may also become a zero Length or Angle, as in Count.cast.
	 */
	public Attr cast (int mask) {
	    if ( (mask&2) > 0 )
		return this;
	    else if ( (mask&1) > 0 )
		return Count.create ((int) Math.round (ratio));
	    else if ( ratio==0.0 ) {
		if ( (mask&8)>0 )
		    return Length.create (0);
		else if ( (mask&0x10)>0 )
		    return Angle.create (0.0);
		else
		    return null;
	    } else
		return null;
	}

	public Attr scale (double d) { return create (ratio*d); }

	public final Numeric minus () { return create (-ratio); }
	public final Numeric abs() { return ratio >= 0 ? this : minus (); }

	public boolean greater (Numeric a) throws ParserException {

	    if ( a instanceof Count )
		return ratio > a.count ();

	    else if ( a instanceof Ratio )
		return ratio > a.ratio ();

	    else
		throw new ParserException ("Cannot compare Real number to "+a.getTypeName ());

	}

	public Numeric add (Numeric a) throws ParserException {

	    if ( a instanceof Count )
		return create (ratio+a.count ());

	    else if ( a instanceof Ratio )
		return create (ratio+a.ratio ());

	    else
		throw new ParserException ("Cannot add "+a.getTypeName ()+" to Real number");

	}

	public Numeric subtract (Numeric a) throws ParserException {

	    if ( a instanceof Count )
		return create (ratio-a.count ());

	    else if ( a instanceof Ratio )
		return create (ratio-a.ratio ());

	    else
		throw new ParserException ("Cannot subtract "+a.getTypeName ()+" from Real number");

	}

	/**
	 * As in Count.multiply, other kinds get a.multiply(this), so 0.5 times 1000pt yields Length
	 * 500.
	 */
	public Numeric multiply (Numeric a) throws ParserException {

	    if ( a instanceof Count )
		return create (ratio*a.count());
	    else if ( a instanceof Ratio )
		return create (ratio*a.ratio());
	    else
		return a.multiply (this);
	}

	public Numeric divide (Numeric a) throws ParserException {

	  if ( (a instanceof Count) || (a instanceof Ratio) ) {

	    double b;

	    if ( a instanceof Count )
	      b = a.count();
	    else
	      b = a.ratio();

	    if ( b == 0.0 )
	      throw new ParserException ("Divide by zero in expression");

	    return create (ratio / b);

	  } else
	    throw new ParserException ("Cannot divide Real number by "+a.getTypeName ());

	}

	/**
	 * Real remainder with the dividend's sign: 5.5 modulo 2 gives 1.5.
	 */
	public Numeric modulo (Numeric a) throws ParserException {

	  if ( (a instanceof Count) || (a instanceof Ratio) ) {

	    double b;

	    if ( a instanceof Count )
	      b = a.count();
	    else
	      b = a.ratio();

	    if ( b == 0.0 )
	      throw new ParserException ("Divide by zero in expression");

	    return create (ratio % b);

	  } else
	    throw new ParserException ("Cannot calculate Real number modulo "+a.getTypeName ());

	}
    }

    public final double ratio () { return ((Ratio) this).ratio; }
    public final String word () { return ((Word) this).word; }

    /**
     * Only two instances exist and create picks one, so booleans compare with ==; the private
     * constructor keeps it at two.
     */
    public static final class Bool
	extends Attr
    {
	public final boolean bool;

	private Bool (boolean b) { bool = b; }

	private static Bool true_instance = new Bool (true);
	private static Bool false_instance = new Bool (false);

	public final String toString () { return bool ? "true" : "false"; }
	public final String getTypeName () { return "Boolean"; }

	public static Bool create (boolean b) {
	  return b ? true_instance : false_instance;
	}

    }

    public final boolean bool () { return ((Bool) this).bool; }

    public static abstract class Color extends Attr {

	/**
	 * Single shared instance; equals accepts any Transparent, and create only hands out the one.
	 */
	private static final class Transparent
	    extends Color
	{

	    private static Transparent the_only_instance = new Transparent ();

	    public boolean equals (Object obj) { return obj instanceof Transparent; }

	    public String toString () { return "transparent"; }
	    public final String getTypeName () { return "Transparent color"; }

	    public static  Transparent create () {
	      return the_only_instance;
	    }
	}

	public static Transparent transparent = Transparent.create ();

	/**
	 * Channels are stored as integers from 0 to MAXVALUE, 65535 at 16 bits; the typed accessors
	 * divide by MAXVALUE to give fractions from 0.0 to 1.0.
	 */
	public static abstract class Opaque extends Color {

	    public static final int BIT_DEPTH = 16;

	    public static final int BASE = 1<<BIT_DEPTH;
	    public static final int MAXVALUE = BASE-1;


	    public abstract Opaque lighterColor ();
	    public abstract Opaque darkerColor ();
	}

	public final static class Registration
	    extends Opaque
	{
	    private static final ValueCache valueCache = new ValueCache ();

	    public final int tint;

	    public static Registration create (int i) {

	      Object k = new Integer (i);
	      Object v = valueCache.get (k);

	      if ( v == null )
		synchronized (valueCache) {

		  v = valueCache.get (k);

		  if ( v == null )
		    valueCache.put (k, v = new Registration (i));

		}


	      return (Registration) v;
	    }

	    /**
	     * Masks to the low 16 bits before scaling, so 65535 gives 1.0 and 32768 about 0.5.
	     */
	    public final double tint() { return (tint&MAXVALUE)/(double) MAXVALUE; }

	    public Registration (int t) { tint = t; }

	    public final boolean equals (Object o) {
		return o instanceof Registration && ((Registration) o).tint==tint;
	    }

	    /**
	     * Prints the tint fraction times 255 for each of three channels, then the name and the
	     * fraction itself.
	     */
	    public String toString () {
		double t = tint/((double) MAXVALUE);
		return "rgb-icc("
		    +(t*255.0)+", "+(t*255.0)+", "+(t*255.0)+
		    ", #Registration, "
		    +t+")";
	    }

	    public final String getTypeName () { return "Registration color"; }

	    /**
	     * Clamps to 0.0..1.0 and rounds to channel units: 0.5 gives round(32767.5) = 32768, and
	     * 1.2 clamps to 1.0, giving 65535.
	     */
	    public static final Registration create (double t) {
		if ( t < 0.0 )
		    t = 0.0;
		else if ( t > 1.0 )
		    t = 1.0;
		return create ((int) Math.round(t*MAXVALUE));
	    }

	    /**
	     * Works on k = 1 - tint: k below 0.5 is squared, otherwise lowered by 0.25, and the tint
	     * is 1 - k again. Tint 0.8 gives k 0.2, then 0.04, so 0.96; tint 0.4 gives k 0.6, then
	     * 0.35, so 0.65.
	     */
	    public Opaque lighterColor ()  {
		double t = tint();
		double k = 1.0-t;
		return create (1.0-(k<0.5 ? k*k : k-0.25));
	    }

	    /**
	     * Applies the same curve to the tint directly: 0.4 becomes 0.16 and 0.8 becomes 0.55.
	     */
	    public Opaque darkerColor ()  {
		double k = tint();
		return create (k<0.5 ? k*k : k-0.25);
	    }
	}

	/**
	 * Single gray channel, stored and curved the same way as Registration.
	 */
	public final static class Grayscale
	    extends Opaque
	{
	    private static final ValueCache valueCache = new ValueCache ();

	    public final int gray;

	    public final double gray() {
		return (gray&MAXVALUE)/(double) MAXVALUE;
	    }

	    public static Grayscale create (int i) {

  	      Object k = new Integer (i);
	      Object v = valueCache.get (k);

	      if ( v == null )
		synchronized (valueCache) {

		  v = valueCache.get (k);

		  if ( v == null )
		    valueCache.put (k, v = new Grayscale (i));

		}

	      return (Grayscale) v;
	    }


	    public Grayscale (int g) { gray=g; }

	    public final boolean equals (Object o) {
		return o instanceof Grayscale && ((Grayscale) o).gray==gray;
	    }

	    public String toString () {
		double g = gray/((double) MAXVALUE);
		return "rgb-icc("
		    +(g*255.0)+", "+(g*255.0)+", "+(g*255.0)+
		    ", #Grayscale, "
		    +g+")";
	    }

	    public final String getTypeName () { return "Grayscale color"; }

	    public static final Grayscale create (double g) {
		if ( g < 0.0 )
		    g = 0.0;
		else if ( g > 1.0 )
		    g = 1.0;
		return create ((int) Math.round(g*MAXVALUE));
	    }

	    /**
	     * Gray 0.8 becomes 0.55; gray 0.4 becomes 0.16.
	     */
	    public Opaque darkerColor ()  {
		double w = gray();
		return create (w<0.5 ? w*w : w-0.25);
	    }

	    /**
	     * Gray 0.8 gives k 0.2, then 0.04, so 0.96.
	     */
	    public Opaque lighterColor ()  {
		double k = 1.0-gray();
		return create (1.0-(k<0.5 ? k*k : k-0.25));
	    }
	}

	/**
	 * Named colorant at a tint, plus an alternative opaque color; equals needs all three to match.
	 */
	public final static class SpotColor
	    extends Opaque
	{
	    private static final ValueCache valueCache = new ValueCache ();

	    public final int tint;
	    public final String colorant;
	    public final Opaque altColor;

	    public final double tint() { return (tint&MAXVALUE)/(double) MAXVALUE; }

	    public static final SpotColor create 
		(String s, Opaque altColor, int t) {

	      // String key joining the tint, the alternative color's hash code and the colorant name
	      // with spaces; altColor must be non-null, since its hashCode is called.
	      String k = ""+t+" "+altColor.hashCode()+" "+s;
	      Object v = valueCache.get (k);

	      if ( v == null )
		synchronized (valueCache) {

		  v = valueCache.get (k);

		  if ( v == null )
		    valueCache.put (k, v = new SpotColor (s, altColor, t));

		}

	      return (SpotColor) v;
	    }

	    
	    public SpotColor (String s, Opaque a, int t) {
		colorant=s;
		altColor = a;
		tint = t;
	    }
	    
	    /**
	     * colorant and altColor are dereferenced here, so comparing two instances needs both
	     * fields non-null.
	     */
	    public final boolean equals (Object o) {
		if ( o instanceof SpotColor ) {
		    SpotColor sc = (SpotColor) o;
		    return 
			sc.tint==tint 
			&& sc.colorant.equals (colorant)
			&& sc.altColor.equals (altColor);
		} else
		    return false;
	    }

	    public String toString () {
		double t = tint/((double) MAXVALUE);
		return "rgb-icc("
		    +(t*255.0)+", "+(t*255.0)+", "+(t*255.0)+
		    ", #SpotColor, '"
		    +colorant+"', "
		    +altColor.toString()
		    +", "
		    +t+")";
	    }

	    public final String getTypeName () { return "Spot color"; }

	    public static final SpotColor create 
		(String s, Opaque altColor, double t) {
		if ( t < 0.0 )
		    t = 0.0;
		else if ( t > 1.0 )
		    t = 1.0;
		return create (s, altColor, (int) Math.round(t*MAXVALUE));
	    }

	    /**
	     * Applies the curve to 1 - tint, so the tint rises: 0.8 gives 0.2, then 0.04, so 0.96.
	     */
	    public Opaque darkerColor ()  {
		double lum = 1.0-tint();
		return create (colorant, altColor, 1.0-(lum<0.5 ? lum*lum : lum-0.25));
	    }

	    /**
	     * Applies the curve to the tint itself, so it falls: 0.8 becomes 0.55.
	     */
	    public Opaque lighterColor ()  {
		double dark = tint();
		return create (colorant, altColor, dark<0.5 ? dark*dark : dark-0.25);
	    }
	}

	/**
	 * Three 16-bit channels packed in one long: red in bits 32 to 47, green in 16 to 31, blue in 0
	 * to 15.
	 */
	public final static class RGB
	    extends Opaque
	{
	    private static final ValueCache valueCache = new ValueCache ();

	    public final long rgb;

	    /**
	     * Unpacks into a new array of fractions on every call.
	     */
	    public final double[] r_g_b()  {
		return new double[] {
		    ((rgb>>>32)&MAXVALUE)/(double)MAXVALUE,
		    ((rgb>>>16)&MAXVALUE)/(double)MAXVALUE,
		    (rgb&MAXVALUE)/(double)MAXVALUE
		};
	    }

	    public static RGB create (long l) {

  	      Object k = new Long(l);
	      Object v = valueCache.get (k);

	      if ( v == null )
		synchronized (valueCache) {

		  v = valueCache.get (k);

		  if ( v == null )
		    valueCache.put (k, v = new RGB (l));

		}

	      return (RGB) v;
	    }

	    public RGB (long clr) { rgb=clr; }

	    public final boolean equals (Object o) {
		return o instanceof RGB && ((RGB) o).rgb==rgb;
	    }

	    public String toString () {
		double r = ((rgb>>>32)&MAXVALUE)/((double) MAXVALUE);
		double g = ((rgb>>> 16)&MAXVALUE)/((double) MAXVALUE);
		double b = (rgb&MAXVALUE)/((double) MAXVALUE);
		return "rgb("
		    +(r*255.0)+", "+(g*255.0)+", "+(b*255.0)
		    +")";
	    }

	    public final String getTypeName () { return "RGB color"; }

	    /**
	     * Clamps each channel to 0.0..1.0, rounds to 16 bits and packs red first, so 1, 0, 0.5
	     * becomes 0xFFFF00008000 before the cache lookup.
	     */
	    public static final RGB create (double r, double g, double b)  {
		if ( r < 0.0 )
		    r = 0.0;
		else if ( r > 1.0 )
		    r = 1.0;
		if ( g < 0.0 )
		    g = 0.0;
		else if ( g > 1.0 )
		    g = 1.0;
		if ( b < 0.0 )
		    b = 0.0;
		else if ( b > 1.0 )
		    b = 1.0;

		long clr =          Math.round(r* MAXVALUE);
		clr = (clr<<BIT_DEPTH)|Math.round(g* MAXVALUE);
		clr = (clr<<BIT_DEPTH)|Math.round(b* MAXVALUE);

		return create (clr);
	    }

	    /**
	     * Complements c, m, y are 1 - r, g, b; their mean sets a factor (the mean itself below
	     * 0.5, else 1 - 0.25/mean), and each channel becomes 1 - complement times factor. Gray 0.2
	     * has complements 0.8, factor 0.6875, new complements 0.55, so channels 0.45.
	     */
	    public Opaque lighterColor () {
	        double[] rgb = r_g_b ();
	        double r = rgb[0];
	        double g = rgb[1];
	        double b = rgb[2];
		double c = 1.0 - r;
		double m = 1.0 - g;
		double y = 1.0 - b;
		double dark = (c+m+y)/3.0;
		double factor = dark < 0.5 ? dark : 1.0 - 0.25/dark;
		return create (1.0 - c*factor, 1.0 - m*factor, 1.0 - y*factor);
	    }

	    /**
	     * Scales each channel by a factor from their mean, the mean itself below 0.5, else 1 -
	     * 0.25/mean. Gray 0.8 gives factor 0.6875, channels 0.55; gray 0.4 gives factor 0.4,
	     * channels 0.16.
	     */
	    public Opaque darkerColor()  {
	        double[] rgb = r_g_b ();
	        double r = rgb[0];
	        double g = rgb[1];
	        double b = rgb[2];
		double lum = (r+g+b)/3.0;
		double factor = lum < 0.5 ? lum : 1.0 - 0.25/lum;
		return create (r*factor, g*factor, b*factor);
	    }
	}

	/**
	 * Four 16-bit inks in one long: cyan in bits 48 to 63, magenta 32 to 47, yellow 16 to 31,
	 * black 0 to 15.
	 */
	public final static class CMYK
	    extends Opaque
	{
	    private static final ValueCache valueCache = new ValueCache ();

	    public final long cmyk;

	    public final double[] c_m_y_k()  {
		return new double[] {
		    ((cmyk>>>48)&MAXVALUE)/(double)MAXVALUE,
		    ((cmyk>>>32)&MAXVALUE)/(double)MAXVALUE,
		    ((cmyk>>>16)&MAXVALUE)/(double)MAXVALUE,
		    (cmyk&MAXVALUE)/(double)MAXVALUE
		};
	    }

	    public static CMYK create (long l) {

  	      Object k = new Long(l);
	      Object v = valueCache.get (k);

	      if ( v == null )
		synchronized (valueCache) {

		  v = valueCache.get (k);

		  if ( v == null )
		    valueCache.put (k, v = new CMYK (l));

		}

	      return (CMYK) v;
	    }

	    public CMYK (long clr) { cmyk=clr; }

	    public final boolean equals (Object o) {
		return o instanceof CMYK && ((CMYK) o).cmyk==cmyk;
	    }

	    /**
	     * The first three printed numbers approximate RGB: w = 1 - k, and each channel is w minus
	     * its ink, floored at 0. Cyan 0.2 with black 0.1 gives red 0.7.
	     */
	    public String toString () {
		double c = ((cmyk>>>48)&MAXVALUE)/((double) MAXVALUE);
		double m = ((cmyk>>>32)&MAXVALUE)/((double) MAXVALUE);
		double y = ((cmyk>>>16)&MAXVALUE)/((double) MAXVALUE);
		double k = (cmyk&MAXVALUE)/((double) MAXVALUE);
		double w = 1.0-k;
		double r = w>c ? w-c : 0.0;
		double g = w>m ? w-m : 0.0;
		double b = w>y ? w-y : 0.0;
		return "rgb-icc("
		    +(r*255.0)+", "+(g*255.0)+", "+(b*255.0)
		    +", #CMYK, "
		    +c+", "+m+", "+y+", "+k
		    +")";
	    }

	    public final String getTypeName () { return "CMYK color"; }

	    /**
	     * Clamps each ink to 0.0..1.0, rounds to 16 bits and packs cyan first, so full cyan alone
	     * is 0xFFFF000000000000, a negative long.
	     */
	    public static final CMYK create 
		(double c, double m, double y, double k)  {
		if ( c < 0.0 )
		    c = 0.0;
		else if ( c > 1.0 )
		    c = 1.0;
		if ( m < 0.0 )
		    m = 0.0;
		else if ( m > 1.0 )
		    m = 1.0;
		if ( y < 0.0 )
		    y = 0.0;
		else if ( y > 1.0 )
		    y = 1.0;
		if ( k < 0.0 )
		    k = 0.0;
		else if ( k > 1.0 )
		    k = 1.0;

		long clr =          Math.round(c* MAXVALUE);
		clr = (clr<<BIT_DEPTH)|Math.round(m* MAXVALUE);
		clr = (clr<<BIT_DEPTH)|Math.round(y* MAXVALUE);
		clr = (clr<<BIT_DEPTH)|Math.round(k* MAXVALUE);

		return create (clr);
	    }

	    /**
	     * Takes complements r, g, b, w of the inks, shrinks r, g, b by the factor from their mean
	     * as RGB.darkerColor does, and curves w; the new inks are 1 minus the results. All inks 0
	     * give complements 1, factor 0.75, so every ink becomes 0.25.
	     */
	    public Opaque darkerColor ()  {
	        double[] cmyk = c_m_y_k ();
	        double r = 1 - cmyk[0];
	        double g = 1 - cmyk[1];
	        double b = 1 - cmyk[2];
	        double w = 1 - cmyk[3];
		double lum = (r+g+b)/3.0;
		double factor = lum < 0.5 ? lum : 1.0 - 0.25/lum;
		return create (1.0 - r*factor, 1.0 - g*factor, 1.0 - b*factor, 
			       1.0 - (w<0.5 ? w*w : w-0.25));
	    }

	    /**
	     * Scales c, m, y by a factor from their mean, leaving k out of that mean, and curves k
	     * alone: c, m, y all 0.8 give factor 0.6875, so 0.55 each, and k 0.4 becomes 0.16.
	     */
	    public Opaque lighterColor() {
	        double[] cmyk = c_m_y_k ();
	        double c = cmyk[0];
	        double m = cmyk[1];
	        double y = cmyk[2];
	        double k = cmyk[3];
		double dark = (c+m+y)/3.0;
		double factor = dark < 0.5 ? dark : 1.0 - 0.25/dark;
		return create (c*factor, m*factor, y*factor, k<0.5 ? k*k : k-0.25);
	    }
	}

    }

    /**
     * Ordered vector of values; it keeps the array passed in, not a copy, and has no cache.
     */
    public static final class Composite extends Attr {

	public final Attr [] vector;

	public Composite (Attr [] v) {
	    vector = v;
	}

	/**
	 * Joins elements with a comma and space inside brackets and prints NULL for null slots, as in
	 * [1, NULL, 2.5].
	 */
	public String toString () {
	    String s = "[";
	    for (int i=0; i<vector.length; i++) {
		if ( i > 0 )
		    s += ", ";
		s += (vector[i]==null ? "NULL" : vector[i].toString());
	    }
	    s += "]";
	    return s;
	}

	public final String getTypeName () { return "Attribute vector"; }
    }

    public final Attr[] vector () { return ((Composite) this).vector; }

    // PUBLIC CONSTANTS AND UTILITIES, shareable:

    public static final Bool
	trueval = Bool.create (true),
	falseval = Bool.create (false)
    ;

    /**
     * Set in Attr's static initializer, so it exists without init; the field also keeps the cached
     * Length 0 alive.
     */
    public static final Length
	zerolength = Length.create(0)
    ;

    /**
     * Null until init runs. Holding them here keeps their cache entries alive, so Word.create of
     * the same text returns these very objects and identity tests such as this == auto hold.
     */
    public static Word
	after,
	all,
	always,
	auto,
	baseline,
	before,
	center,
	consider_shifts,
	discard,
	font_height,
	footer,
	force,
	header,
	hidden,
	ignore,
	lr_tb,
	ltr,
	max_height,
	none,
	relative,
	retain,
	rl_tb,
	rtl,
	sub,
	supper,
	treat_as_space,
	wrap
    ;

    public static Count
	count0
    ;

    public static Ratio
	ratio1
    ;

    /**
     * Read and written only inside the synchronized init, so repeated calls after the first do
     * nothing.
     */
    private static boolean initialized = false;

    /**
     * Synchronized on the Attr class, so concurrent first calls build the constants once; the flag
     * is set last, after every field is assigned.
     */
    public static synchronized void init() {
	if (initialized)
	    return;

	after            = Attr.newWord ("after"            );
	all              = Attr.newWord ("all"              );
	always           = Attr.newWord ("always"           );
	auto             = Attr.newWord ("auto"             );
	baseline         = Attr.newWord ("baseline"         );
	before           = Attr.newWord ("before"           );
	center           = Attr.newWord ("center"           );
	consider_shifts  = Attr.newWord ("consider-shifts"  );
	discard          = Attr.newWord ("discard"          );
	font_height      = Attr.newWord ("font-height"      );
	footer           = Attr.newWord ("footer"           );
	force            = Attr.newWord ("force"            );
	header           = Attr.newWord ("header"           );
	hidden           = Attr.newWord ("hidden"           );
	ignore           = Attr.newWord ("ignore"           );
	lr_tb            = Attr.newWord ("lr-tb"            );
	ltr              = Attr.newWord ("ltr"              );
	max_height       = Attr.newWord ("max-height"       );
	none             = Attr.newWord ("none"             );
	relative         = Attr.newWord ("relative"         );
	retain           = Attr.newWord ("retain"           );
	rl_tb            = Attr.newWord ("rl-tb"            );
	rtl              = Attr.newWord ("rtl"              );
	sub              = Attr.newWord ("sub"              );
	supper           = Attr.newWord ("super"            );
	treat_as_space   = Attr.newWord ("treat-as-space"   );
	wrap             = Attr.newWord ("wrap"             );

	count0           = Attr.newCount (0);

	ratio1           = Attr.newRatio (1.0);

	initialized = true;
    }

    /**
     * Static shortcuts to the cached create methods.
     */
    public static Word newWord (String s) { return Word.create (s); }
    public static Length newLength (int i) { return Length.create (i); }
    public static Ratio newRatio (double d) { return Ratio.create (d); }
    public static Count newCount (int i) { return Count.create (i); }

    /**
     * Returns Integer.MIN_VALUE as a marker when min, optimum and max are all the auto keyword,
     * matched by identity; otherwise works as length_range does.
     */
    public static int dim_range
	(Attributed a, Attn tagmin, Attn tagopt, Attn tagmax, int base) {

	Attr amin = a.get (tagmin);
	Attr aopt = a.get (tagopt);
	Attr amax = a.get (tagmax);

	if
	    ( amin == Attr.auto
	      && aopt == Attr.auto
	      && amax == Attr.auto
	  )
	    return Integer.MIN_VALUE;

	else
	    return a_range (a, tagmin, tagopt, tagmax, amin, aopt, amax, base);
    }

    /**
     * Unlike dim_range, an all-auto triple gets no marker: each auto resolves to base.
     */
    public static int length_range 
	(Attributed a, Attn tagmin, Attn tagopt, Attn tagmax, int base) {
	return a_range (a, tagmin, tagopt, tagmax, a.get (tagmin)
			, a.get (tagopt), a.get (tagmax), base);
    }

    /**
     * Converts all three values through length_or_ratio, so each must be a Length, Ratio or auto,
     * and returns only the optimum.
     */
    private static int a_range 
	(Attributed a, Attn tagmin, Attn tagopt, Attn tagmax
	 , Attr amin, Attr aopt, Attr amax, int base) {

	int len_min = amin.length_or_ratio (base);
	int len = aopt.length_or_ratio (base);
	int len_max = amax.length_or_ratio (base);
		
	// When min exceeds max and a contains tagmax, min drops to max; otherwise max rises to min.
	if ( len_min > len_max ) {
	    if (a.containsKey (tagmax) )
	        len_min = len_max;
	    else
	        len_max = len_min;
	}
		    
	// With no optimum in a, the result is the possibly lowered min: min 5000 with max 3000 present
	// gives 3000, while an absent max gives 5000.
	if ( ! a.containsKey (tagopt) )
	    len = len_min;

	return len;
    }

}
