package net.milenix.io;

/**
 * The program's StringCodec, under the name the readers of this package use.
 */
public class StringCodec extends se.dradedex.util.StringCodec {
}
