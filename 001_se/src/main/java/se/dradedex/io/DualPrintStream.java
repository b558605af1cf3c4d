/*
 * Copies everything written to it into two print streams. An inner OutputStream hands each write,
 * flush and close first to one stream and then to the other. The outer PrintStream has autoflush
 * on, so println and writes that hold a newline flush both streams.
 */
package se.dradedex.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A print stream that writes everything to two streams, e.g. the original System.out and the
 * console window.
 */
public class DualPrintStream extends PrintStream {

    public DualPrintStream(final PrintStream first, final PrintStream second) {
        super(new OutputStream() {
            @Override
            public void write(int b) {
                first.write(b);
                second.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                first.write(b, off, len);
                second.write(b, off, len);
            }

            @Override
            public void flush() {
                first.flush();
                second.flush();
            }

            // Closing this stream also closes both wrapped streams.
            @Override
            public void close() throws IOException {
                first.close();
                second.close();
            }
        }, true);
    }
}
