/*
 * Exercises JarUpdater against JARs built in a JUnit temporary folder. It covers adding or
 * replacing one entry, with a check run on the updated JAR, as well as removing files and folders,
 * relocating an entry, and a combined patch. One static helper writes a JAR from name and content
 * pairs, and another reads it back as a name-to-content map; JarFilerTest reuses the writer.
 */
package com.norritro.jar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarUpdaterTest {
  @TempDir
  Path dir;

  /** Writes a JAR holding the given name and content pairs. */
  static Path jar(Path jar, String... namesAndContents) throws IOException {
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
      // Arguments must come in name and content pairs; the loop steps by two, so an odd count
      // throws ArrayIndexOutOfBoundsException on the last name.
      for (int i = 0; i < namesAndContents.length; i += 2) {
        out.putNextEntry(new JarEntry(namesAndContents[i]));
        // Content is stored as UTF-8 bytes, which is how entries() decodes it again.
        out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return jar;
  }

  /** The file entries of a JAR, by name, with their content. */
  static Map<String, String> entries(Path jar) throws IOException {
    Map<String, String> entries = new TreeMap<>();
    try (JarFile jarFile = new JarFile(jar.toFile())) {
      for (JarEntry entry : Collections.list(jarFile.entries())) {
        // Directory entries are skipped, so the map holds only files and their text.
        if (!entry.isDirectory()) {
          entries.put(entry.getName(), new String(jarFile.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
        }
      }
    }
    return entries;
  }

  private Path file(String name, String content) throws IOException {
    // This creates parent folders for names such as in/new.txt; for a bare name the parent is the
    // temporary folder, which already exists.
    Files.createDirectories(dir.resolve(name).getParent());
    return Files.writeString(dir.resolve(name), content);
  }

  @Test
  void updateWithAddsTheFileAtTheRootAndDropsTheStagedCopy() throws IOException {
    // The JAR sits in lib, so a copy staged beside it would show up as lib/new.txt, which the test
    // later rules out.
    Path jar = jar(Files.createDirectories(dir.resolve("lib")).resolve("app.jar"), "a.txt", "A");
    Path newEntry = file("in/new.txt", "N");
    List<Path> checked = new ArrayList<>();
    // Given only the file, updateWith puts it at the JAR root under its file name, new.txt rather
    // than in/new.txt, and hands the updated JAR to the consumer.
    assertTrue(new JarUpdater().updateWith(jar, newEntry, checked::add));
    assertEquals(Map.of("a.txt", "A", "new.txt", "N"), entries(jar));
    assertFalse(Files.exists(dir.resolve("lib/new.txt")));
    // The consumer received exactly one path, the JAR itself.
    assertEquals(List.of(jar), checked);
    // A failed update never reaches the checker.
    assertFalse(new JarUpdater().updateWith(jar, dir.resolve("in/missing.txt"), checked::add));
    assertEquals(1, checked.size());
  }

  @Test
  void updateWithTakesAJarNamedWithoutAFolder() throws IOException {
    // Path.getParent() is null for this bare name, which is the case under test; the JAR lands in
    // the working directory, hence the cleanup in finally.
    Path jar = jar(Path.of("updateWithTest.jar"), "a.txt", "A");
    try {
      assertTrue(new JarUpdater().updateWith(jar, file("in/new.txt", "N")));
      assertEquals(Map.of("a.txt", "A", "new.txt", "N"), entries(jar));
    } finally {
      Files.deleteIfExists(jar);
    }
  }

  @Test
  void updateWithReplacesAnExistingEntryAndDeletesTheNewFile() throws IOException {
    Path jar = jar(dir.resolve("app.jar"), "conf/app.properties", "old");
    Path newEntry = file("app.properties", "new");
    // The explicit entry path conf/app.properties selects the entry to replace, even though the
    // file on disk is named app.properties.
    assertTrue(new JarUpdater().updateWith(jar, newEntry, Path.of("conf/app.properties"),
                                           checked -> true));
    assertEquals(Map.of("conf/app.properties", "new"), entries(jar));
    assertFalse(Files.exists(newEntry));
  }

  @Test
  void updateWithCopiesNothingForAnAbsentEntryAndKeepsTheFileWhenTheCheckFails() throws IOException {
    Path jar = jar(dir.resolve("app.jar"), "a.txt", "A");
    Path newEntry = file("b.txt", "B");
    // The result is not asserted here; the test only checks that the JAR still holds just a.txt
    // when b.txt names no existing entry.
    new JarUpdater().updateWith(jar, newEntry, Path.of("b.txt"), checked -> true);
    assertEquals(Map.of("a.txt", "A"), entries(jar));
    newEntry = file("a.txt", "new");
    // A checker that returns false makes updateWith return false, and the new file stays on disk.
    assertFalse(new JarUpdater().updateWith(jar, newEntry, Path.of("a.txt"), checked -> false));
    assertTrue(Files.exists(newEntry));
  }

  @Test
  void removeDeletesFilesAndFolders() throws IOException {
    Path jar = jar(dir.resolve("app.jar"), "a.txt", "A", "docs/one.txt", "1", "docs/two.txt", "2", "keep.txt", "K");
    // Removing docs drops both files under it, and the absent name does not make the call return
    // false.
    assertTrue(JarUpdater.remove(List.of(Path.of("a.txt"), Path.of("docs"), Path.of("absent.txt")), jar));
    assertEquals(Map.of("keep.txt", "K"), entries(jar));
  }

  @Test
  void relocateMovesAnEntryIntoANewFolderButNeverOverAnother() throws IOException {
    Path jar = jar(dir.resolve("app.jar"), "META-INF/services/x", "X", "y", "Y");
    assertTrue(JarUpdater.relocate(Path.of("META-INF/services/x"), Path.of("META-INF/groovy/x"), jar));
    assertEquals(Map.of("META-INF/groovy/x", "X", "y", "Y"), entries(jar));
    // Relocating onto the existing entry y still returns true but leaves both entries unchanged.
    assertTrue(JarUpdater.relocate(Path.of("META-INF/groovy/x"), Path.of("y"), jar));
    assertEquals(Map.of("META-INF/groovy/x", "X", "y", "Y"), entries(jar));
  }

  @Test
  void patchGradleApiRemovesRelocatesAndCopiesInOnePass() throws IOException {
    Path jar = jar(dir.resolve("api.jar"), "old/a.class", "A", "META-INF/services/ext", "E", "copy.txt", "old");
    Path original = file("original.txt", "new");
    // One call removes the old folder, moves the service file and replaces copy.txt with the
    // content of original.txt, which is then deleted.
    assertTrue(JarUpdater.patchGradleApi(Path.of("META-INF/services/ext"), Path.of("META-INF/groovy/ext"),
                                         List.of(Path.of("old")), original, Path.of("copy.txt"), jar));
    assertEquals(Map.of("META-INF/groovy/ext", "E", "copy.txt", "new"), entries(jar));
    assertFalse(Files.exists(original));
  }
}
