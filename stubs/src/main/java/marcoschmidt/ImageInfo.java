/*
 * Stand-in for the ImageInfo class as the program used it (marcoschmidt.ImageInfo): the served
 * org.devlib.schmidt:imageinfo class plus setEncoding, the character set of comments.
 */
package marcoschmidt;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ImageInfo extends org.devlib.schmidt.imageinfo.ImageInfo {

    private Charset encoding;

    /**
     * Character set the comment bytes are decoded with (name as for java.nio.charset.Charset);
     * null or an unknown name keeps ISO-8859-1.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding != null && Charset.isSupported(encoding) ? Charset.forName(encoding) : null;
    }

    /** The comment, its bytes decoded with the encoding. */
    @Override
    public String getComment(int index) {
        String comment = super.getComment(index);
        // The parent keeps comment bytes as ISO-8859-1 characters, one per byte.
        return comment == null || encoding == null ? comment
                : new String(comment.getBytes(StandardCharsets.ISO_8859_1), encoding);
    }
}
