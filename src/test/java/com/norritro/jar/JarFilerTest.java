/*
 * Builds a two-entry JAR with the writer helper from JarUpdaterTest, then checks that
 * JarFiler.toJarFile opens it with its entry names in written order, and that it returns null for
 * a plain text file.
 */
package com.norritro.jar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarFilerTest {
    @TempDir
    Path dir;

    @Test
    void opensAJarAndRefusesOtherFiles() throws IOException {
        Path jar = JarUpdaterTest.jar(dir.resolve("app.jar"), "a.txt", "A", "b/c.txt", "C");
        // The try-with-resources block closes the opened JarFile once the entry check ends.
        try (JarFile jarFile = JarFiler.toJarFile(jar.toFile())) {
            // The expected order, a.txt then b/c.txt, is the order in which the helper wrote the
            // pairs.
            assertEquals(List.of("a.txt", "b/c.txt"), Collections.list(jarFile.entries()).stream()
                                                                  .map(entry -> entry.getName())
                                                                  .toList());
        }
        Path text = Files.writeString(dir.resolve("plain.txt"), "no jar");
        assertNull(JarFiler.toJarFile(text.toFile()));
    }
}
