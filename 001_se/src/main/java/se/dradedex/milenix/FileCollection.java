package se.dradedex.milenix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import se.dradedex.io.CachedFile;
import se.dradedex.io.CachedLinkFile;
import se.dradedex.io.LinkFile;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;

/**
 * This class is responsible for combining files from the file system with
 * any ordering and exclusion information from the 
 * albumfiles.txt file in a directory.
 */

class FileCollection implements Serializable {

	public static final String META_FILE_NAME = "meta.properties";
	AlbumBean engine;
	File baseDir;
	Set<String> excluded = new HashSet<String>();
	private final Pattern tabDelim = Pattern.compile("\t");
	private FileCache fileCache = new FileCache();

	/**
	 * Creates an instance with the files in the given directory as scope.
	 */
	public FileCollection(AlbumBean engine, File baseDir) {
		this.engine = engine;
		this.baseDir = baseDir;
	}

	/**
	 * Returns the directory used as basis for this instance.
	 */
	public File getBaseDir() {
		return baseDir;
	}

	/**
	 * Parses a raw albumfiles.txt row: the first tab token is the name, and an optional second
	 * token is a link target.
	 */
	private File getFile(String line, Map<String, File> existing) {
		StringTokenizer tokens = new StringTokenizer(line, "\t");
		String fileName = tokens.nextToken();
		if (tokens.hasMoreTokens()) {
			String targetPath = tokens.nextToken();
			// An excluded link row resolves to the target with "-" appended. The caller re-parses
			// the row without the dash when that file does not exist.
			if (fileName.startsWith("-"))
				targetPath += "-";
			// Separators are made native: '/' becomes '\' on Windows, and '\' becomes '/'
			// elsewhere.
			if (Platform.isWindows() && targetPath.indexOf('/') != -1)
				targetPath = targetPath.replace('/', File.separatorChar);
			else if (targetPath.indexOf('\\') != -1)
				targetPath = targetPath.replace('\\', File.separatorChar);
			// An existing file of the same name (case-insensitive) takes precedence over the link
			// target.
			File found = existing.get(fileName.toLowerCase());
			//This is a linked file, but is it real or not?
			//A real link exists but an unreal does not (since the base does not exist).
			if (found != null)
				return found;
			//Real or not the line will look the same. And we can't create the link here since that would cause hysterises
			return CachedLinkFile.create(baseDir, fileName, fileCache.get(new File(targetPath)));
		} else {
			// Without a target, a relative name resolves in baseDir and prefers the listed File
			// object. An absolute path becomes a link named after its last element.
			File f = new CachedFile(fileName);
			if (!f.isAbsolute()) {
				f = new CachedFile(baseDir, fileName);
				File found = existing.get(fileName.toLowerCase());
				if (found != null)
					f = found;
			} else {
				//This is a linked file, but is it real or not?
				//A real link exists but an unreal does not (since the base does not exist).
				return CachedLinkFile.create(baseDir, f.getName(), fileCache.get(f));
			}
			return f;
		}
	}

	/**
	 * Same rules as the line version, but an empty second column means no target. This lets
	 * "name\t\ttime" rows carry only a time.
	 */
	private File getFile(String[] cols, Map<String, File> existing) {
		String fileName = cols[0];
		if (cols.length > 1 && cols[1].length() > 0) {
			String targetPath = cols[1];
			if (fileName.startsWith("-"))
				targetPath += "-";
			if (Platform.isWindows() && targetPath.indexOf('/') != -1)
				targetPath = targetPath.replace('/', File.separatorChar);
			else if (targetPath.indexOf('\\') != -1)
				targetPath = targetPath.replace('\\', File.separatorChar);
			File found = existing.get(fileName.toLowerCase());
			//This is a linked file, but is it real or not?
			//A real link exists but an unreal does not (since the base does not exist).
			if (found != null)
				return found;
			//Real or not the line will look the same. And we can't create the link here since that would cause hysterises
			return CachedLinkFile.create(baseDir, fileName, fileCache.get(new File(targetPath)));
		} else {
			File f = new CachedFile(fileName);
			if (!f.isAbsolute()) {
				f = new CachedFile(baseDir, fileName);
				File found = existing.get(fileName.toLowerCase());
				if (found != null)
					f = found;
			} else {
				//This is a linked file, but is it real or not?
				//A real link exists but an unreal does not (since the base does not exist).
				return CachedLinkFile.create(baseDir, f.getName(), fileCache.get(f));
			}
			return f;
		}
	}

	/**
	 * Get files in this directory according to the content of albumfiles.txt
	 * and excluding excluded files.
	 * @param ff The filter used to select files.
	 */
	public File[] listFiles(FileFilter ff) {
		return listFiles(ff, false);
	}

	/**
	 * Get files in this directory according to the content of albumfiles.txt.
	 * @param ff The filter used to select files.
	 * @param includeExcluded Indicates whether excluded should be included in the result.
	 * Excluded files are marked with a dash "-" preceding their name.
	 */
	public File[] listFiles(FileFilter ff, boolean includeExcluded) {
		return listFiles(ff, includeExcluded, false);
	}

	/**
	 * Without albumfiles.txt the plain filtered listing is returned. Otherwise listed rows come
	 * first in file order, then unlisted files.
	 */
	public File[] listFiles(FileFilter ff, boolean includeExcluded, boolean includeMissing) {
		CachedFile[] all = CachedFile.listFiles(baseDir);
		HashMap<String, File> allExisting = mapFiles(all);
		CachedFile[] content = CachedFile.filter(all, ff);
		// Looked up in the unfiltered listing, so the file is found even when the filter rejects
		// it.
		File albumfilesFile = allExisting.get("albumfiles.txt");
		if (albumfilesFile == null)
			return content;
		try {
			// Built from filtered content, so rows reuse only File objects the filter accepts.
			HashMap<String, File> existing = mapFiles(content);
			excluded = new HashSet<String>();
			Map<String, File> list = new LinkedHashMap<String, File>();
			String text = IO.readTextFile(albumfilesFile);
			BufferedReader reader = new BufferedReader(new StringReader(text));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() == 0 || line.charAt(0) == '#')
					continue;
				if (line.equals("and the path to the right is the target path.")) //Skip stray text line
					continue;
				if (new StringTokenizer(line, "\t").countTokens() == 0) //Row of only tabs has no name
					continue;
				File f = getFile(line, existing);
				if ("true".equals(System.getProperty("blockLinks", "false")) && f instanceof LinkFile) //Block all link files from being processed
					continue;
				if (line.startsWith("-") && !f.exists()) { //The link exist and the source does not exists (otherwise excluded is just the link version)
					f = getFile(line.substring(1), existing);
					excluded.add(f.getName());
					if (includeExcluded && (includeMissing && f instanceof LinkFile || f.exists()) && ff.accept(f))
						list.put(f.getName(), f); //Replace old version with newly excluded version
					//If not included then either the link should be created or we will have a missing file. But since
					//we already have a non link version we have done all we need to do, except to let the target be current
					continue;
				}
				if ((includeMissing && f instanceof LinkFile || f.exists()) && ff.accept(f))
					list.put(f.getName(), f);
			}
			for (File f : content) {
				if (!list.containsKey(f.getName()) && engine.isExcludeByDefault())
					excluded.add(f.getName());
				// Putting a name that is already in the LinkedHashMap replaces its value but keeps
				// its original position.
				if (includeExcluded || !excluded.contains(f.getName()))
					list.put(f.getName(), f);
			}
			return list.values().toArray(new File[list.size()]);
		} catch (IOException ex) {
			ex.printStackTrace(System.err);
			// Read failures surface unchecked, carrying only the exception's text.
			throw new RuntimeException(ex.toString());
		}
	}

	/**
	 * Get files in this directory according to the content of albumfiles.txt.
	 * @param ff The filter used to select files.
	 * @param includeExcluded Indicates whether excluded should be included in the result.
	 * Excluded files are marked with a dash "-" preceding their name.
	 */
	public Collection<FileEntry> listEntries(FileFilter ff, boolean includeExcluded, boolean includeMissing) {
		try {
			excluded = new HashSet<String>();
			CachedFile[] all = CachedFile.listFiles(baseDir);
			// A missing directory is only logged; a null listing is tolerated further down.
			if (all == null)
				MileNix.logger.warning("Missing directory " + baseDir);
			CachedFile[] content = CachedFile.filter(all, ff);
			HashMap<String, File> allExisting = mapFiles(all);
			File albumfilesFile = allExisting.get("albumfiles.txt");
			Map<String, FileEntry> list = new LinkedHashMap<String, FileEntry>();
			if (albumfilesFile != null) {
				HashMap<String, File> existing = mapFiles(content); //Read and process albumfiles.txt
				String text = IO.readTextFile(albumfilesFile);
				BufferedReader reader = new BufferedReader(new StringReader(text));
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.length() == 0 || line.charAt(0) == '#')
						continue;
					if (line.equals("and the path to the right is the target path.")) //Skip stray text line
						continue;
					String[] cols = tabDelim.split(line);
					// Skips rows that begin with a tab and so have an empty name.
					if (cols[0].length() == 0) //Serious error in file, but lets ignore the line
						continue;
					File f = getFile(cols, existing);
					FileEntry fe = new FileEntry(f);
					// An unparsable third column leaves whenAdded null, which callers treat as a
					// new file.
					if (cols.length >= 3) {
						try {
							fe.whenAdded = ensureMillis(Long.parseLong(cols[2]));
						} catch (NumberFormatException ex) {
							//Ignore
						}
					}
					if ("true".equals(System.getProperty("blockLinks", "false")) && f instanceof LinkFile) //Block all link files from being processed
						continue;
					boolean exists = f.exists();
					if (line.startsWith("-") && !exists) { //The link exist and the source does not exists (otherwise excluded is just the link version)
						// fe now points at the file without the dash but keeps the whenAdded from
						// the first parse.
						cols = tabDelim.split(line.substring(1)); //Skip "-"
						f = getFile(cols, existing);
						fe.file = f;
						excluded.add(f.getName());
						fe.excluded = true;
						if (includeExcluded && (includeMissing && f instanceof LinkFile || f.exists()) && ff.accept(f))
							list.put(f.getName(), fe); //Replace old version with newly excluded version
						//If not included then either the link should be created or we will have a missing file. But since
						//we already have a non link version we have done all we need to do, except to let the target be current
						continue;
					}
					if ((includeMissing && f instanceof LinkFile || f.exists()) && ff.accept(f))
						list.put(f.getName(), fe);
				}
			}
			if (content != null) {
				for (File f : content) {
					FileEntry fe = list.get(f.getName());
					// A null entry means the file is not listed in albumfiles.txt.
					if (fe == null && engine.isExcludeByDefault()) {
						excluded.add(f.getName());
						fe = new FileEntry(f);
						fe.excluded = true;
					}
					if (includeExcluded || !excluded.contains(f.getName())) {
						if (fe == null)
							fe = new FileEntry(f);
						list.put(f.getName(), fe);
					}
				}
			}
			// Iteration order is albumfiles.txt order, followed by unlisted directory files.
			return list.values();
		} catch (IOException ex) {
			ex.printStackTrace(System.err);
			throw new RuntimeException(ex.toString());
		}
	}

	/**
	 * Indicates whether the given file is excluded in this directory.
	 */
	public boolean isExcluded(File f) {
		return excluded.contains(f.getName());
	}

	/**
	 * Values above 100000000000 are taken as milliseconds; anything else counts as seconds, e.g.
	 * 1500000000 gives 1500000000000.
	 */
	private Long ensureMillis(long whenAdded) {
		if (whenAdded > 100000000000L)
			return whenAdded; //Already millis
		return whenAdded * 1000; //Interpret as seconds and convert to millis
	}

	private HashMap<String, File> mapFiles(File[] content) {
		HashMap<String, File> map = new HashMap<String, File>();
		if (content != null) {
			for (File f : content) {
				map.put(f.getName().toLowerCase(), f); //beware of windows and symbolic links
			}
		}
		return map;
	}

	static class FileEntry {
		File file;
		Long whenAdded;
		boolean excluded;

		public FileEntry(File file) {
			this.file = file;
		}

		public FileEntry(File file, Long whenAdded, boolean excluded) {
			this.file = file;
			this.whenAdded = whenAdded;
			this.excluded = excluded;
		}
	}

	/**
	 * Lists each parent directory once per instance and returns the listed CachedFile equal to the
	 * requested file. The file itself is returned when it has no parent or is not found.
	 */
	private static class FileCache {

		private final Map<File, Map<File, CachedFile>> cache = new HashMap<File, Map<File, CachedFile>>();

		public File get(File f) {
			File dir = f.getParentFile();
			if (dir == null)
				return f;
			Map<File, CachedFile> dirCache = cache.get(dir);
			if (dirCache == null) {
				dirCache = new HashMap<File, CachedFile>();
				CachedFile[] files = CachedFile.listFiles(dir);
				if (files != null) {
					for (CachedFile cf: files)
						dirCache.put(cf, cf);
				}
				cache.put(dir, dirCache);
			}
			File ret = dirCache.get(f);
			return ret != null ? ret : f;
		}
	}
}
