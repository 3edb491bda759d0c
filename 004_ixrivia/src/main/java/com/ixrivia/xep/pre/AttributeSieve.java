package com.ixrivia.xep.pre;

/**
 * General-purpose sieve for FO attributes. The sieve is indexed by parse
 *  turn.
 * @exclude
 */
public class AttributeSieve {

  public AttributeSieve () {
    // Attn.turn must lie in 0..15 to index these arrays.
    final int MAX_TURNS = 16; // FIXME hardwired
    turns = new NameAndValue [MAX_TURNS][];
    turnCounts = new int[MAX_TURNS];
    for (int n = 0;  n < MAX_TURNS;  n ++) {
      // Each turn starts with room for one entry, and put doubles it when full: 1, 2, 4, 8.
      turns[n] = new NameAndValue [1];
      turnCounts[n] = 0;
    } // end of for n
  } // end of constructor

  public static class NameAndValue {
    public NameAndValue () { }
    public NameAndValue (Attn att, String value) { this.att = att;  this.value = value; }
    
    public Attn att = null;
    public String value = null;
  } // end of class NameAndValue

  public NameAndValue[][] turns = null;
  public int[] turnCounts = null;

  public void put (String name, String value) throws ParserException {
    Attn attn = Attn.byName (name);
    // Names unknown to Attn, or whose turn is -1, are rejected.
    if (attn != null && attn.turn != -1) {
      NameAndValue[] turn = turns[attn.turn];
      int t = turnCounts[attn.turn];
      if (turn.length <= t) {
        NameAndValue[] expanded_turn = new NameAndValue [2 * t];
        for (int n = 0;  n < t;  n ++) expanded_turn[n] = turn[n];
        turns[attn.turn] = (turn = expanded_turn); 
      }
      turn[t] = new NameAndValue (attn, value);
      turnCounts[attn.turn] ++;
    } else throw new ParserException ("Unrecognized attribute name: " + name);
  } // end of put

  /**
   * Entries are nulled and counts reset, but grown arrays are kept for reuse.
   */
  public void clear () {
    for (int turn = 0;  turn < turns.length;  turn ++) {
      NameAndValue[] nav = turns[turn];
      for (int n = 0;  n < turnCounts[turn];  n ++)
        if (nav[n] != null) { nav[n].att = null;  nav[n].value = null;  nav[n] = null; }
      turnCounts[turn] = 0;
    } // end of for turn
  } // end of clear

} // end of class AttributeSieve
