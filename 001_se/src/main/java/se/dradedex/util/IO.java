package se.dradedex.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * File, path, text and property-file helpers.
 */
public class IO {

    private static final String THUMB_EXTENSION = "thm";

    // ---- names and paths ----------------------------------------------------------------

    /** "photo.JPG" gives "JPG"; no extension gives "". */
    public static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return dot > sep && dot >= 0 ? name.substring(dot + 1) : "";
    }

    public static String extensionOf(File file) {
        return extensionOf(file.getName());
    }

    /** The name without its extension: "photo.jpg" gives "photo". */
    public static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return dot > sep && dot > 0 ? name.substring(0, dot) : name;
    }

    public static String baseName(File file) {
        return baseName(file.getName());
    }

    /**
     * Joins two '/' separated paths with exactly one slash between them. An empty part leaves the
     * other unchanged, "/" as second part adds a trailing slash, and "." and ".." segments of the
     * second part are resolved against the first ("a/b" and "../c" give "a/c").
     */
    public static String combinePaths(String first, String second) {
        if (first == null || first.length() == 0) {
            return second;
        }
        if (second == null || second.length() == 0) {
            return first;
        }
        if (second.equals("/")) {
            return first.endsWith("/") ? first : first + '/';
        }
        StringBuilder buf = new StringBuilder(first);
        boolean trailing = second.endsWith("/");
        for (String seg : second.split("/")) {
            if (seg.length() == 0 || seg.equals(".")) {
                continue;
            }
            trimTrailingSlash(buf);
            int last = buf.lastIndexOf("/");
            String lastSeg = buf.substring(last + 1);
            if (seg.equals("..") && lastSeg.length() > 0 && !lastSeg.equals("..") && !lastSeg.equals(".") && !lastSeg.contains(":")) {
                // Keeps the leading "/" of an absolute path.
                buf.setLength(last + 1);
                continue;
            }
            if (buf.length() > 0 && buf.charAt(buf.length() - 1) != '/') {
                buf.append('/');
            }
            buf.append(seg);
        }
        if (buf.length() == 0) {
            return trailing ? "./" : ".";
        }
        if (trailing) {
            if (buf.charAt(buf.length() - 1) != '/') {
                buf.append('/');
            }
        } else {
            trimTrailingSlash(buf);
        }
        return buf.toString();
    }

    private static void trimTrailingSlash(StringBuilder buf) {
        while (buf.length() > 1 && buf.charAt(buf.length() - 1) == '/') {
            buf.setLength(buf.length() - 1);
        }
    }

    /**
     * The '/' separated path that leads from the folder base to path: ("a/b/c", "a") gives "b/c",
     * ("a", "a/b/c") gives "../..", equal paths give ".".
     */
    public static String relativePath(String path, String base) {
        List<String> to = segments(path), from = segments(base);
        int common = 0;
        while (common < to.size() && common < from.size() && to.get(common).equals(from.get(common))) {
            common++;
        }
        StringBuilder buf = new StringBuilder();
        for (int i = common; i < from.size(); i++) {
            buf.append(buf.length() > 0 ? "/.." : "..");
        }
        for (int i = common; i < to.size(); i++) {
            if (buf.length() > 0) {
                buf.append('/');
            }
            buf.append(to.get(i));
        }
        return buf.length() == 0 ? "." : buf.toString();
    }

    private static List<String> segments(String path) {
        List<String> list = new ArrayList<String>();
        for (String s : path.replace('\\', '/').split("/")) {
            if (s.length() > 0 && !s.equals(".")) {
                list.add(s);
            }
        }
        return list;
    }

    /** The path from the folder base to file, with '/' separators, e.g. "../res". */
    public static String relativePath(File file, File base) {
        Path to = file.getAbsoluteFile().toPath().normalize();
        Path from = base.getAbsoluteFile().toPath().normalize();
        if (to.getRoot() != null && !to.getRoot().equals(from.getRoot())) {
            return to.toUri().toString();
        }
        String rel = from.relativize(to).toString().replace(File.separatorChar, '/');
        return rel.length() == 0 ? "." : rel;
    }

    /** Resolves a path, relative or absolute, against a folder, normalizing "." and "..". */
    public static File resolvePath(File dir, String path) {
        if (path == null || path.length() == 0) {
            return dir;
        }
        File f = new File(path);
        if (!f.isAbsolute()) {
            f = new File(dir, path);
        }
        return f.toPath().normalize().toFile();
    }

    /** True if dir lies somewhere inside parent (not when they are the same folder). */
    public static boolean isSubdirectoryOf(File dir, File parent) {
        Path d = dir.getAbsoluteFile().toPath().normalize();
        Path p = parent.getAbsoluteFile().toPath().normalize();
        return !d.equals(p) && d.startsWith(p);
    }

    /**
     * A name that is safe in web addresses: accents are dropped and every character other than
     * ASCII letters, digits, '.', '-' and '_' becomes '_'. "Café Öl.jpg" gives "Cafe_Ol.jpg".
     */
    public static String webSafe(String name) {
        String s = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        StringBuilder buf = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_') {
                buf.append(c);
            } else {
                buf.append('_');
            }
        }
        return buf.toString();
    }

    /**
     * Percent-encodes (as UTF-8) the characters that may not appear in a URL, such as spaces and
     * non-ASCII letters, and leaves the URL syntax (":/?#&=" etc.) and existing %xx escapes alone.
     * "http://x.com/my album/" gives "http://x.com/my%20album/".
     */
    public static String urlEncode(String s) {
        StringBuilder buf = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                buf.append(c);
            } else if (c < 128 && c > 32 && "\"<>\\^`{|}%".indexOf(c) == -1) {
                buf.append(c);
            } else {
                int end = i + 1;
                if (Character.isHighSurrogate(c) && end < s.length()) {
                    end++;
                }
                for (byte b : s.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                    buf.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                            .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
                }
                i = end - 1;
            }
        }
        return buf.toString();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) != -1;
    }

    /** A file in dir named name, or "base-2.ext", "base-3.ext"… if that name is taken. */
    public static File ensureUnique(File dir, String name) {
        File f = new File(dir, name);
        String base = baseName(name), ext = extensionOf(name);
        for (int i = 2; f.exists(); i++) {
            f = new File(dir, base + '-' + i + (ext.length() > 0 ? "." + ext : ""));
        }
        return f;
    }

    // ---- thumbnail side files -----------------------------------------------------------

    /** True for a camera's separate thumbnail file (".thm"), which belongs to the video beside it. */
    public static boolean isThumbFile(File f) {
        return THUMB_EXTENSION.equalsIgnoreCase(extensionOf(f));
    }

    /**
     * The separate thumbnail file of a file: "MVI_1.AVI" gives "MVI_1.THM" if that exists, else
     * "MVI_1.thm". A thumbnail file maps to itself.
     */
    public static File thumbFile(File file) {
        if (isThumbFile(file)) {
            return file;
        }
        File parent = file.getParentFile();
        String base = baseName(file.getName());
        File upper = new File(parent, base + '.' + THUMB_EXTENSION.toUpperCase());
        if (upper.exists()) {
            return upper;
        }
        return new File(parent, base + '.' + THUMB_EXTENSION);
    }

    // ---- folders ------------------------------------------------------------------------

    /** Creates the folder with its missing parents; an existing folder is fine. */
    public static void createDirectories(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            Files.createDirectories(dir);
        }
    }

    /** Deletes the contents of a folder, keeping the folder. */
    public static void emptyDir(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
    }

    /** Deletes a folder with all it contains. */
    public static void deleteDir(File dir) throws IOException {
        delete(dir);
    }

    private static void delete(File f) throws IOException {
        // Links to folders are removed, never followed.
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
            emptyDir(f);
        }
        if (!f.delete() && f.exists()) {
            throw new IOException("Cannot delete " + f);
        }
    }

    /** The latest modification time of the folder and anything inside it. */
    public static long deepLastModified(File f) {
        long last = f.lastModified();
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                last = Math.max(last, deepLastModified(c));
            }
        }
        return last;
    }

    // ---- copying ------------------------------------------------------------------------

    /**
     * Copies a file, replacing the target. A folder is copied with its whole content. If dest is
     * an existing folder and src a file, the copy goes into that folder under src's name.
     */
    public static void copyFile(File src, File dest) throws IOException {
        copyFile(src, dest, true);
    }

    /**
     * As copyFile(src, dest), but an existing target is replaced only if replace is set and it
     * differs from src in size or modification time; otherwise it is left as it is. The copy
     * keeps src's modification time.
     */
    public static void copyFile(File src, File dest, boolean replace) throws IOException {
        if (src.isDirectory()) {
            copyDirectoryContent(src, dest, replace);
            return;
        }
        if (dest.isDirectory()) {
            dest = new File(dest, src.getName());
        }
        if (dest.exists()) {
            if (!replace || (dest.length() == src.length() && dest.lastModified() == src.lastModified())) {
                return;
            }
        }
        if (dest.getParentFile() != null) {
            createDirectories(dest.getParentFile().toPath());
        }
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /** Copies everything inside src into the folder dest (created if missing), subfolders too. */
    public static void copyDirectoryContent(File src, File dest, boolean replace) throws IOException {
        createDirectories(dest.toPath());
        File[] files = src.listFiles();
        if (files == null) {
            throw new IOException("Cannot list " + src);
        }
        for (File f : files) {
            File target = new File(dest, f.getName());
            if (f.isDirectory()) {
                copyDirectoryContent(f, target, replace);
            } else {
                copyFile(f, target, replace);
            }
        }
    }

    /** Copies everything a URL delivers to a stream, following redirects between http and https. */
    public static void downloadFile(URL url, OutputStream out) throws IOException {
        URLConnection conn = url.openConnection();
        for (int hops = 0; conn instanceof HttpURLConnection && hops < 5; hops++) {
            HttpURLConnection http = (HttpURLConnection) conn;
            http.setInstanceFollowRedirects(true);
            int code = http.getResponseCode();
            if (code >= 300 && code < 400 && http.getHeaderField("Location") != null) {
                URL next = new URL(url, http.getHeaderField("Location"));
                http.disconnect();
                url = next;
                conn = url.openConnection();
            } else if (code >= 400) {
                throw new IOException(url + ": " + code + " " + http.getResponseMessage());
            } else {
                break;
            }
        }
        try (InputStream in = conn.getInputStream()) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    /** Closes quietly; null is ignored. */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        }
    }

    // ---- contents -----------------------------------------------------------------------

    public static byte[] readBytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    public static void writeBytes(byte[] bytes, File f) throws IOException {
        try (OutputStream os = new FileOutputStream(f)) {
            os.write(bytes);
        }
    }

    /**
     * Reads a text file. A byte order mark decides the encoding; without one the text is read
     * as UTF-8 if it is valid UTF-8, else in the platform's encoding (ISO-8859-1 where that is
     * UTF-8 itself).
     */
    public static String readTextFile(File f) throws IOException {
        byte[] bytes = readBytes(f);
        Charset bom = StringCodec.detectSignature(bytes);
        if (bom != null) {
            String s = new String(bytes, bom);
            return s.startsWith("\uFEFF") ? s.substring(1) : s;
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException ex) {
            Charset fallback = Charset.defaultCharset();
            return new String(bytes, fallback.equals(StandardCharsets.UTF_8) ? StandardCharsets.ISO_8859_1 : fallback);
        }
    }

    /** Writes text as UTF-8. */
    public static void writeTextFile(String s, File f) throws IOException {
        writeTextFile(s, f, "UTF-8");
    }

    public static void writeTextFile(String s, File f, String encoding) throws IOException {
        writeBytes(s.getBytes(encoding), f);
    }

    /**
     * Writes text only if the file does not already hold exactly this content, so unchanged pages
     * keep their dates and need no new upload.
     */
    public static void writeChangedTextFile(String s, File f, String encoding) throws IOException {
        byte[] bytes = s.getBytes(encoding);
        if (f.isFile() && f.length() == bytes.length && Arrays.equals(bytes, readBytes(f))) {
            return;
        }
        writeBytes(bytes, f);
    }

    /** Loads a property file (ISO-8859-1 with \\u escapes). */
    public static Properties readPropertyFile(File f) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            props.load(in);
        }
        return props;
    }

    /** Loads a property file into a map that keeps the file's order. */
    public static Map readMapFile(File f) throws IOException {
        final Map<String, String> map = new LinkedHashMap<String, String>();
        Properties props = new Properties() {
            @Override
            public synchronized Object put(Object key, Object value) {
                map.put((String) key, (String) value);
                return super.put(key, value);
            }
        };
        try (InputStream in = new FileInputStream(f)) {
            props.load(in);
        }
        return map;
    }

    /** Stores a map as a property file, with keys and values as strings, in the map's order. */
    public static void writeMapFile(Map map, File f) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            Properties one = new Properties();
            one.setProperty(String.valueOf(e.getKey()), e.getValue() == null ? "" : e.getValue().toString());
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            one.store(line, null);
            // Drop the date comment that store writes first.
            String s = line.toString("ISO-8859-1");
            buf.write(s.substring(s.indexOf('\n') + 1).getBytes(StandardCharsets.ISO_8859_1));
        }
        writeBytes(buf.toByteArray(), f);
    }
}
