package net.milenix.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.sanselan.util.IOUtils;

import se.dradedex.util.StringCodec;

/**
 * A class for reading textfiles in an auto-detecting Byte order mark way.
 * <p>
 * The whole file is read and decoded up front, with the added functionality
 * that the encoding can be automatically detected if it has a BOM. If no BOM
 * exists it will default to the system default or specified encoding.
 * </p>
 */
public class AutoDetectingFileReader extends StringReader
{
    public AutoDetectingFileReader(File file) throws FileNotFoundException, UnsupportedEncodingException, IOException
    {
        // The platform default encoding applies when no BOM is found.
        this(file, System.getProperty("file.encoding"));
    }

    public AutoDetectingFileReader(File file, String charsetEncoding) throws FileNotFoundException, UnsupportedEncodingException, IOException
    {
        // An unknown or malformed name throws an unchecked exception from Charset.forName, not
        // UnsupportedEncodingException.
        this(file, Charset.forName(charsetEncoding));
    }

    public AutoDetectingFileReader(File file, Charset charset) throws FileNotFoundException, UnsupportedEncodingException, IOException
    {
        super(decode(file, charset));
    }

    /**
     * Static because it must run inside the super() call, before the instance exists; the whole
     * file is read into memory at once.
     */
    private static String decode(File file, Charset charset) throws IOException
    {
        StringCodec codec = new StringCodec();
        return codec.decode(IOUtils.getFileBytes(file), charset.name());
    }
}
