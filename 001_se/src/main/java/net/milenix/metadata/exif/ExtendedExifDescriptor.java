package net.milenix.metadata.exif;

import com.drew.metadata.Directory;
import com.drew.metadata.exif.ExifDescriptorBase;
import com.drew.metadata.exif.ExifDirectoryBase;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Decodes the EXIF user comment, whose first 8 bytes name the character code (ASCII, UNICODE or
 * JIS) and are followed by the text.
 */
public class ExtendedExifDescriptor extends ExifDescriptorBase {

    private static final int ENCODING_REGION_LENGTH = 8;

    public ExtendedExifDescriptor(Directory directory) {
        super(directory);
    }

    public String getUserCommentDescription()
    {
        if (!_directory.containsTag(ExifDirectoryBase.TAG_USER_COMMENT))
            return null;

        byte[] commentBytes = _directory.getByteArray(ExifDirectoryBase.TAG_USER_COMMENT);
        if(commentBytes.length == 0)
        {
            // An empty tag yields "" rather than null, so callers can tell it apart from a missing
            // tag.
            return "";
        }

        // Maps the encoding name found in the comment header to the charset used for decoding
        Map<String, String> encmap = new HashMap<String, String>();
        encmap.put("ASCII", System.getProperty("milenix.file.encoding"));
        encmap.put("UNICODE","UTF-16LE");
        encmap.put("JIS","Shift-JIS");

        try {
            // A comment shorter than 8 bytes cannot hold the header, so it is decoded whole with
            // the default file encoding.
            if (commentBytes.length >= ENCODING_REGION_LENGTH) {
                //We have enough bytes to read the encoding region
                String encodingRegion = new String(commentBytes, 0, ENCODING_REGION_LENGTH);

                //And see if we have the encoding there
                for (String encodingName : encmap.keySet()) {
                    if (encodingRegion.startsWith(encodingName)) {
                        String destEncoding = encmap.get(encodingName);
                        //Having found the encoding used to encode the comment, we need the actual comment
                        if (destEncoding == null)
                            destEncoding = System.getProperty("milenix.file.encoding");

                        //We don't want any spaces between the encoding name and the comment, so let's find where it starts
                        int j = encodingName.length();
                        // Skips NUL and space padding after the name. The first other byte inside
                        // the 8-byte header is where the text starts.
                        while(j < ENCODING_REGION_LENGTH) {
                            byte b = commentBytes[j];
                            if (b != 0 && b != 0x20)
                                return decodeString(commentBytes, j, commentBytes.length - j, destEncoding).trim();
                            j++;
                        }

                        //Okay, everything was just spaces. One more try...
                        return decodeString(commentBytes, ENCODING_REGION_LENGTH, commentBytes.length - ENCODING_REGION_LENGTH, destEncoding).trim();
                    }
                }
            }

            // If we got here, fall back to the default file encoding
            return new String(commentBytes, System.getProperty("milenix.file.encoding")).trim();
        }
        catch (UnsupportedEncodingException ex) {
            // An unknown charset name gives null, the same result as a missing tag.
            return null;
        }
    }

    private static String decodeString(byte[] bytes, int offset, int length, String suggestedEncoding) throws UnsupportedEncodingException {
        if (suggestedEncoding.startsWith("UTF-16")) {
            //Okay, just a quick check to see if it really is UTF-16LE, not UTF-16BE
            int evenZeros = 0, oddZeros = 0;
            for (int i = offset; i + 1 < offset + length; i += 2) {
                if (bytes[i] == 0)
                    evenZeros++;
                if (bytes[i + 1] == 0)
                    oddZeros++;
            }
            // ASCII-range text has zero high bytes: at odd offsets when stored low byte first, at
            // even offsets when stored high byte first. Little-endian is used unless the even
            // offsets hold more zeros.
            suggestedEncoding = evenZeros > oddZeros ? "UTF-16BE" : "UTF-16LE";
        }
        return new String(bytes, offset, length,suggestedEncoding);
    }
}
