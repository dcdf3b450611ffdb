/*
 * Changes JAR archives on disk and removes the host files used for the change. The two-argument
 * updateWith stages the file beside the archive and runs a jar update through JarTool. The other
 * operations mount the archive as a zip FileSystem and move, delete or replace entries, and the
 * changes are written back when it closes. Results are booleans combined across steps; where a
 * host file fed the change, postPalaver deletes it afterwards, retrying and falling back to
 * recursive deletion.
 */
package com.norritro.jar;

import com.norritro.file.FSCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarUpdater {
  private static final Logger LOG = LoggerFactory.getLogger(JarUpdater.class);

  private JarTool call = new JarTool();

  /**
   * Copies newEntry into the archive's directory, then runs a jar update with -C so the entry is
   * stored at the archive root under its bare file name. For example, /w/lib/a.jar with
   * /tmp/x/Foo.class stages /w/lib/Foo.class and adds entry Foo.class. The result is true only if
   * the staged copy exists afterwards and is then removed.
   */
  public boolean updateWith(Path jarToBeUpdated, Path newEntry) {
    boolean wasUpdated = false;
    assert jarToBeUpdated.toFile().exists() : String.format("No JAR File exists at '%s'%n"
      , jarToBeUpdated.toAbsolutePath());
    Path parentDir = jarToBeUpdated.toAbsolutePath().getParent();
    try {
      // Any failure while staging the copy returns false before the jar command runs.
      FSCommand.cp(newEntry, parentDir.resolve(newEntry.getFileName()));
    } catch (Exception e) {
      e.printStackTrace();
      return wasUpdated;
    }

    String[] update = new String[] {"-uf"
      , jarToBeUpdated.toString()
      , "-C"
      , parentDir.toString()
      , newEntry.getFileName()
      .toString()
    };
    call.jar(update);
    try {
      wasUpdated = parentDir.resolve(newEntry.getFileName())
      .toFile()
      .exists() && postPalaver(parentDir.resolve(newEntry.getFileName())
      .toFile()
      .getCanonicalFile()
      .toPath());
    } catch (IOException e) {
      e.printStackTrace();
    }
    return wasUpdated;
  }

  public boolean updateWith(Path jarToBeUpdated, Path newEntry, Predicate<Path> checker) {
    return updateWith(jarToBeUpdated, newEntry) && checker.test(jarToBeUpdated);
  }

  /**
   * Replaces the existing archive entry zipEntry with the host file newEntry, checks the archive,
   * then deletes newEntry. If either is missing, doCopy changes nothing and still reports true.
   */
  public boolean updateWith(Path jarToBeUpdated, Path newEntry, Path zipEntry, Predicate<Path> checker) {
    final boolean[] isOk = new boolean[] {true};
    // Closing the zip FileSystem at the end of this block writes the changes into the archive, so
    // the checker below sees the updated file.
    try (FileSystem zipfs = FileSystems.newFileSystem(jarToBeUpdated, (ClassLoader) null)) {
      isOk[0] = doCopy(newEntry, zipEntry, zipfs);
    } catch (IOException ioe) {
      isOk[0] = false;
      ioe.printStackTrace();
    }
    return isOk[0] && checker.test(jarToBeUpdated) && postPalaver(newEntry);
  }

  public static boolean remove(final List<Path> entries, final Path jar) {
    final boolean[] isOk = new boolean[] {true};
    try (FileSystem zipfs = FileSystems.newFileSystem(jar, (ClassLoader) null)) {
      isOk[0] = doRemove(entries, zipfs);
    } catch (IOException ioe) {
      isOk[0] = false;
      ioe.printStackTrace();
    }
    return isOk[0];
  }

  /**
   * Applies three edits to gradleApi in one mounted filesystem: remove entries, move services to
   * groovy, then replace copy with the host file original. The &= keeps later steps running after
   * a false result, but an IOException from relocation or copy skips what follows. original is
   * deleted only if everything succeeds.
   */
  public static boolean patchGradleApi(Path services, Path groovy, List<Path> entries, Path original, Path copy
                                       , Path gradleApi) {
    final boolean[] isOk = new boolean[] {true};
    try (FileSystem zipfs = FileSystems.newFileSystem(gradleApi, (ClassLoader) null)) {
      isOk[0] = doRemove(entries, zipfs);
      isOk[0] &= doRelocate(services, groovy, zipfs);
      isOk[0] &= doCopy(original, copy, zipfs);
    } catch (IOException ioe) {
      isOk[0] = false;
      ioe.printStackTrace();
    }
    return isOk[0] && postPalaver(original);
  }

  public static boolean relocate(Path from, Path to, Path jar) {
    final boolean[] isOk = new boolean[] {true};
    try (FileSystem zipfs = FileSystems.newFileSystem(jar, (ClassLoader) null)) {
      isOk[0] = doRelocate(from, to, zipfs);
    } catch (IOException ioe) {
      isOk[0] = false;
      ioe.printStackTrace();
    }
    return isOk[0];
  }

  /**
   * Moves an entry only when the source exists and the target does not, creating missing parent
   * directories. Otherwise it returns true without change, so repeating a finished move still
   * succeeds.
   */
  private static boolean doRelocate(Path from, Path to, FileSystem zipfs) throws IOException {
    final boolean[] isOk = new boolean[] {true};
    Path src = zipfs.getPath(from.toString());
    Path target = zipfs.getPath(to.toString());
    if (Files.exists(src) && !Files.exists(target)) {
      Path parent = target.getParent();
      if (parent != null && !Files.exists(parent))
        Files.createDirectories(parent);
      isOk[0] = Files.exists(Files.move(src, target, StandardCopyOption.ATOMIC_MOVE));
    }
    return isOk[0];
  }

  /**
   * The forEach does not stop on a false result, so every entry is attempted. The result is true
   * only if all end up absent, and it is true for an empty list.
   */
  public static boolean doRemove(final List<Path> entries, final FileSystem zipfs) {
    final boolean[] isOk = new boolean[] {true};
    entries.stream()
    .map(Path::toString)
    .map(entry -> zipfs.getPath(entry))
    .forEach(entry -> isOk[0] &= postPatch(entry));
    return isOk[0];
  }

  /**
   * from is read from the host filesystem as given, while to is rebuilt inside zipfs. Only an
   * already existing entry is overwritten; if either is missing, the result is true with nothing
   * copied.
   */
  private static boolean doCopy(Path from, Path to, FileSystem zipfs) throws IOException {
    final boolean[] isOk = new boolean[] {true};
    //acquire target entry:
    Path target = zipfs.getPath(to.toString());
    //replace the existing entry in the zip with the new file:
    if (Files.exists(from) && Files.exists(target)) {
      isOk[0] = Files.exists(Files.copy(from, target, StandardCopyOption.REPLACE_EXISTING));
    }
    return isOk[0];
  }

  /**
   * Deletes files first and each directory after its contents, keeping any directory whose listing
   * failed. A missing path counts as success, and the result is whether the path is gone
   * afterwards.
   */
  private static boolean postPatch(Path newEntry) {
    boolean isOk = true;
    if (Files.exists(newEntry))
      try {
        Files.walkFileTree(newEntry, new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            // delete files
            Files.deleteIfExists(file);
            return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
            if (e == null) {//delete directories or folders
              Files.deleteIfExists(dir);
              return FileVisitResult.CONTINUE;
            }
            return FileVisitResult.CONTINUE;
          }
        });
      } catch (IOException e) {
        e.printStackTrace();
        isOk = false;
      }
    return isOk && !Files.exists(newEntry);
  }

  // Deletes newEntry and everything below it, retrying once after a pause for stubborn files.
  private static boolean postPalaver(Path newEntry) {
    // On a missing newEntry, walkFileTree throws an IOException that is caught below, and the
    // method then returns true because nothing exists.
    try {
      Files.walkFileTree(newEntry, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          try {
            // delete files
            file.toFile()
            .setWritable(true);
            file.toFile()
            .setReadable(true);
            // deleteQuietly returns false instead of throwing, so a failed delete gets one retry
            // after a one-second pause; the retry's outcome is not checked here.
            System.gc();
            boolean wasIt = FileUtils.deleteQuietly(file.toFile()
                                                    .getCanonicalFile());
            if (!wasIt) {
              Thread.sleep(1000);
              System.gc();
              FileUtils.deleteQuietly(file.toFile()
                                      .getCanonicalFile());
              file = null;
            }
          } catch (Exception ade) {
            System.out.printf("java.nio.file.AccessDeniedException reason: '%s'%n", ade.getMessage());
            ade.printStackTrace();
          }
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {

          try {
            //delete directories or folders
            if (e != null) {
              // A listing error is rethrown; unless it is a DirectoryNotEmptyException, it leaves
              // the walk and reaches the outer catch.
              throw e;
            }
            System.gc();
            boolean wasIt = FileUtils.deleteQuietly(dir.toFile()
                                                    .getCanonicalFile());
            if (!wasIt) {
              Thread.sleep(1000);
              System.gc();
              FileUtils.deleteQuietly(dir.toFile()
                                      .getCanonicalFile());
              dir = null;
            }
            return FileVisitResult.CONTINUE;
          } catch (InterruptedException | DirectoryNotEmptyException dne) {
            dne.printStackTrace();
            com.norritro.collections.List.of(dir.toFile()
                    .listFiles())
            .stream()
            // converts File to Path
            .map(file -> file.toPath())
            .forEach(child -> JarUpdater.delete(child));
            JarUpdater.deletion(dir.toFile()
                                .getCanonicalFile());
            return FileVisitResult.CONTINUE;
          }
        }
      });
    } catch (IOException e) {
      e.printStackTrace();
    }
    return !Files.exists(newEntry);
  }

  /**
   * Deletes children before the directory itself, ignoring each delete result. If listFiles
   * returns null, the NullPointerException is caught and the result still reflects whether file
   * exists.
   */
  private static boolean deletion(File file) {
    try {
      for (File childFile : file.listFiles()) {

        if (childFile.isDirectory()) {
          deletion(childFile);
        } else {
          System.gc();
          childFile.delete();
          childFile = null;
        }
      }
      System.gc();
      file.delete();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return !Files.exists(file.toPath());
  }

  /**
   * Makes one delete attempt and one retry after a pause, then takes the result from an existence
   * check. After a DirectoryNotEmptyException, children are deleted and postPalaver runs, but that
   * branch returns false.
   */
  private static boolean delete(Path which) {
    boolean allesKlas = false;
    try {
      System.gc();
      allesKlas = FileUtils.deleteQuietly(which.toFile()
                                          .getCanonicalFile());
      if (!allesKlas) {
        Thread.sleep(1000);
        System.gc();
        FileUtils.deleteQuietly(which.toFile()
                                .getCanonicalFile());
      }
      allesKlas = !Files.exists(which);
    } catch (final DirectoryNotEmptyException dne) {
      System.out.printf("Trying to delete '%s' again! And its childs!%n", which);
      dne.printStackTrace();
      com.norritro.collections.List.of(which.toFile()
              .listFiles())
      .stream()
      // converts File to Path
      .map(file -> file.toPath())
      .forEach(JarUpdater::delete);
      try {
        postPalaver(which.toFile()
                    .getCanonicalFile()
                    .toPath());
      } catch (IOException e) {
        e.printStackTrace();
      }
    } catch (Exception ioe) {
      LOG.error(ioe.getMessage(), ioe);
    }
    return allesKlas;
  }

  /**
   * Reads archive entries in order until one's full name equals checkee's bare file name, so
   * a/Foo.class does not match Foo.class. The checker then runs on the host path checkee only if a
   * match was found.
   */
  private <T> boolean checkFor(final Path jarToBeUpdated, final Path checkee, final Predicate<Path> checker) {
    boolean checksOut = false;
    try {
      final JarInputStream jarIn = new JarInputStream(new FileInputStream(jarToBeUpdated.toFile()));
      JarEntry anEntry;
      while (((anEntry = jarIn.getNextJarEntry()) != null) && !anEntry.getName()
      .equals(checkee.getFileName().toString())) {

      }
      jarIn.close();
      checksOut = (anEntry != null) ? checker.test(checkee) : false;
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    return checksOut;
  }

}
