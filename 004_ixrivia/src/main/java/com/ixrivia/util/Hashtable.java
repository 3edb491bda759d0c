package com.ixrivia.util;

/**
 * The hash table used throughout the program; clone() keeps this class.
 */

public class Hashtable extends java.util.Hashtable {
}
