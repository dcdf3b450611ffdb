/*
 * Checks that ObjectSerializer stores a list in a temporary file and reads an equal value back,
 * and that reading a file never written yields an empty Optional.
 */
package com.norritro.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectSerializerTest {
    @TempDir
    Path dir;

    @Test
    void writesAnObjectAndReadsItBack() {
        ObjectSerializer<ArrayList<String>> serializer = new ObjectSerializer<>();
        Path cache = dir.resolve("cache.ser");
        assertTrue(serializer.to(cache, new ArrayList<>(List.of("a", "b"))));
        // The ArrayList equals the immutable List.of because List equality compares elements in
        // order.
        assertEquals(Optional.of(List.of("a", "b")), serializer.from(cache));
        assertEquals(Optional.empty(), serializer.from(dir.resolve("missing.ser")));
    }
}
