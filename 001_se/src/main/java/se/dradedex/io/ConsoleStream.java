package se.dradedex.io;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A stream that shows what is written to it in a text area, decoded in the platform's encoding
 * (as a PrintStream encodes it). Text is appended on the event dispatch thread at each flush or
 * line end; the area keeps the last million characters.
 */
public class ConsoleStream extends OutputStream {

    private static final int MAX_CHARS = 1000000;

    private final JTextArea area;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);

    public ConsoleStream(JTextArea area) {
        this.area = area;
    }

    @Override
    public synchronized void write(int b) {
        pending.write(b);
        if (b == '\n') {
            flush();
        }
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        pending.write(b, off, len);
        flush();
    }

    @Override
    public synchronized void flush() {
        if (pending.size() == 0) {
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(pending.toByteArray());
        CharBuffer out = CharBuffer.allocate(in.remaining() + 8);
        decoder.decode(in, out, false);
        // Bytes of a character cut off at the end wait for the next write.
        byte[] rest = new byte[in.remaining()];
        in.get(rest);
        pending.reset();
        pending.write(rest, 0, rest.length);
        out.flip();
        final String text = out.toString();
        if (text.length() > 0) {
            SwingUtilities.invokeLater(() -> {
                area.append(text);
                int excess = area.getDocument().getLength() - MAX_CHARS;
                if (excess > 0) {
                    area.replaceRange("", 0, excess);
                }
                area.setCaretPosition(area.getDocument().getLength());
            });
        }
    }
}
