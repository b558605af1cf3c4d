package se.dradedex.io;

import java.io.PrintStream;

/**
 * A print stream that passes everything on to another stream and calls dataPrinted after each
 * write, e.g. to show that errors were printed.
 */
public abstract class NotifyingPrintStream extends PrintStream {

    public NotifyingPrintStream(PrintStream target) {
        super(target, true);
    }

    @Override
    public void write(int b) {
        super.write(b);
        dataPrinted();
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        if (len > 0) {
            dataPrinted();
        }
    }

    /** Called after data has been written, on the writing thread. */
    public abstract void dataPrinted();
}
