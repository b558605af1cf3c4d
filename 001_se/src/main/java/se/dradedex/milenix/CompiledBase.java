package se.dradedex.milenix;

import java.io.File;
import java.util.Map;

/**
 * Base of skin code compiled to Java (kept in the skin's lib folder) instead of scripts. It gives
 * the compiled code what scripts get as global variables while an album is made: the engine, the
 * main window (null when running headless), the root folder and the root output folder.
 */
public class CompiledBase {

    protected final AlbumBean engine;
    protected final MileNixFrame window;
    protected final AlbumObject rootFolder;
    protected final File rootOutputDirectory;

    public CompiledBase(AlbumBean engine) {
        this.engine = engine;
        Map<String, Object> globals = engine.globalVariables;
        if (globals != null && globals.containsKey("rootFolder")) {
            window = (MileNixFrame) globals.get("window");
            rootFolder = (AlbumObject) globals.get("rootFolder");
            rootOutputDirectory = (File) globals.get("rootOutputDirectory");
        } else {
            // Outside album making: the engine's current state
            window = MileNixContext.getInstance().getFrame();
            rootFolder = engine.root;
            rootOutputDirectory = engine.rootOutputDir;
        }
    }
}
