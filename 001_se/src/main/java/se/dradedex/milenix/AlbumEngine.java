package se.dradedex.milenix;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import javax.script.ScriptException;

import se.dradedex.tags.ElementException;

/**
 * The album making contract: the image folder, the variables handed to the skin and the make
 * operations.
 */
public interface AlbumEngine {

    void setDirectory(String directory);

    String getDirectory();

    void setUserVariables(Map userVariables);

    Map getUserVariables();

    void setSkinVariables(Map skinVariables);

    Map getSkinVariables();

    /**
     * Applies project settings (bean properties plus skin and user variables).
     */
    void setProperties(Properties props);

    /**
     * Makes the whole album.
     */
    MakeResult makeAlbum() throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException;

    /**
     * Makes the album, remaking only what changed since it was last made.
     */
    MakeResult smartMakeAlbum() throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException;
}
