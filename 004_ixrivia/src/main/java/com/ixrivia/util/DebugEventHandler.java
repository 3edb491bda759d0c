package com.ixrivia.util;

/**
 * Receiver of debugging messages, which are sorted by context.
 */

public interface DebugEventHandler {
}
