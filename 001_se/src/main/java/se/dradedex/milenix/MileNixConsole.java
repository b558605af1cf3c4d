package se.dradedex.milenix;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;

/**
 * The command-line mode: MileNix -name value … makes an album without a window. The option
 * -projectFile names the project (a .jap file, or a folder holding milenix-settings.jap) whose
 * settings are loaded; every other option sets the engine property of that name over them (e.g.
 * -directory, -outputDirectory, -skin, -style, -appendImages false); -smart makes only what
 * changed since the last make. The album is made when the constructor returns.
 */
public class MileNixConsole {

    public MileNixConsole(Properties options) throws Exception {
        MileNix.logger.addHandler(new MyConsoleHandler(System.out));
        AlbumBean engine = new AlbumBean(MileNixContext.getInstance());
        Properties settings = new Properties();
        String projectName = options.getProperty("projectFile");
        if (projectName != null) {
            File projectFile = new File(projectName);
            if (projectFile.isDirectory()) {
                projectFile = new File(projectFile, MileNixFrame.PROJECT_FILE_NAME);
            }
            if (!projectFile.isFile()) {
                throw new FileNotFoundException("No project file " + projectFile);
            }
            System.out.println("Project " + projectFile.getAbsolutePath());
            settings.putAll(MileNixUtilities.importProject(projectFile));
        }
        settings.putAll(options);
        settings.remove("projectFile");
        boolean smart = settings.containsKey("smart") && !"false".equals(settings.remove("smart"));
        engine.setProperties(settings);
        if (engine.getDirectory() == null || engine.getDirectory().length() == 0) {
            throw new IllegalArgumentException("No image folder: give -projectFile or -directory");
        }
        engine.addAlbumBeanListener(new AlbumBeanAdapter() {
            @Override
            public void imageProcessingStarted(AlbumBeanEvent e) {
                // Only the steps of a folder, not every picture.
                if (e.imageNum == 0 && e.msg != null) {
                    System.out.println(e.directory + ": " + e.msg);
                }
            }

            @Override
            public void errorOccured(Throwable t, File f) {
                System.err.println("Error processing " + f + ": " + t);
            }
        });
        System.out.println("Making album of " + engine.getDirectory() + " with skin " + engine.getSkin());
        MakeResult result = smart ? engine.smartMakeAlbum() : engine.makeAlbum();
        System.out.println("Album made in " + engine.getInterpretedOutputDirectory().getAbsolutePath());
        if (result != null && result.isDirty()) {
            System.out.println("Some images are out of date with the image settings: use -smart to remake them");
        }
    }
}
