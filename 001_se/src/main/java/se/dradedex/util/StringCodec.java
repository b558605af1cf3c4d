package se.dradedex.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Converts between strings and bytes with an optional byte order mark ("signature"). Decoding
 * honours a byte order mark when there is one and falls back to the given encoding otherwise.
 */
public class StringCodec {

    private static final Charset UTF_32BE = Charset.forName("UTF-32BE");
    private static final Charset UTF_32LE = Charset.forName("UTF-32LE");

    private boolean addSignature = false;

    /** Whether encode puts a byte order mark first when the encoding is a Unicode one. */
    public void setAddSignature(boolean addSignature) {
        this.addSignature = addSignature;
    }

    public byte[] encode(String s, String encoding) throws UnsupportedEncodingException {
        Charset cs = charset(encoding);
        // Java's plain "UTF-16" writes its own big-endian mark.
        if (addSignature && cs.name().startsWith("UTF-") && !cs.name().equals("UTF-16")) {
            s = '\uFEFF' + s;
        }
        return s.getBytes(cs);
    }

    /**
     * Decodes bytes in the encoding their byte order mark names (the mark itself is dropped), or
     * in the given encoding if there is no mark.
     */
    public String decode(byte[] bytes, String defaultEncoding) throws UnsupportedEncodingException {
        Charset cs = detectSignature(bytes);
        if (cs == null) {
            return new String(bytes, charset(defaultEncoding));
        }
        String s = new String(bytes, cs);
        return s.length() > 0 && s.charAt(0) == '\uFEFF' ? s.substring(1) : s;
    }

    /** True if every character of s can be written in the encoding. */
    public static boolean isEncodable(String s, String encoding) {
        try {
            CharsetEncoder enc = Charset.forName(encoding).newEncoder();
            return enc.canEncode(s);
        } catch (IllegalArgumentException | UnsupportedOperationException ex) {
            return false;
        }
    }

    /** The encoding named by a byte order mark at the start of bytes, or null if there is none. */
    public static Charset detectSignature(byte[] b) {
        if (b.length >= 4 && b[0] == 0 && b[1] == 0 && (b[2] & 0xff) == 0xFE && (b[3] & 0xff) == 0xFF) {
            return UTF_32BE;
        }
        if (b.length >= 4 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE && b[2] == 0 && b[3] == 0) {
            return UTF_32LE;
        }
        if (b.length >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF) {
            return StandardCharsets.UTF_8;
        }
        if (b.length >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF) {
            return StandardCharsets.UTF_16BE;
        }
        if (b.length >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE) {
            return StandardCharsets.UTF_16LE;
        }
        return null;
    }

    private static Charset charset(String encoding) throws UnsupportedEncodingException {
        try {
            return Charset.forName(encoding);
        } catch (IllegalArgumentException ex) {
            throw new UnsupportedEncodingException(encoding);
        }
    }
}
