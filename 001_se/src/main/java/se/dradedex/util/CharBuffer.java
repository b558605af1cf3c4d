package se.dradedex.util;

import java.io.CharArrayWriter;

/**
 * A growable buffer of characters that text can be written into and read back from.
 */
public class CharBuffer extends CharArrayWriter {
}
