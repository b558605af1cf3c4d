/*
 * Wraps a script error together with the File it came from, which getFile returns. The factory of
 * splits a trailing " @ line N, column M" location off the cause's message and keeps the caller's
 * line number unless that is -1. Messages from a javax.script cause lose their " in <fileName>"
 * suffix, since the file name is passed up separately.
 */
package se.dradedex.util;

import java.io.File;
import java.util.Scanner;

/**
 * A ScriptException that has knowledge about which file that was responsible for it.
 *
 */
public class ScriptException extends javax.script.ScriptException implements ContextualException {

	private File file;

	public ScriptException(String message, File file, int lineNumber, int columnNumber) {
		super(message, file.getName(), lineNumber, columnNumber);
		this.file = file;
	}

	public ScriptException(String message, File file, int lineNumber) {
		super(message, file.getName(), lineNumber);
		this.file = file;
	}

	public ScriptException(Throwable cause, File file, int lineNumber) {
		super(getDetailedMessageFromCause(cause), file.getName(), lineNumber);
		initCause(cause.getCause());
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public static ScriptException of(Throwable cause, File file, int lineNumber) {
		String msg = getDetailedMessageFromCause(cause);

		int line = -1, column = -1;

		// extract a trailing " @ line N, column M" location from the message
		int atIndex = msg != null ? msg.indexOf(" @ line ") : -1;
		if (atIndex != -1) {
			String locPart = msg.substring(atIndex);
			msg = msg.substring(0, atIndex);

			Scanner sc = new Scanner(locPart).useDelimiter(" |,|\\.");
			while (sc.hasNext()) {
				String token = sc.next();
				if (token.equals("line"))
					line = sc.nextInt();
				else if (token.equals("column")) {
					column = sc.nextInt();
					break;
				}
			}
		}

		// The column stays -1 when the message has no location.
		return new ScriptException(msg, file, lineNumber != -1 ? lineNumber : line, column);
	}

	private static String getDetailedMessageFromCause(Throwable cause) {
		String msg = cause.getMessage();
		if (cause instanceof javax.script.ScriptException) {
			javax.script.ScriptException se = (javax.script.ScriptException)cause;
			// strip the file location from the message since it is added anyway
			int locationIndex = msg.indexOf(" in "+ se.getFileName());
			if (locationIndex != -1)
				msg = msg.substring(0, locationIndex);
		}
		return msg;
	}
}
