package se.dradedex.milenix;

import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Writes the program's log records to a stream, the console window's, at the logging level of the
 * preferences. Unlike java.util.logging.ConsoleHandler it follows System.out as it is when
 * created, not System.err.
 */
public class MyConsoleHandler extends Handler {

    private final PrintStream out;

    public MyConsoleHandler(PrintStream out) {
        this.out = out;
        setFormatter(new SimpleFormatter());
        setLevel(Config.getConfig().getLoggingLevel().getLevel());
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String s;
        try {
            s = getFormatter().format(record);
        } catch (Exception ex) {
            reportError(null, ex, java.util.logging.ErrorManager.FORMAT_FAILURE);
            return;
        }
        out.print(s);
        out.flush();
    }

    @Override
    public void flush() {
        out.flush();
    }

    @Override
    public void close() {
        flush();
    }
}
