/*
 * Builds CachedFile listings from the attributes NIO reads during a one-level tree walk, so each
 * entry's directory flag, modification time and size come from one attribute read. Symbolic-link
 * queries are answered through Files.
 */
package se.dradedex.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;

class CachedFileSupport {
  static CachedFile[] listFiles(File file) throws IOException {
    Path start = file.toPath();
    final ArrayList<CachedFile> files = new ArrayList<CachedFile>();
    // Depth 1 passes each direct entry, subdirectories included, to visitFile without descending.
    // An entry that can't be read makes the walk throw IOException.
    Files.walkFileTree(start, EnumSet.of(FileVisitOption.FOLLOW_LINKS),
      1, new SimpleFileVisitor<Path>() {

        @Override
        public FileVisitResult visitFile(Path p, BasicFileAttributes a)
                  throws IOException {
                CachedFile cf =
                  new CachedFile(p.toFile(),
                                 a.isDirectory(),
                                 a.isSymbolicLink(),
                                 a.lastModifiedTime().toMillis(),
                                 a.size());
                files.add(cf);
                return FileVisitResult.CONTINUE;
        }
    });
    return files.toArray(new CachedFile[files.size()]);
  }
  static boolean isSymbolicLink(File file) {
    Path p = file.toPath();
    return Files.isSymbolicLink(p);
  }
}
