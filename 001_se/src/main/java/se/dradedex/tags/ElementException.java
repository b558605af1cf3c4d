package se.dradedex.tags;

import java.io.File;

import se.dradedex.util.ContextualException;

/**
 * An error in a template or other tagged text, with the file and line it was found at when known.
 * The message names them, e.g. "Missing </ja:if> (index.htt, line 12)".
 */
public class ElementException extends Exception implements ContextualException {

    private final File file;
    private final int line;

    public ElementException(String message) {
        this(message, (File) null, -1);
    }

    /** An error at the start of a part of a template. */
    public ElementException(String message, Section context) {
        this(message, context != null ? context.getSourceFile() : null, context != null ? context.getSourceLineNumber(0) : -1);
    }

    public ElementException(String message, File file, int line) {
        super(message);
        this.file = file;
        this.line = line;
    }

    /** A failure of code run for a template, e.g. a script error. */
    public ElementException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        this.file = cause instanceof ContextualException ? ((ContextualException) cause).getFile() : null;
        this.line = -1;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public String getMessage() {
        String msg = super.getMessage();
        if (file == null && line <= 0) {
            return msg;
        }
        StringBuilder buf = new StringBuilder(msg != null ? msg : "").append(" (");
        if (file != null) {
            buf.append(file.getName());
        }
        if (line > 0) {
            buf.append(file != null ? ", line " : "line ").append(line);
        }
        return buf.append(')').toString();
    }
}
