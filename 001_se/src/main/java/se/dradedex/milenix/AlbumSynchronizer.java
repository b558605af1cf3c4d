/*
 * Mirrors album changes onto the published output directory. translate maps an album object to its
 * path there, and the other methods move or delete the files generated from it: published copy,
 * video, thumbnail, closeup image, closeup page, hi-res image or web page. Every move and delete
 * does nothing unless the configuration enables output synchronization. When the image and output
 * directories are the same, the object's own file is left alone and only the derived files are
 * touched.
 */
package se.dradedex.milenix;

import java.io.File;

import se.dradedex.io.CachedFile;
import se.dradedex.util.IO;

public class AlbumSynchronizer {

	public static boolean debugMode = false;
	protected AlbumBean engine;

	public AlbumSynchronizer(AlbumBean engine) {
		this.engine = engine;
	}

	/**
	 * Example: output directory /out and path from root "trip/a.jpg" give /out/trip/a.jpg.
	 */
	public File translate(AlbumObject ao) {
		File rootOutputDirectory = engine.getInterpretedOutputDirectory();
		return new File(rootOutputDirectory, ao.getPathFromRoot());
	}

	/**
	 * from and to are treated as output-side paths; every derived file location is computed from
	 * them with the helpers below.
	 */
	public void moveTo(AlbumObject ao, File from, File to) {
		if (!Config.getConfig().isSynchronizeOutputDirectory()) {
			return;
		}
		File rootImageDir = new File(engine.getDirectory());
		File rootOutputDir = engine.getInterpretedOutputDirectory();
		// With identical directories, from is the source image itself, so it is moved only when
		// the two directories differ.
		if (!rootImageDir.equals(rootOutputDir)) {
			// Move published images
			moveFile(from, to);
		}
		if (ao.getCategory() == Category.video) {
			moveFile(getVideoFile(from), getVideoFile(to));
		}
		// Web pages move only their page. Any other non-directory, videos included, also moves its
		// thumbnail, closeup and closeup page, and its hi-res copy when one exists.
		if (ao.getCategory() == Category.webPage) {
			moveFile(getWebPage(from), getWebPage(to));
		} else {
			if (!from.isDirectory()) {
				moveFile(getThumbnailFile(from), getThumbnailFile(to));
				moveFile(getCloseupFile(from), getCloseupFile(to));
				moveFile(getCloseupPage(from), getCloseupPage(to));
				if (getHiResFile(from).exists())
					moveFile(getHiResFile(from), getHiResFile(to));
			}
		}
	}

	/**
	 * The object is translated before the configuration check, and the check then decides whether
	 * anything is deleted.
	 */
	public void delete(AlbumObject ao) {
		File file = translate(ao);
		if (!Config.getConfig().isSynchronizeOutputDirectory()) {
			return;
		}
		File rootImageDir = new File(engine.getDirectory());
		File rootOutputDir = engine.getInterpretedOutputDirectory();
		if (file.isDirectory()) {
			// Remove output subdirectory
			if (!rootImageDir.equals(rootOutputDir)) {
				deleteDirRecursively(file);
				log("Deleted directory " + file);
			}
		} else {
			// Remove published images
			if (ao.getCategory() == Category.webPage) {
				// A web page's generated page is deleted even when the image and output
				// directories are the same.
				getWebPage(file).delete();
			} else {
				if (!rootImageDir.equals(rootOutputDir)) {
					deleteFile(file);
					if (ao.getCategory() == Category.video) {
						deleteFile(getVideoFile(file));
					}
				}
				deleteFile(getThumbnailFile(file));
				deleteFile(getCloseupFile(file));
				deleteFile(getCloseupPage(file));
				deleteFile(getHiResFile(file));
			}
		}
	}

	/**
	 * With no category to go by, a video output file is tried for every non-directory whenever the
	 * directories differ.
	 */
	public void delete(File file) {
		if (!Config.getConfig().isSynchronizeOutputDirectory()) {
			return;
		}
		File rootImageDir = new File(engine.getDirectory());
		File rootOutputDir = engine.getInterpretedOutputDirectory();
		if (file.isDirectory()) {
			// Remove output subdirectory
			if (!rootImageDir.equals(rootOutputDir)) {
				deleteDirRecursively(file);
				log("Deleted directory " + file);
			}
		} else {
			// Remove published images
			if (!rootImageDir.equals(rootOutputDir)) {
				deleteFile(file);
				deleteFile(getVideoFile(file));
			}
			deleteFile(getThumbnailFile(file));
			deleteFile(getCloseupFile(file));
			deleteFile(getCloseupPage(file));
			deleteFile(getHiResFile(file));
		}
	}

	public void deleteOriginal(AlbumObject ao) {
		if (!Config.getConfig().isSynchronizeOutputDirectory()) {
			return;
		}
		File rootImageDir = new File(engine.getDirectory());
		File rootOutputDir = engine.getInterpretedOutputDirectory();
		if (!rootImageDir.equals(rootOutputDir)) {
			deleteFile(translate(ao));
		}
	}

	/**
	 * Depth-first, so each directory is emptied before its own delete; failed deletes are silent.
	 */
	private static void deleteDirRecursively(File dir) {
		for (File f : CachedFile.listFiles(dir)) {
			if (f.isDirectory()) {
				deleteDirRecursively(f);
			} else {
				f.delete();
			}
		}
		dir.delete();
	}

	/**
	 * A missing file is a no-op, and only successful deletes are logged.
	 */
	private static void deleteFile(File f) {
		if (f.delete()) {
			log("Deleted " + f);
		}
	}

	/**
	 * Creates the whole parent chain of the target first; a failed rename is silent.
	 */
	private static void moveFile(File from, File to) {
		to.getParentFile().mkdirs();
		if (from.renameTo(to)) {
			log("Moved " + from + " to " + to);
		}
	}

	private File getVideoFile(File translatedFile) {
		return engine.getVideoProcessor().getOutputVideoFile(translatedFile, translatedFile.getParentFile());
	}
	/**
	 * Example: /out/trip/a.jpg gives /out/trip/<thumbnail dir>/<engine target name of "a.jpg">;
	 * the closeup and hi-res helpers follow the same pattern with their own directories.
	 */
	private File getThumbnailFile(File translatedFile) {
		File thumbDir = new File(translatedFile.getParentFile(), engine.getThumbnailDirectory());
		return new File(thumbDir, engine.getTargetName(translatedFile.getName()));
	}
	private File getCloseupFile(File translatedFile) {
		File slidesDir = new File(translatedFile.getParentFile(), engine.getSlideDirectory());
		return new File(slidesDir, engine.getTargetName(translatedFile.getName()));
	}
	private File getHiResFile(File translatedFile) {
		File hiResDir = new File(translatedFile.getParentFile(), engine.getHiResDirectory());
		return new File(hiResDir, engine.getTargetName(translatedFile.getName()));
	}
	/**
	 * Unlike the image helpers, the page name is IO.baseName of the file name plus the engine's
	 * page extension, inside the slide directory.
	 */
	private File getCloseupPage(File translatedFile) {
		File slidesDir = new File(translatedFile.getParentFile(), engine.getSlideDirectory());
		return new File(slidesDir, IO.baseName(translatedFile.getName())+engine.getPageExtension());
	}
        private File getWebPage(File translatedFile) {
		return new File(translatedFile.getParentFile(), IO.baseName(translatedFile.getName())+engine.getPageExtension());
        }

	private static void log(String s) {
		if (debugMode) {
			System.out.println(s);
		}
	}
}
